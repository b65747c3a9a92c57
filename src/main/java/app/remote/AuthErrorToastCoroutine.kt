/*
 * Runs a remote command off the main thread and surfaces only authorization failures to the user,
 * as a short toast.
 */
package app.remote

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DiscoveryManager.showAuthErrorToast(
    action: String,
    repeatCount: Int,
    durationMs: Long,
    value: Float,
    context: AppCompatActivity
) {
    val result = withContext(Dispatchers.IO) { sendCommand(action, repeatCount, durationMs, value) }
    // Successes and failures without a message show nothing, and failures with other HTTP statuses
    // are dropped silently.
    if (result.ok || result.message.isBlank()) return
    if (result.httpStatus in listOf(403, 401)) {
        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
