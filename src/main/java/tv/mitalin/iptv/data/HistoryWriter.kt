/*
 * Builds a channel history row and saves it on the IO dispatcher, handing each new write the job
 * of the write before it, while awaitJob lets callers wait until no write is still running.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ChannelHistoryEntity
import tv.mitalin.iptv.data.model.Channel

object HistoryWriter {
    @JvmField
    @Volatile
    var job: Job? = null

    @JvmStatic
    fun recordChannel(context: Context, channel: Channel) {
        val database = AppDatabase.getInstance(context)
        // The key joins the playlist and stream ids, so playlist 3 and stream 42 give "3-42"; the
        // last value is epoch seconds.
        val entity = ChannelHistoryEntity(
            "${channel.playlistId}-${channel.streamId}",
            channel.playlistId,
            channel.streamId,
            channel.name,
            channel.logoUrl,
            channel.categoryId,
            IptvSettings.firstNonBlank(channel.rawTvgId, channel.tvgId),
            channel.tvArchive,
            channel.tvArchiveDuration,
            channel.streamUrl,
            System.currentTimeMillis() / 1000
        )
        val previous = job
        // The new write is chained after the previous one.
        job = CoroutineScope(Dispatchers.IO).launch {
            SaveChannelHistory(previous, database, entity).run()
        }
    }

    suspend fun awaitJob() {
        // Loops because a new write can replace job during join; it returns only once job is null
        // or no longer active.
        while (true) {
            val active = job?.takeIf { it.isActive } ?: return
            active.join()
        }
    }
}
