/*
 * Collects AccountSyncManager.statusFlow into a kind-1 SyncStatusCollector. The Nothing return
 * means it ends only by cancellation or an exception.
 */
package app.organiser

import app.ui.SyncStatusCollector
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

internal suspend fun ChannelOrganiserActivity.loadOrganiserCoroutine(): Nothing =
    (AccountSyncManager.statusFlow.collect(SyncStatusCollector(1, this)))
