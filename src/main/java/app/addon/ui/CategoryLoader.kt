/*
 * Loads more rows for one catalogue category on the IO dispatcher, filters and decorates them for
 * display, and merges them into the browse activity's state. The loader reads and writes the
 * activity's shared collections. It adds the category to loadedKeys when nothing new arrives and
 * stores the merged list in itemsByKey. It always removes the key from inFlightKeys when it ends,
 * including early returns and exceptions. The visible grid is refreshed only while this category
 * is the open one.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonUrlRules
import tv.mitalin.iptv.addon.CustomPosterResolver
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class CategoryLoader(
    private val activity: AddonsBrowseActivity,
    private val categoryKey: String,
    private val items: List<CatalogItem>,
    private val entry: AddonRepository.CatalogueEntry?,
    private val sourceIndex: Int,
    private val filters: List<Any>?
) {
    /**
     * After the IO step, execution resumes on the caller's dispatcher. The caller must therefore
     * be one allowed to touch views, because the grid adapter and header text are updated here.
     */
    suspend fun load() {
        try {
            val loaded = withContext(Dispatchers.IO) { CatalogRowsLoader(entry, activity, sourceIndex, filters).loadRows() }
            // An empty page marks the category as loaded, which ends further loading for it.
            if (loaded.isEmpty()) {
                activity.loadedKeys.add(categoryKey)
                return
            }
            // Enrichment is best effort: on failure or timeout the loaded list is used as is
            val enriched = runCatching { withTimeoutOrNull(2000L) { activity.fetchMissingPosters(loaded, 20) } }.getOrNull() ?: loaded
            val parental = ParentalControl(activity)
            val newItems = ArrayList<CatalogItem>()
            for (preview in enriched) {
                // An item is kept only if the content policy allows its kind and the parental
                // settings allow its classification. The kind is "series" for series and "vod" for
                // every other type. Otherwise the item is null and is dropped.
                val item = if (parental.contentPolicy().permits(if (preview.type == "series") "series" else "vod") &&
                    parental.allowsClassification(preview.classification)
                ) {
                    if (activity.layout.hideUnreleasedContent && AddonsBrowseActivity.isUnreleased(preview)) {
                        null
                    } else {
                        // This key is used for the watched and extra lookups. For example, type
                        // "movie" with id "tt1" gives "addon_movie_tt1".
                        val key = "addon_${preview.type}_${preview.id}"
                        val currentPoster = preview.poster
                        // A custom poster pattern replaces the poster unless it already rotates
                        val poster = if (!activity.layout.customPosterUrlPattern.isBlank() &&
                            (currentPoster == null || !AddonUrlRules.isRotatingPosterUrl(currentPoster))
                        ) {
                            // Only ids that start with "tt" are passed to the resolver as an id.
                            // If the resolver returns null, the original poster is kept.
                            CustomPosterResolver.resolve(
                                activity.layout.customPosterUrlPattern,
                                if (preview.id.startsWith("tt")) preview.id else null,
                                preview.type,
                                preview.name
                            ) ?: preview.poster
                        } else {
                            preview.poster
                        }
                        CatalogItem(preview.copy(poster = poster), activity.watchedIds.contains(key), activity.extraMap[key])
                    }
                } else {
                    null
                }
                if (item != null) newItems.add(item)
            }
            // Duplicates are detected by type and id, without the "addon_" prefix. A new item
            // whose type and id already appear in the current list is dropped.
            val existingKeys = items.map { "${it.preview.type}_${it.preview.id}" }.toSet()
            val added = newItems.filter { "${it.preview.type}_${it.preview.id}" !in existingKeys }
            if (added.isEmpty()) {
                activity.loadedKeys.add(categoryKey)
                return
            }
            // The existing items keep their order, and the newly added items follow them.
            val merged = items + added
            activity.itemsByKey[categoryKey] = merged
            if (activity.categoryOpen && activity.categoryRowKey == categoryKey && !activity.isFinishing && !activity.isDestroyed) {
                activity.categoryGridAdapter.setItems(merged)
                activity.textCategoryGridHeader.text = activity.categoryTitle
            }
        } finally {
            // This runs on every exit path, so the category can be requested again later.
            activity.inFlightKeys.remove(categoryKey)
        }
    }
}
