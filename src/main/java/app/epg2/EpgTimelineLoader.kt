/*
 * Loads EPG timeline programmes for a list of channel tvg ids over the window from startTime to
 * endTime. Each channel's list is written into the shared timelineByChannel map and into
 * ProgrammeCache under playlistId.
 */
package app.epg2

import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

class EpgTimelineLoader(
    private val channelList: ArrayList<String>,
    private val database: AppDatabase,
    private val startTime: Long,
    private val endTime: Long,
    private val timelineByChannel: LinkedHashMap<String, List<EpgTimelineProgramme>>,
    private val playlistId: Long
) {
    suspend fun load() {
        // Ids are queried in batches of 100. For example, 250 channels make three queries of 100,
        // 100 and 50.
        channelList.chunked(100).forEach { batch ->
            val byChannel = database.epgDao()
                .getTimelineProjectionForChannelsWithFallback(batch, startTime, endTime)
                .groupBy { it.channelTvgId }
            // Looping over the batch rather than the query result gives every requested id an
            // entry. An id the query returned nothing for is stored and cached as an empty list.
            batch.forEach { channelTvgId ->
                val programmes = byChannel[channelTvgId].orEmpty()
                timelineByChannel[channelTvgId] = programmes
                ProgrammeCache.instance.putProgrammes(playlistId, channelTvgId, startTime, endTime, programmes)
            }
        }
    }
}
