/*
 * Runs ClearAddonResumeJob on the IO dispatcher and waits for it, then syncs the account, loads
 * playback state and syncs progress, in that order.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

internal class AddonDetailLoadJob(private val activity: AddonDetailActivity) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            ClearAddonResumeJob(activity).run()
        }
        AccountSyncManager.syncAccount(activity)
        activity.loadPlaybackState()
        activity.syncProgress()
    }
}
