/*
 * Recomputes the programme airing now for each channel off the main thread and swaps the result
 * into the dialog's programmeCache. refreshEpgMap drops the result if categoryLoadId no longer
 * equals generation or the dialog has closed, so an older load cannot overwrite a newer one. After
 * the swap it rebinds the visible rows and, if no programme is selected, selects the airing
 * programme of the selected channel.
 */
package app.epg2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

internal suspend fun EpgGuideDialog.refreshEpgMap(
    generation: Int,
    channels: List<Channel>,
) {
    val programmes = withContext(Dispatchers.IO) {
        buildEpgTimelineBackgroundState(channels)
    }
    if (generation != categoryLoadId || !dialog.isShowing) return
    // Clearing before putAll replaces the whole map, so channels with nothing airing now drop out.
    programmeCache.clear()
    programmeCache.putAll(programmes)
    channelAdapter.rebindVisibleRows()
    if (selectedProgramme == null) {
        channels.getOrNull(selectedChannelIndex)?.let { selected ->
            programmes[selected.playlistId to selected.streamId]?.let(::selectProgramme)
        }
    }
}

/** The programme airing now on each channel that has one, keyed by (playlistId, streamId). */
private suspend fun EpgGuideDialog.buildEpgTimelineBackgroundState(
    channels: List<Channel>,
): Map<Pair<Long, Int>, EpgTimelineProgramme> {
    val resolver = lazyData.value as ChannelKeyResolver
    val keys = channels.associateWith { resolver.resolveChannelKey(it) }
    val ids = keys.values.filterNotNull().distinct()
    // If no channel resolves to a key, the database is not queried at all.
    if (ids.isEmpty()) return emptyMap()
    val now = System.currentTimeMillis() / 1000L
    // The query asks for [now, now+1) and the filter keeps only programmes covering now. With
    // now=1000, a 900–1000 programme is excluded because its end is exclusive, while 1000–1100 is
    // kept.
    val airing = AppDatabase.getInstance(activity).epgDao()
        .getTimelineProjectionForChannelsWithFallback(ids, now, now + 1L)
        .filter { it.startUnix <= now && now < it.endUnix }
        .associateBy { it.channelTvgId }
    val result = LinkedHashMap<Pair<Long, Int>, EpgTimelineProgramme>()
    for ((channel, key) in keys) {
        // Channels that share a key get the same programme. Channels with a null key or nothing
        // airing are left out.
        val programme = key?.let { airing[it] } ?: continue
        result[channel.playlistId to channel.streamId] = programme
    }
    return result
}
