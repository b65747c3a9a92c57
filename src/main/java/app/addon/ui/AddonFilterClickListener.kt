/*
 * Handles taps on the discover filter bar's three dropdowns, picked by kind: 0 opens the type
 * picker, 1 the catalog picker and any other value the genre picker. Each branch builds
 * value-to-label pairs from the owner's catalogs and returns early when there is nothing to pick.
 * It then passes the pairs, anchor, arrow and current selection to owner.showOptions, whose
 * callback sends the user's choice back into the owner.
 */
package app.addon.ui

import android.view.View

class AddonFilterClickListener(
    val owner: DiscoverFilterBar,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // Types are deduplicated before they get labels, so two catalogs of type "movie"
                // give a single "movie" option.
                val types = owner.catalogs
                    .map { it.type }
                    .distinct()
                    .map { type -> type to owner.formatTypeName(type) }
                if (types.isEmpty()) return

                owner.showOptions(
                    anchor = owner.typeFilter,
                    arrow = owner.typeArrow,
                    label = "Select type",
                    options = types,
                    selectedValue = owner.selectedType,
                ) { selectedType ->
                    owner.selectType(selectedType)
                }
            }
            1 -> {
                // Only the catalogs matching the currently selected type are offered.
                val catalogsForType = owner.catalogsForType()
                if (catalogsForType.isEmpty()) return

                val catalogOptions = catalogsForType.map { catalog ->
                    // Catalogs sharing a name get their addon name appended
                    val hasDuplicateName = catalogsForType.count {
                        // The comparison ignores case, so "Popular" and "popular" from different
                        // addons both get the addon suffix. The count includes the catalog itself,
                        // which is why the test is > 1.
                        it.catalogName.equals(catalog.catalogName, ignoreCase = true)
                    } > 1
                    val label = if (hasDuplicateName) {
                        "${catalog.catalogName} (${catalog.addonName})"
                    } else {
                        catalog.catalogName
                    }
                    catalog.key to label
                }
                owner.showOptions(
                    anchor = owner.catalogFilter,
                    arrow = owner.catalogArrow,
                    label = "Select catalog",
                    options = catalogOptions,
                    selectedValue = owner.selectedCatalogKey,
                ) { key ->
                    owner.onCatalogSelected(key)
                }
            }
            else -> {
                // With no selected catalog, or one without genres, the tap does nothing.
                val catalog = owner.selectedCatalog() ?: return
                if (catalog.genres.isEmpty()) return

                val allLabel = if (owner.isLargeScreen) "All genres" else "Default"
                val options = buildList {
                    // A catalog that requires a genre gets no null "all" entry, so the user has to
                    // pick a concrete genre.
                    if (!catalog.genreRequired) {
                        add(null to allLabel)
                    }
                    catalog.genres.forEach { genre ->
                        add(genre to genre)
                    }
                }
                owner.showOptions(
                    anchor = owner.genreFilter,
                    arrow = owner.genreArrow,
                    label = "Select genre",
                    options = options,
                    selectedValue = owner.selectedGenre,
                ) { genre ->
                    owner.selectGenre(genre)
                }
            }
        }
    }
}
