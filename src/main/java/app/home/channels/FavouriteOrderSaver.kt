/*
 * Saves a favourite order by writing descending order values, one per channel, inside a single
 * Room transaction.
 */
package app.home.channels

import androidx.room.withTransaction
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

suspend fun TvHomeActivity.saveFavouriteOrder(order: List<Channel>) {
        val db = AppDatabase.getInstance(this)
        // The first channel gets the current epoch second, the next that value minus 1, and so on.
        val base = System.currentTimeMillis() / 1000L
        db.withTransaction {
            order.forEachIndexed { idx, ch ->
                db.favouriteDao().updateOrder("${ch.playlistId}-${ch.streamId}", base - idx)
            }
        }
    }
