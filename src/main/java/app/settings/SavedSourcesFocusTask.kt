/*
 * Syncs the signed-in account on the IO dispatcher, then either shows a status line about saved
 * sources or reopens the EPG library page. A missing session counts as a failure, just like any
 * error thrown by the sync.
 */
package app.settings

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class SavedSourcesFocusTask(
    private val activity: SettingsHubActivity,
    private val container: LinearLayout,
    private val fallbackKey: String?,
    private val statusText: TextView,
    private val context: Context,
    private val sourceRepo: EpgSourceRegistry,
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) {
            // The account's EPG source list is pulled again; without a session there is nothing
            // to refresh, which reads as unavailable.
            runCatching {
                val session = AccountSessionStore(context).readSession() ?: error("Not signed in")
                AccountSyncManager.syncAccount(context, session.token)
            }
        }
        // The sync can outlive the screen or the container, so nothing is shown unless the
        // activity is alive and the container is still attached.
        if (!activity.isFinishing && !activity.isDestroyed && container.isAttachedToWindow) {
            if (result.isFailure) {
                statusText.setText("Showing saved sources. Account refresh was unavailable; try Account > Sync.")
            } else {
                // Reopening keeps focus where the user was: it uses the nav entry that holds
                // focus, or else the given fallback key, which may be null.
                val entry = activity.navViewsByKey.entries.firstOrNull { entry2 ->
                    entry2.value.hasFocus()
                }
                val str = if (entry != null) entry.key else fallbackKey
                activity.showEpgLibrary(str)
            }
        }
    }
}
