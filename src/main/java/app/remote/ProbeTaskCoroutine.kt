package app.remote

import android.widget.TextView
import android.widget.Toast

import app.host.HostActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Probes the host off the main thread, then restores the Find button and reports a miss. */
suspend fun probeTaskCoroutine(
    db: DiscoveryManager,
    host: String,
    findButton: TextView,
    activity: HostActivity
) {
    // The probe runs on IO; the view updates after it happen on the caller's dispatcher, which
    // must be the main thread.
    val discoveredTarget = withContext(Dispatchers.IO) { ConnectDeviceCoroutine(db, host).run() }
    findButton.text = "Find"
    findButton.isEnabled = true
    // A null result means no TV answered, and the user is told so.
    if (discoveredTarget == null) {
        Toast.makeText(activity, "No Mitalin TV responded at $host (keep Mitalin open on TV)", Toast.LENGTH_SHORT).show()
    }
}
