/*
 * Fetches one page of movies or series for a category on the IO dispatcher and appends it to the
 * browse activity's full grid. A thrown error or a null result ends the call without changes.
 * After the fetch, the page is kept only if the activity still shows the same grid, category and
 * playlist. It then filters movies by parental rating, caches the metadata, converts items to grid
 * rows, advances the page counter and merges the rows by key.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

suspend fun VodBrowseRefresh(
    page: Int,
    query: String?,
    filter: Library,
    playlist: PlaylistEntity,
    activity: VodBrowseActivity,
    isSeries: Boolean
) {
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // A null query is sent as an empty string.
            ContentRepository(ChannelHelper.createApiClient(activity, playlist)).loadPage(filter, isSeries, query.orEmpty(), "", page)
        }.getOrNull()
    } ?: return
    // Drop the page if the grid, category or playlist changed while it was loading.
    if (!activity.gridVisible || activity.lastCategoryKey != query ||
        activity.playlistId != playlist.id || activity.isFinishing || activity.isDestroyed) return
    val parental = ParentalControl(activity)
    // Series items skip the rating filter; movies need an allowed classification.
    val items = result.items.filter { i -> isSeries || parental.isRatingAllowed(i.classification) }
    activity.cacheMetaEntries(playlist.id, isSeries, ArrayList(items))
    val newRows = items.map { item ->
        if (isSeries) ShowItem(ChannelHelper.toSeriesItem(item), playlist.id)
        else MovieItem(ChannelHelper.toVodStream(item), playlist.id)
    }
    activity.currentPage = page + 1
    // Paging continues only while the server reports more and this page kept items, so a page
    // emptied by the filter stops paging.
    activity.isPageLoading = result.hasMore && items.isNotEmpty()
    if (newRows.isNotEmpty()) {
        val existingKeys = activity.gridItems.filterIsInstance<ContentItem>().map { VodGridAdapter.itemKey(it) }.toSet()
        // Existing rows keep their order and new rows with an existing key are dropped; keys A,B
        // plus B,C give A,B,C.
        val merged = activity.gridItems.filterIsInstance<ContentItem>() + newRows.filter { VodGridAdapter.itemKey(it) !in existingKeys }
        activity.gridItems = merged
        activity.fullGridAdapter.submitList(merged)
        val currentPos = activity.fullGridAdapter.pendingCount.coerceIn(0, (merged.size - 1).coerceAtLeast(0))
        // For example, position 9 of 40 rows with more pages shows 10 / 40+.
        activity.textFullCategoryCount.text = "${currentPos + 1} / ${merged.size}${if (activity.isPageLoading) "+" else ""}"
    }
}
