/*
 * Searches for movie and series titles that match a query, either through one server's search call
 * or across cached playlist items. If playlistId names a saved playlist of type 3, that server is
 * searched for movies and then series. Items in hidden, blocked or parentally blocked categories
 * are dropped, movies must also pass the rating check, and at most 60 results are kept. Otherwise
 * the cached streams and series of type-0 playlists go through a TopTitleCollector, and its top
 * results are returned. Cancellation is checked between playlists and inside the cache scans.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity

class ChannelSearchCoroutine(
    private val query: String,
    private val blockedIds: Set<String>,
    private val source: ItemCacheRepository,
    private val playlistId: Long?
) {
    suspend fun search(scope: CoroutineScope): List<ChannelItem> {
        val collector: TopTitleCollector = TopTitleCollector(blockedIds, query)
        // This check runs before either branch, so a query that normalizes to empty returns
        // nothing even for a type-3 playlist.
        if (collector.normalizedQuery.isEmpty()) {
            return emptyList()
        }
        val scopeContext = scope.coroutineContext
        // Lets the cache scans stop as soon as the search is cancelled
        val checkActive: () -> Unit = { scopeContext.ensureActive() }

        val saved: List<PlaylistEntity> = withContext(Dispatchers.IO) {
            source.loadPlaylists(playlistId != null)
        }

        // This stays null when no id was given or when the matching playlist is not type 3. With a
        // non-null id, the cache scan then covers only that playlist, and only if it is type 0.
        val selected: PlaylistEntity? =
            if (playlistId != null) saved.firstOrNull { it.id == playlistId && it.type == 3 } else null
        if (selected == null) {
            for (playlist in saved) {
                if (playlist.type == 0 && (playlistId == null || playlist.id == playlistId)) {
                    checkActive()
                    val baseUrl: String = playlist.serverUrl.trimEnd('/')
                    // The client is built at most once per playlist, and only if the collector
                    // reads it.
                    val client = lazy { source.clientFor(playlist) }
                    source.itemCache.scanStreams(playlist.id, checkActive, ContentKind.VOD) { item ->
                        collector.offer(playlist, baseUrl, client, item, false)
                    }
                    source.itemCache.scanSeries(playlist.id, checkActive, ContentKind.SERIES) { item ->
                        collector.offer(playlist, baseUrl, client, item, true)
                    }
                }
            }
            val order: Comparator<RankedMatch> = SourceOrderComparator(collector, 0)
            // The collected matches are sorted by the reversed comparator and then reduced to
            // their ChannelItem.
            return collector.topResults.sortedWith(order.reversed()).map { it.item }
        }
        val searchType: String = query.trim()
        val trimmedQuery: String = searchType.trim()
        if (trimmedQuery.isEmpty()) {
            return emptyList()
        }

        val context: Context = source.context
        val parentalControl = ParentalControl(context)
        val policy: ParentalPolicy = parentalControl.activePolicy()
        val filter: PlaylistSettingsManager.PlaylistSettings =
            PlaylistSettingsStore(context).getSettings(selected.id)
        val client = XtreamClient(xtreamAccountFor(context, selected))
        val results: MutableList<ChannelItem> = ArrayList()
        // Movies are searched before series, so when the 60-item cap is hit, movies fill it first.
        for (isSeries in listOf(false, true)) {
            val kind: String = if (isSeries) "series" else "vod"
            // A failed catalog load skips that kind, and a failed search gives a null page, so one
            // failing kind does not stop the other.
            val catalog: XtreamCatalog = runCatching { client.loadCatalog(isSeries) }.getOrNull() ?: continue
            val page: XtreamSearchPage? = runCatching {
                client.search(catalog, isSeries, null, trimmedQuery, 1, null, null)
            }.getOrNull()
            if (page != null) {
                for (item in page.items) {
                    if (results.size >= 60) break
                    val categoryId: String? = item.categoryId
                    // Items without a category skip group filtering but still face the rating
                    // check.
                    if (categoryId != null) {
                        // Policy keys come in two forms: playlist 7, category 12 of series gives
                        // "7:12" and "series:7:12".
                        if (filter.hiddenGroupIds.contains(categoryId) ||
                            filter.blockedGroupIds.contains(categoryId) ||
                            policy.blocks("${selected.id}:$categoryId")
                        ) continue
                        if (policy.blocks("$kind:${selected.id}:$categoryId")) continue
                    }
                    // Only movies are checked against the rating.
                    if (isSeries || parentalControl.allowsRating(item.rating)) {
                        source.rememberItem(selected.id, isSeries, catalog.id, item)
                        results.add(
                            ChannelItem(
                                item.name,
                                item.posterUrl,
                                selected.label,
                                item,
                                isSeries,
                                catalog.id,
                                selected.id
                            )
                        )
                    }
                }
            }
        }
        return results
    }
}
