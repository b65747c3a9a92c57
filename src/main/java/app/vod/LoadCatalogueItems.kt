/*
 * Picks the series or the movie listing of one category for the playlist held by the activity,
 * turns a null result into an empty list and wraps each entry for display.
 */
package app.vod

import app.addon.ui.SeeAllCategory
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Loads the series or the movies of one category for the browse screen.
 */
internal suspend fun loadCatalogueItems(
    seeAllCategory: SeeAllCategory,
    activity: VodBrowseActivity
): List<Any> {
    // Only isSeriesCategory decides which of the two lookups runs.
    return if (seeAllCategory.isSeriesCategory) {
        activity.catalogueManager.getSeriesByCategory(seeAllCategory.categoryId, activity.playlistId)
            .orEmpty()
            .map { ShowItem(it, activity.playlistId) }
    } else {
        activity.catalogueManager.getVodByCategory(seeAllCategory.categoryId, activity.playlistId)
            .orEmpty()
            .map { MovieItem(it, activity.playlistId) }
    }
}
