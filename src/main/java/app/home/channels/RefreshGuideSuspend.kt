/*
 * Syncs account state for the session by passing its token and a new API client, built on the
 * application context, to the sync manager.
 */
package app.home.channels

import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal suspend fun TvHomeActivity.refreshGuide(account: MitalinSession) {
    AccountSyncManager.syncAccountState(
        this,
        account.token,
        AccountApiClient(applicationContext)
    )
}
