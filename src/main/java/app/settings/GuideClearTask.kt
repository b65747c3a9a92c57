/*
 * Waits for the update job, then records a local edit with null. Other failures end with a toast,
 * shown only while the hub is alive.
 */
package app.settings

import android.widget.Toast
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal suspend fun clearGuide(updateTask: Job, hub: SettingsHubActivity) {
    try {
        updateTask.join()
        AccountSyncManager.recordLocalEdit(null)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as a failure.
        throw e
    } catch (_: Exception) {
        if (!hub.isFinishing && !hub.isDestroyed) {
            Toast.makeText(hub, "Could not clear guide; see update status", Toast.LENGTH_LONG).show()
        }
    }
}
