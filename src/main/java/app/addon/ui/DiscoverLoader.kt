/*
 * Fetches one discover page for a catalog and query on the IO dispatcher, then appends only new
 * items to the controller's grid.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonRepository

class DiscoverLoader(
    private val presenter: AddonDiscoverController,
    private val catalog: AddonRepository.DiscoverCatalog,
    private val query: String,
    private val page: Int,
) {
    /**
     * The finally block clears pageRequested after an exception or early return too, so another
     * page can be requested.
     */
    suspend fun load() {
        try {
            val result = withContext(Dispatchers.IO) {
                presenter.repository.discoverPreviewResults(
                    contentType = presenter.discoverType,
                    catalog = catalog,
                    query = query,
                    page = page,
                )
            }
            // A finishing or destroyed activity gets no grid update.
            if (presenter.context.isFinishing || presenter.context.isDestroyed) return
            if (result.isNullOrEmpty()) {
                presenter.needsLoad = false
                return
            }
            // nextPage grows by the raw result count before filtering, so 20 results of which 5
            // are new still add 20.
            presenter.nextPage += result.size
            val filtered = presenter.filterPreviews(result)
            val addedCount = presenter.gridAdapter.addUniqueItems(filtered)
            // Paging stops once a page adds nothing new, as it does for an empty page.
            if (addedCount == 0) {
                presenter.needsLoad = false
            }
        } finally {
            presenter.pageRequested = false
        }
    }
}
