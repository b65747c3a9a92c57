/*
 * Builds the guide rows for one time window, mostly from programmes already held in
 * ProgrammeCache, and reads the database only for channels near the focused row. A first pass
 * looks up every search term of every channel in memory and records each miss with its playlist
 * id. A second pass collects the misses inside the focus range and loads them on the IO
 * dispatcher, storing them in the snapshot and writing them back to ProgrammeCache. Terms found
 * nowhere are returned as (playlistId, term) pairs, together with the rows and the snapshot.
 */
package app.epg2

import android.content.Context
import app.kotlin.SupportUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

object EpgCacheBuilder {
@Suppress("LongMethod", "NestedBlockDepth")
suspend fun build(
    context: Context,
    windowStartSec: Long,
    windowEndSec: Long,
    channelsSnapshot: List<Channel>,
    channelEpgId: (Channel) -> Any?,
    focus: Int,
    archiveProgrammeKey: (Channel) -> Long,
): WindowBuildResult {
    val dbLocal = AppDatabase.getInstance(context)
    val rec = RecordingStore(context)
    val scheduled = rec.loadScheduled()
    // Scheduled recordings are grouped by (playlistId, streamId), so each row can find its
    // recordings by channel key.
    val scheduledByProgrammeKey = scheduled.groupBy { it.playlistId to it.streamId }
    val filledDummy = SupportUtils.fillProgrammeGaps(
        emptyList(),
        windowStartSec,
        windowEndSec,
    )
    val cacheSnapshot = ConcurrentHashMap<String, List<EpgTimelineProgramme>>()
    val missingFromMemory = LinkedHashMap<String, Long>()
    for (ch in channelsSnapshot) {
        for (term in EpgChannelUtils.channelSearchTerms(channelEpgId(ch) as String?, ch)) {
            // The first channel that yields a term decides its entry, and later channels sharing
            // the term skip it. For the same reason, putIfAbsent keeps the first playlist id seen
            // for a missing term.
            if (cacheSnapshot.containsKey(term)) continue
            val mem = ProgrammeCache.getProgrammes(ch.playlistId, windowStartSec, windowEndSec, term) as List<EpgTimelineProgramme>?
            if (mem != null) {
                cacheSnapshot[term] = mem
            } else {
                missingFromMemory.putIfAbsent(term, ch.playlistId)
            }
        }
    }
    // Channels around the focused row are read from the database before the rows are built.
    val priorityStart = (focus - 8).coerceAtLeast(0)
    // For example, focus 3 with 10 channels gives the range 0..9, because 3-8 is clamped to 0 and
    // 3+16 is clamped to 9. With no channels, lastIndex is -1, so the check below skips the loop.
    val priorityEnd = (focus + 16).coerceAtMost(channelsSnapshot.lastIndex)
    val priorityMisses = LinkedHashMap<String, Long>()
    if (channelsSnapshot.isNotEmpty() && priorityStart <= priorityEnd) {
        for (i in priorityStart..priorityEnd) {
            val ch = channelsSnapshot[i]
            for (term in EpgChannelUtils.channelSearchTerms(channelEpgId(ch) as String?, ch)) {
                if (!cacheSnapshot.containsKey(term)) priorityMisses.putIfAbsent(term, ch.playlistId)
            }
        }
    }
    if (priorityMisses.isNotEmpty()) {
        val missingIds = priorityMisses.keys.toList()
        withContext(Dispatchers.IO) {
            val dbMap = dbLocal.epgDao().getTimelineProjectionForChannelsWithFallback(
                missingIds,
                windowStartSec,
                windowEndSec,
            ).groupBy { it.channelTvgId }
            // Entries are keyed by their channelTvgId, so a requested term with no database rows
            // gets no snapshot entry.
            for ((term, entries) in dbMap) cacheSnapshot[term] = entries
            // Every priority miss is written back, using an empty list when the database returned
            // nothing for that term.
            for ((term, pid) in priorityMisses) ProgrammeCache.putProgrammes(pid, term, windowStartSec, windowEndSec, dbMap[term].orEmpty())
        }
    }
    // Terms still missing are returned so they can be loaded later.
    val remainingMisses = missingFromMemory
        .filter { (term, _) -> !cacheSnapshot.containsKey(term) }
        .map { (term, pid) -> pid to term }
    // The channel list is copied before it is handed over, and the misses are copied the same way
    // on return.
    val rows = EpgChannelUtils.buildChannelRows(
        ArrayList(channelsSnapshot),
        windowStartSec,
        windowEndSec,
        cacheSnapshot,
        scheduledByProgrammeKey,
        filledDummy,
        archiveProgrammeKey,
        { channelEpgId(it) as String? },
    )
    return WindowBuildResult(rows, ArrayList(remainingMisses), cacheSnapshot)
}
}
