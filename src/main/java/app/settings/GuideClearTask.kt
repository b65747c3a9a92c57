package app.settings

import android.widget.Toast
import j1.H_2
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.AccountSyncManager2
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

private suspend fun clearGuide(updateTask: H_2, hub: SettingsHubActivity) {
    try {
        updateTask.p()
        AccountSyncManager2.recordLocalEdit(null)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // The toast is shown only while the hub activity is still alive.
        if (!hub.isFinishing && !hub.isDestroyed) {
            Toast.makeText(hub, "Could not clear guide; see update status", Toast.LENGTH_LONG).show()
        }
    }
}
