/*
 * Warms the detail caches for items near the focused position. Each in-range movie or series at
 * the listed offsets that has no cached entry is fetched in turn. Movie details load on the IO
 * dispatcher, while series details are fetched on the caller's context.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

suspend fun VodBrowseActivity.prefetchNeighbours(
    playlistId: Long,
    centerIdx: Int,
    items: List<ContentItem>
) {
    // Checks the in-memory playlists first, then the database; if neither has it, client stays
    // null.
    val playlist = playlists.find { it.id == playlistId }
        ?: db.playlistDao().getById(playlistId)
    val client = playlist?.let { createClient(it) }
    // Neighbouring positions to prefetch: +1, -1, +2, +6, +12, -6.
    val offsets = listOf(1, -1, 2, 6, 12, -6).mapNotNull { offset ->
        val idx = centerIdx + offset
        // Out-of-range indices are dropped, so with centerIdx 0 only indices 1, 2, 6 and 12
        // remain.
        if (idx in items.indices) idx else null
    }
    offsets.forEach { idx ->
        val item = items[idx]
        if (item is MovieItem) {
            val s = item.vod
            if (MetaLookup.getCachedVodDetail(playlistId, s.vodId, s.name) == null) {
                val logo = s.posterUrl
                val vodId = s.vodId
                val name = s.name
                withContext(Dispatchers.IO) { VodDetailLoader(playlistId, vodId, s, name, catalogueManager, logo, client).load() }
            }
        } else if (item is ShowItem) {
            val s = item.series
            if (MetaLookup.getCachedSeriesInfo(playlistId, s.seriesId, s.name) == null) {
                val seriesId = s.seriesId
                val name = s.name
                val logo = s.posterUrl
                val series = s
                MetaLookup.fetchSeriesDetail(catalogueManager, client, playlistId, seriesId, name, logo, series)
            }
        }
    }
}
