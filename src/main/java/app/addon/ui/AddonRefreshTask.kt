package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

suspend fun CoroutineScope.AddonRefreshTask(activity: AddonManagerActivity) {
    // A failed account sync must not keep the addon list from refreshing.
    runCatching {
        // Sync is attempted only when a session is stored. Otherwise the refresh runs straight
        // away.
        val session = AccountSessionStore(activity).readSession()
        if (session != null) {
            AccountSyncManager.sync(activity, session.token)
        }
    }

    activity.repository.refreshAddons()
}
