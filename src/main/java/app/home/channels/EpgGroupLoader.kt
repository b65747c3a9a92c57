/*
 * Loads EPG timeline rows for the given tvg ids and time window in one DAO query and groups them
 * by channelTvgId.
 */
package app.home.channels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

class EpgGroupLoader(
    private val database: AppDatabase,
    private val channels: List<String>,
    private val fromTime: Long,
    private val toTime: Long
) {
    suspend fun load(scope: CoroutineScope): Map<String, MutableList<EpgTimelineProgramme>> {
        // Throws if the scope is already cancelled, so no query runs for a dropped request.
        scope.ensureActive()
        val rows = database.epgDao().getTimelineProjectionForChannelsWithFallback(channels, fromTime, toTime)
        // LinkedHashMap keeps keys in the order rows arrive, and ids with no rows get no entry.
        val result = LinkedHashMap<String, MutableList<EpgTimelineProgramme>>()
        for (row in rows) {
            val channelId = row.channelTvgId
            result.getOrPut(channelId) { ArrayList() }.add(row)
        }
        return result
    }
}
