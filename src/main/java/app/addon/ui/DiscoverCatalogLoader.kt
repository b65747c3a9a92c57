/*
 * Loads discover catalogs on the IO dispatcher, then stores them on the controller and picks the
 * starting type, catalog and genre before reloading items.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DiscoverCatalogLoader(
    val owner: AddonDiscoverController,
) {
    suspend fun load() {
        val catalogs = withContext(Dispatchers.IO, DiscoverCatalogFetch(owner, null))
        // If the screen closed during loading, the result is dropped and the controller is left
        // untouched.
        if (owner.context.isFinishing || owner.context.isDestroyed) return

        owner.catalogsLoaded = true
        owner.catalogs = catalogs
        // An empty result still marks the catalogs as loaded, so only the labels and a status
        // message are updated.
        if (catalogs.isEmpty()) {
            owner.updateFilterLabels()
            owner.showStatus("No discoverable catalogs available")
        } else {
            // Restore the last chosen catalog, or fall back to the first one
            val savedKey = owner.layoutStore.selectedDiscoverCatalogKey
            val catalog = catalogs.firstOrNull { it.key == savedKey } ?: catalogs.first()
            owner.selectedType = catalog.type
            owner.selectedCatalogKey = catalog.key
            // A genre is preselected only when the catalog requires one: the first listed genre,
            // or null if the list is empty.
            owner.selectedGenre = catalog.genres.takeIf { catalog.genreRequired }?.firstOrNull()
            owner.updateFilterLabels()
            owner.reloadItems()
        }
    }
}
