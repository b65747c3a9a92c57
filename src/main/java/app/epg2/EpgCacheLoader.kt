/*
 * Loads the programmes of several channels for one time window in a single query and groups them
 * by tvg id. Each id's list is written to both the shared map and the programme cache.
 */
package app.epg2

import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext

internal class EpgCacheLoader(
    private val database: AppDatabase,
    private val tvgIds: List<String>,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val epgCache: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
    private val channelIds: LinkedHashMap<String, Long>
) {
    suspend fun load() {
        // Throws cancellation before the query if the calling coroutine is already cancelled.
        coroutineContext.ensureActive()
        val epgDao = database.epgDao()
        val programmes = epgDao.getTimelineProjectionForChannelsWithFallback(tvgIds, windowStart, windowEnd)
        val epgByTvgId = LinkedHashMap<String, MutableList<EpgTimelineProgramme>>()
        for (programme in programmes) {
            epgByTvgId.getOrPut(programme.channelTvgId) { ArrayList() }
                .add(programme)
        }
        for (chId in tvgIds) {
            // Ids with no programmes still get an empty list, which replaces any older entry in
            // both caches.
            val list = epgByTvgId[chId] ?: emptyList()
            epgCache[chId] = list
            // Ids missing from the map are cached under playlist 0.
            val plId = channelIds[chId] ?: 0L
            ProgrammeCache.putProgrammes(plId, chId, windowStart, windowEnd, list)
        }
    }
}
