package app.vod

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import browse.VodAllTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatalogMapper
import tv.mitalin.iptv.data.Category
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

private suspend fun VodBrowseActivity.loadCurrentFullBrowseData(
    target: VodAllTarget
) {
    val playlist = activePlaylist
    // Stalker portal playlists (type 3) load their first page separately
    val loadedData = if (playlist != null && playlist.type == 3) {
        val source = activeSource ?: Category(
            if (target.isSeries) "series" else "vod",
            emptyList()
        )
        val pageOneCacheKey = VodBrowseActivity.buildCacheKey(
            playlist.id,
            target.categoryId,
            target.isSeries
        ) + ":1"
        // A first page already stored under this ":1" key is reused. Only a non-null result is
        // stored, so a failed load is tried again next time.
        val pendingFirstPage = pendingStalkerPageOneLoads[pageOneCacheKey]
            ?: withContext(Dispatchers.IO) {
                preloadStalkerPageOne(playlist, source, target)
            }?.also {
                pendingStalkerPageOneLoads[pageOneCacheKey] = it
            }
        val parentalControl = ParentalControl(this)
        val filteredByParental = (pendingFirstPage?.items ?: emptyList())
            .filter { target.isSeries || parentalControl.isAllowed(it.name) }
        cacheMetaEntries(playlist.id, target.isSeries, filteredByParental)
        // Page one has been used here, so paging continues from page 2.
        stalkerNextPage = 2
        // More pages load only if the portal reports more and this page kept at least one item
        // after filtering.
        isFullLoading = pendingFirstPage != null && pendingFirstPage.hasMore && filteredByParental.isNotEmpty()
        filteredByParental.map {
            if (target.isSeries) {
                SeriesBrowseEntry(CatalogMapper.toSeriesItem(it), playlist.id)
            } else {
                VodBrowseEntry(CatalogMapper.toVodStream(it), playlist.id)
            }
        }
    } else {
        withContext(Dispatchers.IO) { loadVodItems(target) }
    }
    val watchedKeys = withContext(Dispatchers.IO) { loadContinueWatchingContentIds() }
    fullCategories = loadedData
    fullGridAdapter.pendingCount = 0
    fullGridAdapter.selectedPosition = 0
    fullGridAdapter.submitItems(loadedData)
    // The whole grid is rebound only when the watched set actually changed.
    if (fullGridAdapter.watchedKeys != watchedKeys) {
        fullGridAdapter.watchedKeys = watchedKeys
        fullGridAdapter.notifyDataSetChanged()
    }
    if (loadedData.isNotEmpty()) {
        // The "+" marks the count as a lower bound while more pages remain.
        textFullCategoryCount.text = if (isFullLoading) {
            "1 / ${loadedData.size}+"
        } else {
            "1 / ${loadedData.size}"
        }
    }
    recyclerFullGrid.layoutManager?.let { if (it is GridLayoutManager) it.scrollToPositionWithOffset(0, 0) }
    recyclerFullGrid.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    // 8 is View.GONE.
    setLoadingVisibility(8)
}
