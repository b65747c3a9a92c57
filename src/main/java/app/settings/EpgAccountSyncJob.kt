/*
 * Waits briefly, then pushes one playlist's structure to the account and clears the recorded local
 * edit. On failure it stores a retry status in preferences and shows a long toast only if the
 * activity is still alive.
 */
package app.settings

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class EpgAccountSyncJob(
    private val context: Context,
    private val playlistId: String,
    private val activity: SettingsHubActivity
) {
    suspend fun run() {
        try {
            delay(750)
            AccountSyncManager.pushStructureSafely(context, playlistId)
            // The local edit is cleared only after the push returns without throwing, so a failed
            // push leaves it recorded.
            AccountSyncManager.recordLocalEdit(null)
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a sync failure.
            throw ce
        } catch (e: Exception) {
            activity.prefsManager.setLastAccountSyncStatus(
                "EPG changes saved on this device; account sync failed. Retry account sync to upload them."
            )
            if (!activity.isFinishing && !activity.isDestroyed) {
                Toast.makeText(activity, "EPG saved locally. Account sync failed; please retry.", Toast.LENGTH_LONG).show()
            }
        }
    }
}
