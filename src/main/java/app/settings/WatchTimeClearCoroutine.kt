package app.settings

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Runs [ClearChannelHistory] on the IO dispatcher, then shows a confirmation toast. */
suspend fun watchTimeClearCoroutine(activity: SettingsHubActivity) {
    withContext(Dispatchers.IO) { ClearChannelHistory(activity).run() }
    // The toast runs only after the clear finishes, back on the caller's dispatcher.
    Toast.makeText(activity, "Watch time cleared", Toast.LENGTH_SHORT).show()
}
