package app.home.channels

import app.util2.AppHelpers
import tv.mitalin.iptv.data.AccountSyncManager2
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class EpgRefreshCoroutine(
    private val activity: TvHomeActivity,
    private val channels: List<Channel>,
) {
    suspend fun run() {
        val database = AppDatabase.getInstance(activity)
        // Seconds, not milliseconds. One timestamp is taken here and shared by the whole reorder
        // update.
        val currentTime = System.currentTimeMillis() / 1000
        val updateOrderLambda = UpdateFavouriteOrder(channels, database, currentTime)

        AppHelpers.runInTransaction(database, updateOrderLambda)

        // This is only reached if the transaction returns normally. If it throws, no account
        // change is saved.
        AccountSyncManager2.saveAccountChange(activity.applicationContext)
    }
}
