/*
 * Loads series categories for the browse screen, may open StalkerVideoActivity once, hands the
 * list to the category adapter, then selects the first non-header category and loads its posters.
 */
package app.vod

import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.StalkerVideoActivity

class SeriesCategoriesLoader(
    private val activity: SeriesBrowseActivity,
) {
    suspend fun load() {
        val categories = SeriesBrowseActivity.loadCategories(activity)
        // Without header categories and with a single id, open StalkerVideoActivity for it directly, once.
        if (!activity.autoOpened && categories.none { it.isHeader } && activity.playlistIds.size == 1) {
            activity.autoOpened = true
            activity.startActivity(StalkerVideoActivity.createIntent(activity, activity.playlistIds.first(), true))
        }
        activity.categoryAdapter.submitCategories(categories)
        // When every entry is a header, or the list is empty, no category is selected and no
        // posters are loaded.
        categories.firstOrNull { !it.isHeader }?.let { category ->
            activity.selectedCategory = category
            activity.loadPosters(category, refreshCategory = true, preserveItems = false)
        }
    }
}
