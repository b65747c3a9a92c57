/*
 * Loads timeline programmes for a list of tvg ids with one database query over startUnix–endUnix
 * and groups the results by channel tvg id. Each list is written both to the caller's
 * ConcurrentHashMap and to the shared ProgrammeCache. Every requested id gets an entry, an empty
 * list if the query returned nothing for it.
 */
package app.epg2

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

class TimelineProjectionLoader (
    private val database: AppDatabase,
    private val channelTvgIds: List<String>,
    private val startUnix: Long,
    private val endUnix: Long,
    private val programmesCache: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
    private val fallbackOffsets: LinkedHashMap<String, Long>,
) {
    suspend fun load() {
        // Check for cancellation before executing
        kotlinx.coroutines.currentCoroutineContext().ensureActive()
        val batch = channelTvgIds
        val dao = database.epgDao()
        val flat = dao.getTimelineProjectionForChannelsWithFallback(batch, startUnix, endUnix)
        val grouped = flat.groupBy { it.channelTvgId }
        for (tvgId in batch) {
            val programmes = grouped[tvgId] ?: emptyList()
            programmesCache[tvgId] = programmes
            // Persist to the shared ProgrammeCache.
            val fallbackOffsetMs = fallbackOffsets[tvgId] ?: 0L
            // An id with no entry in fallbackOffsets uses 0 as the first argument to
            // putProgrammes.
            ProgrammeCache.putProgrammes(fallbackOffsetMs, tvgId, startUnix, endUnix, programmes)
        }
    }
}
