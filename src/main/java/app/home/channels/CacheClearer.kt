/*
 * Saves the given list as the activity's favourite order on the IO dispatcher, then, back on the
 * caller's context, records an account change and clears the channel selection, in that order.
 */
package app.home.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class CacheClearer(
    private val activity: TvHomeActivity,
    private val items: ArrayList<*>,
) {
    suspend fun clear() {
        withContext(Dispatchers.IO) {
            @Suppress("UNCHECKED_CAST")
            activity.saveFavouriteOrder(items as List<Channel>)
        }
        AccountSyncManager.saveAccountChange(activity.applicationContext)
        activity.selectChannel(null)
    }
}
