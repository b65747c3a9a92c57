package app.remote

import app.host.HostActivity
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnlockTvProfileCoroutine(
    private val controller: DiscoveryManager,
    private val tvName: String,
    private val profileId: String?,
    private val profileName: String?,
    private val activity: HostActivity,
) {
    suspend fun run() {
        // The switch runs on the IO dispatcher; the result is handled back on the caller's
        // context, where the Toast and dialog are shown.
        val result = withContext(Dispatchers.IO) {
            SwitchTvCoroutine(controller, profileId, profileName, tvName).run()
        }
        // The activity may have closed while the switch ran, so no Toast or dialog is shown in
        // that case.
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (result.success) {
                Toast.makeText(activity, "TV switched to $tvName", Toast.LENGTH_SHORT).show()
                return
            }
            val message = result.message
            if (result.errorCode == "PIN_REQUIRED") {
                // A blank server message falls back to a default prompt naming the TV.
                val prompt = if (message.isBlank()) "Enter Family PIN to switch to $tvName" else message
                val onPin = PinEntryHandler(result, activity, controller, tvName, 0)
                RemoteDialogs.showPinDialog(activity, "Unlock TV Profile", prompt, result.pinHint, onPin)
                return
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
