/*
 * Runs the same timeline query over the given tvg ids and window and groups rows by channelTvgId
 * into lists that keep query order. Unlike EpgGroupLoader, it does not check for cancellation
 * before querying.
 */
package app.home.channels

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

class GroupedTimelineLoader(
    private val database: AppDatabase,
    private val channels: List<String>,
    private val fromTime: Long,
    private val toTime: Long
) {
    suspend fun load(): Map<String, MutableList<EpgTimelineProgramme>> {
        val rows = database.epgDao().getTimelineProjectionForChannelsWithFallback(channels, fromTime, toTime)
        val result = LinkedHashMap<String, MutableList<EpgTimelineProgramme>>()
        for (row in rows) {
            val channelId = row.channelTvgId
            result.getOrPut(channelId) { ArrayList() }.add(row)
        }
        return result
    }
}
