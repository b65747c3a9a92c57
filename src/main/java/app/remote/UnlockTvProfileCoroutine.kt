/*
 * Asks the controller, on Dispatchers.IO, to switch the TV to the named profile, then reports back
 * on the activity. Success shows a short toast. A PIN_REQUIRED error opens a PIN dialog handled by
 * SettingsActionHandler. Any other failure shows the result message in a long toast.
 */
package app.remote

import androidx.appcompat.app.AppCompatActivity
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnlockTvProfileCoroutine(
    private val controller: DiscoveryManager,
    private val tvName: String,
    private val pin: String?,
    private val pinNonce: String?,
    private val activity: AppCompatActivity,
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) {
            controller.switchProfile(tvName, pin, pinNonce)
        }
        // The result may arrive after the activity has closed, so nothing is shown then.
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (result.ok) {
                Toast.makeText(activity, "TV switched to $tvName", Toast.LENGTH_SHORT).show()
                return
            }
            val message = result.message
            if (result.errorCode == "PIN_REQUIRED") {
                // A blank message falls back to a default prompt that names the TV.
                val prompt = if (message.isBlank()) "Enter Family PIN to switch to $tvName" else message
                val onPin = SettingsActionHandler(result, activity, controller, tvName, 0)
                RemoteDialogs.showPinDialog(activity, "Unlock TV Profile", prompt, result.pinLockSecondsRemaining, onPin)
                return
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
