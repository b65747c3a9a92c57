/*
 * Uses the app database singleton to fetch the entry the channel history DAO returns as previous
 * for the key, or null.
 */
package app.home.channels

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ChannelHistoryEntity
import tv.mitalin.iptv.ui.home.TvHomeActivity

class PreviousChannelLoader(
    private val activity: TvHomeActivity,
    private val channelKey: String
) {
    suspend fun load(): ChannelHistoryEntity? {
        val db = AppDatabase.getInstance(activity)
        return db.channelHistoryDao().getPrevious(channelKey)
    }
}
