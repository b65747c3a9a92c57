/*
 * Fetches one page of a discover catalog off the main thread and writes the result into the shared
 * DiscoverFilterBar state. That state is reachedEnd, nextPage, needsLoad, the grid and its status.
 * It shows an error or empty message, or the filtered grid, and may chain into loading the next
 * page.
 */
package app.addon.ui

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonRepository

internal class DiscoverCatalogLoader2(
    private val host: DiscoverFilterBar,
    private val catalog: AddonRepository.DiscoverCatalog,
    private val filter: String,
) {
    suspend fun loadCatalog() {
        // reachedEnd stays true while the fetch runs. It is reset only if the activity is still
        // alive afterwards.
        host.reachedEnd = true
        // A null result from the fetcher marks a failed load, not an empty page.
        val previews = withContext(Dispatchers.IO, DiscoverPageFetcher2(host, catalog, filter))
        if (host.context.isFinishing || host.context.isDestroyed) {
            return
        }
        host.reachedEnd = false
        if (previews == null) {
            host.showStatus("Unable to load catalog items")
            return
        }
        val filtered = DiscoverFilterBar.filterPreviews(host, previews)
        // The offset counts the unfiltered items, so the next page skips past titles the filter
        // hid too.
        host.nextPage = previews.size
        // For example, a catalog without skip support that returns 12 items stops paging, while
        // one returning 15 keeps going.
        host.needsLoad = previews.isNotEmpty() && (catalog.supportsSkip || previews.size >= 15)
        if (filtered.isEmpty()) {
            host.showStatus("No titles found for this filter")
            return
        }
        host.loadingOverlay.visibility = View.GONE
        host.grid.visibility = View.VISIBLE
        // Scrolling back to the top after the submit keeps a new filter from opening mid-grid.
        host.gridAdapter.submitPreviews(filtered)
        (host.grid.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(0, 0)
        // Too few items to fill the grid: fetch the next page right away.
        if (filtered.size <= 25 && host.needsLoad) {
            DiscoverFilterBar.loadNextPage(host)
        }
    }
}
