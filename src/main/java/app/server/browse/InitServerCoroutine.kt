/*
 * Syncs server lists for the stored account session off the main thread, then refreshes the
 * manager's list.
 */
package app.server.browse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.server.ServerManagerActivity

internal suspend fun initServerCoroutine(activity: ServerManagerActivity) {
    val session = AccountSessionStore(activity).readSession() ?: return
    val refreshed = withContext(Dispatchers.IO) {
        AccountSyncManager.hydrateServerLists(activity, session.token)
    }
    // Refresh only on a true result and while the activity is not finishing.
    if (refreshed && !activity.isFinishing) activity.refreshServerList()
}
