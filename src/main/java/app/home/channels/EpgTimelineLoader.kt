/*
 * Loads timeline programmes for a list of tvg ids from the EPG database and stores them in
 * ProgrammeCache under the given keys. The load is skipped when its token is no longer the
 * activity's active one. Rows are grouped by channelTvgId, and every requested id gets a programme
 * entry, empty when no rows came back. A gap-filled list is built only for ids that have
 * programmes and no cached list yet.
 */
package app.home.channels

import app.kotlin.SupportUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.home.TvHomeActivity

suspend fun CoroutineScope.epgTimelineLoader(
    activity: Int,
    channel: TvHomeActivity,
    programme: AppDatabase,
    lastPositionMs: ArrayList<String>,
    percentScrolled: Long,
    fillProgrammeGaps: Long,
    details: Long,
) {
    // activity is compared with channel.activeLoadToken, and a mismatch means a newer load has
    // replaced this one.
    if (activity != channel.activeLoadToken) {
        return
    }

    // This throws CancellationException if the scope was cancelled before the database query runs.
    ensureActive()
    val dao = programme.epgDao()
    val projection = dao.getTimelineProjectionForChannelsWithFallback(lastPositionMs, percentScrolled, fillProgrammeGaps)
    // LinkedHashMap keeps the tvg ids in the order they first appear in the projection.
    val grouped = LinkedHashMap<String, MutableList<EpgTimelineProgramme>>()
    projection.forEach { p -> grouped.getOrPut(p.channelTvgId) { mutableListOf() }.add(p) }
    ProgrammeCache.run {
        lastPositionMs.forEach { tvgId ->
            val items = grouped[tvgId].orEmpty()
            // The programmes are stored even when empty, so ids without data still get a cache
            // entry.
            putProgrammes(details, tvgId, percentScrolled, fillProgrammeGaps, items)
            // An existing gap-filled list is kept rather than recomputed.
            if (items.isNotEmpty() && getList(details, percentScrolled, fillProgrammeGaps, tvgId) == null) {
                putList(details, tvgId, percentScrolled, fillProgrammeGaps, SupportUtils.fillProgrammeGaps(items, percentScrolled, fillProgrammeGaps))
            }
        }
    }
}
