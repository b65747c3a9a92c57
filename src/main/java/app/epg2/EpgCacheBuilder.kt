package app.epg2

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

/**
 * Builds the window's rows from the in-memory cache, reading the database only for terms near the
 * focused row; other misses are returned for a later load.
 */
@Suppress("LongMethod", "NestedBlockDepth")
private suspend fun EpgGuideDialog.buildEpgCache(
    windowStartSec: Long,
    windowEndSec: Long,
    channelsSnapshot: List<Channel>,
    channelEpgId: (Channel) -> String,
    focus: Int,
    archiveProgrammeKey: (Channel) -> String,
): WindowBuildResult {
    val dbLocal = AppDatabase.getInstance(context)
    val rec = RecordingStore(context)
    val scheduled = rec.loadScheduled()
    val scheduledByProgrammeKey = scheduled.groupBy { it.playlistId to it.streamId }
    // Gap fill of an empty programme list over the whole window, computed once and handed to every
    // row build.
    val filledDummy = fillProgrammeGaps(
        programmes = emptyList(),
        rowStartUnix = windowStartSec,
        rowEndUnix = windowEndSec,
    )
    // Written on the IO dispatcher below and read again after it.
    val cacheSnapshot = ConcurrentHashMap<String, List<EpgTimelineProgramme>>()
    val missingFromMemory = LinkedHashMap<String, Long>()
    for (ch in channelsSnapshot) {
        for (term in channelSearchTerms(channelEpgId(ch), ch)) {
            // A term shared by several channels is looked up once.
            if (cacheSnapshot.containsKey(term)) continue
            val mem = ProgrammeCache.getProgrammes(ch.playlistId, windowStartSec, windowEndSec, term)
            if (mem != null) {
                cacheSnapshot[term] = mem
            } else {
                // putIfAbsent keeps the playlist id of the first channel that needed the term.
                missingFromMemory.putIfAbsent(term, ch.playlistId)
            }
        }
    }
    // Channels around the focused row are read from the database before the rows are built.
    val priorityStart = (focus - 8).coerceAtLeast(0)
    val priorityEnd = (focus + 16).coerceAtMost(channelsSnapshot.lastIndex)
    val priorityMisses = LinkedHashMap<String, Long>()
    // With focus 20 and 100 channels, rows 12..36 are read now; a focus past the last index makes
    // start exceed end, so nothing is read.
    if (channelsSnapshot.isNotEmpty() && priorityStart <= priorityEnd) {
        for (i in priorityStart..priorityEnd) {
            val ch = channelsSnapshot[i]
            for (term in channelSearchTerms(channelEpgId(ch), ch)) {
                if (!cacheSnapshot.containsKey(term)) priorityMisses.putIfAbsent(term, ch.playlistId)
            }
        }
    }
    if (priorityMisses.isNotEmpty()) {
        val missingIds = priorityMisses.keys.toList()
        withContext(Dispatchers.IO) {
            val dbMap = dbLocal.epgProgrammeDao().getForEpgIds(
                missingIds,
                windowStartSec,
                windowEndSec,
            )
            for ((term, entries) in dbMap) cacheSnapshot[term] = entries
            // Every priority term is written, with an empty list when the database returned
            // nothing for it.
            for ((term, pid) in priorityMisses) ProgrammeCache.putProgrammes(pid, term, entries = dbMap[term].orEmpty())
        }
    }
    // Terms still missing are returned so they can be loaded later.
    val remainingMisses = missingFromMemory
        .filter { (term, _) -> !cacheSnapshot.containsKey(term) }
        .map { (term, pid) -> pid to term }
    val rows = channelsSnapshot.buildChannelRows(
        windowStartSec = windowStartSec,
        windowEndSec = windowEndSec,
        cacheSnapshot = cacheSnapshot,
        scheduledByProgrammeKey = scheduledByProgrammeKey,
        filledDummy = filledDummy,
        programmeNameKey = archiveProgrammeKey,
        channelEpgId = channelEpgId,
    )
    return WindowBuildResult(rows, remainingMisses, cacheSnapshot)
}
