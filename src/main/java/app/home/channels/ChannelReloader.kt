package app.home.channels

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.home.TvHomeActivity

// Refreshes the account for one source and re-syncs its channels; any failure is ignored.
class ChannelReloader(private val activity: TvHomeActivity, private val sourceKey: String) {
    suspend fun reload() {
        // Refresh runs before sync. If refresh throws, sync is skipped and the error is swallowed.
        runCatching {
            AccountSyncManager
                .refreshAccount(activity, sourceKey)
            AccountSyncManager
                .syncWithServer(activity, sourceKey, false)
        }
    }
}
