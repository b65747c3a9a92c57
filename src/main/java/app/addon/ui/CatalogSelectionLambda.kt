/*
 * A one-argument callback for the discover filter bar, with mode choosing how the value is
 * handled. Modes 0 and 2 hand a MetaPreview to the owner, and mode 1 stores that preview's grid
 * index as pageOffset. Modes 3, 4 and higher change the type, catalog or genre. Each selection
 * change writes all the owner's fields before calling updateFilterLabels and reloadItems, so both
 * see the new state.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaPreview

class CatalogSelectionLambda(
    private val owner: DiscoverFilterBar,
    private val mode: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                val preview = value as MetaPreview
                owner.onCatalogChanged(preview)
            }

            1 -> {
                // Remember the grid position of the given preview
                val preview = value as MetaPreview
                // Linear search matching both id and type. A miss leaves index at -1, so
                // pageOffset stays unchanged. A match on the third item gives index 2.
                val iterator: Iterator<*> = (owner.gridAdapter.getCatalogItems() as ArrayList<*>).iterator()
                var index = 0
                while (true) {
                    if (!iterator.hasNext()) {
                        index = -1
                        break
                    }
                    val item = iterator.next() as MetaPreview
                    if (item.id == preview.id && item.type == preview.type) {
                        break
                    }
                    index++
                }
                if (index >= 0) {
                    owner.pageOffset = index
                }
            }

            2 -> {
                val preview = value as MetaPreview
                owner.onTypeChanged(preview)
            }

            3 -> {
                val type = value as String?
                if (type != null && type != owner.selectedType) {
                    owner.selectedType = type
                    // The first catalog with that type becomes selected. Its first genre is
                    // preselected only when the catalog requires a genre, and otherwise the genre
                    // is cleared.
                    val catalog: AddonRepository.DiscoverCatalog? =
                        owner.catalogs.firstOrNull { catalog -> catalog.type == type }
                    owner.selectedCatalogKey = catalog?.key
                    owner.selectedGenre =
                        if (catalog != null && catalog.genreRequired) catalog.genres.firstOrNull() else null
                    // With no catalog for the type, the selected key is cleared, but the stored
                    // key keeps its previous value.
                    if (catalog != null) {
                        owner.layoutStore.selectedDiscoverCatalogKey = catalog.key
                    }
                    owner.updateFilterLabels()
                    owner.reloadItems()
                }
            }

            4 -> {
                val key = value as String?
                if (key != null && key != owner.selectedCatalogKey) {
                    val catalog: AddonRepository.DiscoverCatalog? =
                        owner.catalogs.firstOrNull { catalog -> catalog.key == key }
                    // An unknown key changes nothing. A known key also switches the type to that
                    // catalog's type.
                    if (catalog != null) {
                        owner.selectedCatalogKey = catalog.key
                        owner.selectedType = catalog.type
                        owner.selectedGenre =
                            if (catalog.genreRequired) catalog.genres.firstOrNull() else null
                        owner.layoutStore.selectedDiscoverCatalogKey = catalog.key
                        owner.updateFilterLabels()
                        owner.reloadItems()
                    }
                }
            }

            else -> {
                // A null genre is accepted and clears the genre filter when it differs from the
                // current one.
                val genre = value as String?
                if (genre != owner.selectedGenre) {
                    owner.selectedGenre = genre
                    owner.updateFilterLabels()
                    owner.reloadItems()
                }
            }
        }
    }
}
