/*
 * Syncs the account with the server, then reloads home rows unless the activity is closing or a
 * refresh is running. A sync failure stops early, and reload errors are ignored.
 */
package app.vod

import tv.mitalin.iptv.data.MitalinSession as SyncSession
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

internal suspend fun VodBrowseActivity.reloadBrowse(session: SyncSession) {
    try {
        AccountSyncManager.syncWithServer(this@reloadBrowse, session.token, false)
    } catch (e: Exception) {
        return
    }

    try {
        if (!isFinishing && !isDestroyed) {
            if (refreshJob == null || !refreshJob!!.isActive) {
                reloadHomeRows()
            }
        }
    } catch (_: Exception) {
    }
}
