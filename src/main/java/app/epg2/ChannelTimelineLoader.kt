/*
 * Fetches timeline programmes for a set of channel ids inside the activity's current window,
 * querying the EPG DAO in chunks and grouping all rows by channel id.
 */
package app.epg2

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

internal class ChannelTimelineLoader(
    private val channelSet: LinkedHashSet<String>,
    private val database: AppDatabase,
    private val activity: EpgGuideActivity,
) {
    suspend fun load(): Map<String, List<EpgTimelineProgramme>> {
        // An empty set skips the database entirely and yields an empty map.
        if (channelSet.isEmpty()) return emptyMap()
        // Query the timeline in batches of 100 channels
        val chunks = channelSet.chunked(100)
        val items = ArrayList<EpgTimelineProgramme>()
        chunks.forEach { chunk ->
            items += database.epgDao().getTimelineProjectionForChannelsWithFallback(
                chunk,
                activity.windowStartUnix,
                activity.windowEndUnix,
            )
        }
        // Channels with no rows get no key; lists keep query order within each channel.
        return items.groupBy { it.channelTvgId }
    }
}
