/*
 * Fills the full-category grid of the browse screen for one target category and resets its
 * selection, scroll, focus and loading state. For playlists of type 3, the first page comes from
 * pendingLoads or from a portal request. For non-series targets it is filtered by parental
 * control, then cached as meta entries and mapped to grid items, with paging state set for later
 * pages. Other playlists read the whole category from the local catalogue. In both cases the
 * watched marks come from resume entries.
 */
package app.vod

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory as VodAllTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelHelper as CatalogMapper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library as Category
import tv.mitalin.iptv.data.PagedItems
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

suspend fun VodBrowseActivity.loadCurrentFullBrowseData(
    target: VodAllTarget
) {
    val playlist = currentPlaylist()
    // Stalker portal playlists (type 3) load their first page separately
    val loadedData = if (playlist != null && playlist.type == 3) {
        // With no activeSource, the request uses an empty Category named "series" or "vod" after
        // the target kind.
        val source = activeSource ?: Category(
            if (target.isSeries) "series" else "vod",
            emptyList()
        )
        val pageOneCacheKey = VodBrowseActivity.buildCacheKey(
            playlist.id,
            target.categoryId,
            target.isSeries
        ) + ":1"
        // A page one already held in pendingLoads under this key is reused without a request. A
        // fresh result is stored only when it is non-null, so a failed request runs again on the
        // next call.
        val pendingFirstPage = pendingLoads[pageOneCacheKey]
            ?: withContext(Dispatchers.IO) {
                preloadStalkerPageOne(playlist, source, target)
            }?.also {
                pendingLoads[pageOneCacheKey] = it
            }
        val parentalControl = ParentalControl(this)
        val filteredByParental = (pendingFirstPage?.items ?: emptyList())
            .filter { target.isSeries || parentalControl.isAllowed(it.classification) }
        cacheMetaEntries(playlist.id, target.isSeries, ArrayList(filteredByParental))
        // Page 1 is consumed here, so the next page to fetch is 2.
        currentPage = 2
        // The "+" count suffix depends on this. It is true only when the portal reports more pages
        // and at least one item survived the filter, so a first page filtered down to nothing ends
        // paging.
        isPageLoading = pendingFirstPage != null && pendingFirstPage.hasMore && filteredByParental.isNotEmpty()
        filteredByParental.map {
            if (target.isSeries) {
                ShowItem(CatalogMapper.toSeriesItem(it), playlist.id)
            } else {
                MovieItem(CatalogMapper.toVodStream(it), playlist.id)
            }
        }
    } else {
        withContext(Dispatchers.IO) { loadVodItems(target) }
    }
    val watchedKeys = withContext(Dispatchers.IO) { loadContinueWatchingContentIds() }
    gridItems = loadedData
    fullGridAdapter.pendingCount = 0
    fullGridAdapter.selectedPosition = 0
    fullGridAdapter.submitList(loadedData)
    // Watched marks are held apart from the submitted list, so a change to them alone needs a full
    // rebind.
    if (fullGridAdapter.watchedKeys != watchedKeys) {
        fullGridAdapter.watchedKeys = watchedKeys
        fullGridAdapter.notifyDataSetChanged()
    }
    // An empty result leaves the previous count text unchanged. For example, 40 items with
    // isPageLoading true show "1 / 40+".
    if (loadedData.isNotEmpty()) {
        textFullCategoryCount.text = if (isPageLoading) {
            "1 / ${loadedData.size}+"
        } else {
            "1 / ${loadedData.size}"
        }
    }
    recyclerFullGrid.layoutManager?.let { if (it is GridLayoutManager) it.scrollToPositionWithOffset(0, 0) }
    recyclerFullGrid.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    setLoadingVisibility(View.GONE)
}

// First page of a portal category, or null when the portal request fails.
private fun VodBrowseActivity.preloadStalkerPageOne(playlist: PlaylistEntity, source: Category, target: VodAllTarget): PagedItems? =
    runCatching {
        ContentRepository(CatalogMapper.createApiClient(this, playlist)).loadPage(source, target.isSeries, target.categoryId, "", 1)
    }.getOrNull()

// Every cached title of the target category of the current panel playlist, in catalogue order.
private fun VodBrowseActivity.loadVodItems(target: VodAllTarget): List<ContentItem> {
    val playlistId = playlistId
    return if (target.isSeries) {
        catalogueManager.loadSeries(playlistId).orEmpty().filter { it.categoryId == target.categoryId }.map { ShowItem(it, playlistId) }
    } else {
        catalogueManager.loadVodStreams(playlistId).orEmpty().filter { it.categoryId == target.categoryId }.map { MovieItem(it, playlistId) }
    }
}

// Content ids of the resume entries that count as watched, for the grid's watched marks.
internal suspend fun VodBrowseActivity.loadContinueWatchingContentIds(): Set<String> =
    db.resumeDao().getAll().filter { ResumeItem(it).isWatched }.map { it.contentId }.toSet()

private fun VodBrowseActivity.setLoadingVisibility(visibility: Int) {
    loadingIndicator.visibility = visibility
}
