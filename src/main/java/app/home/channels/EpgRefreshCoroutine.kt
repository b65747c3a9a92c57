package app.home.channels

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/** Saves a new favourites order (first channel first), then records the account change. */
class EpgRefreshCoroutine(
    private val activity: TvHomeActivity,
    private val channels: List<Channel>,
) {
    suspend fun run() {
        activity.saveFavouriteOrder(channels)
        // Only reached when the order was saved; a failure leaves the account change unsaved.
        AccountSyncManager.saveAccountChange(activity.applicationContext)
    }
}
