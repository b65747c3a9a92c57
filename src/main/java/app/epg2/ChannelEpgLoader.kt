/*
 * Builds one timeline row for a channel with archive enabled. It loads the archive EPG on the IO
 * dispatcher, then queries the channel's programmes in the window for every search term and caches
 * each term's list. The first non-empty list is shifted, gap-filled, cached again and turned into
 * segments marked with scheduled recordings. Each step that finds nothing returns null instead of
 * a row.
 */
package app.epg2

import android.content.Context
import app.compat.StreamHelper
import app.kotlin.SupportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ArchiveEpgLoader
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

internal class ChannelEpgLoader(
    private val channel: Channel,
    private val categoryHolder: EpgRowData,
    private val context: Context,
    private val loadCallback: () -> Set<String>,
    private val playlistKey: String?,
    private val windowStart: Long,
    private val windowEnd: Long,
    private val shiftOffset: Long,
    private val nowUnix: Long
) {
    suspend fun load(): EpgRowData? {
        if (channel.tvArchive != 1) {
            return null
        }
        // Nothing to load when the row already holds a programme that ended by now
        if (categoryHolder.segments.any { segment -> segment.programme != null && segment.endUnix <= nowUnix && segment.startUnix < nowUnix }) {
            return null
        }
        val keyResolver = ChannelKeyResolver(context, loadCallback)
        // A false result means no archive data could be loaded, so no row is built.
        val archiveLoaded = withContext(Dispatchers.IO) { ArchiveEpgLoader(keyResolver, channel).load() }
        if (!archiveLoaded) {
            return null
        }
        val tvgIds = EpgChannelUtils.channelSearchTerms(playlistKey, channel)
        if (tvgIds.isEmpty()) {
            return null
        }
        val epgDao = AppDatabase.getInstance(context).epgDao()
        val programmes = epgDao.getTimelineProjectionForChannelsWithFallback(tvgIds, windowStart, windowEnd)
        // A LinkedHashMap keeps programmes grouped by tvg id in query order.
        val epgByTvgId = LinkedHashMap<String, MutableList<EpgTimelineProgramme>>()
        for (programme in programmes) {
            val list = epgByTvgId.getOrPut(programme.channelTvgId) { ArrayList() }
            list.add(programme)
        }
        for (chId in tvgIds) {
            val programmesList = epgByTvgId[chId] ?: emptyList()
            if (programmesList.isNotEmpty()) {
                // Search terms with no programmes are not cached here, so older cached entries for
                // them stay.
                ProgrammeCache.putProgrammes(channel.playlistId, chId, windowStart, windowEnd, programmesList)
            }
        }
        // The search terms' order decides priority: the first term with programmes supplies the
        // row.
        val epgProgrammes = tvgIds.firstNotNullOfOrNull { chId ->
            epgByTvgId[chId]?.takeIf { it.isNotEmpty() }
        } ?: return null
        val recordingStore = RecordingStore(context)
        val scheduledRecordings = recordingStore.findScheduledFor(channel.streamId, channel.playlistId)
        // Every programme moves by the same offset, e.g. an offset of 3600 turns 20:00–21:00 into
        // 21:00–22:00.
        val shiftedProgrammes = if (shiftOffset != 0L) {
            epgProgrammes.map { programme: EpgTimelineProgramme ->
                programme.copy(startUnix = programme.startUnix + shiftOffset, endUnix = programme.endUnix + shiftOffset)
            }
        } else {
            epgProgrammes
        }
        val filledProgrammes = SupportUtils.fillProgrammeGaps(shiftedProgrammes, windowStart, windowEnd)
        // The filled list is cached under the first search term, even when a later term supplied
        // the programmes.
        ProgrammeCache.putList(channel.playlistId, tvgIds.first(), windowStart, windowEnd, filledProgrammes)
        val segments = StreamHelper.markRecordingSegments(channel, filledProgrammes, scheduledRecordings)
        return EpgRowData(channel, windowStart, windowEnd, segments)
    }
}
