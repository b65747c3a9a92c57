/*
 * Builds the series items for one browse category, picking one of three sources by category id:
 * the user's list from the database, cached catalogue series of the category's playlist, or recent
 * series resume entries that pass an access check.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.StreamAccessChecker
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

internal suspend fun loadCategorySeries(category: Category, activity: SeriesBrowseActivity): List<ContentItem> {
    // continueId is tested first, so if continueId and myListId were equal the resume branch would
    // be taken.
    return if (category.categoryId != activity.continueId && category.categoryId == activity.myListId) {
        val db = AppDatabase.getInstance(activity)
        SeriesBrowseActivity.loadMyListSeries(activity, db)
    } else if (category.categoryId != activity.continueId) {
        // A missing playlist id falls back to 0.
        val playlistId = category.playlistId ?: 0L
        val originalCategoryId = category.originalCategoryId
        val localCache = CatalogueCache(activity)
        val seriesItemsList = 
                localCache.loadSeries(playlistId).orEmpty().filter { item ->
                if (originalCategoryId.length > 0) {
                    val seriesCategoryId = item.categoryId
                    seriesCategoryId == originalCategoryId
                } else true
            }
        seriesItemsList.map { item -> ShowItem(item, 0L) }
    } else {
        val db = AppDatabase.getInstance(activity)
        val resumes = db.resumeDao().getRecentByPrefix("series_")
        resumes.filter { resume ->
            val store = PlaybackOriginStore(activity)
            val streamUrl = resume.streamUrl
            val contentId = resume.contentId
            // Each resume entry is checked on the IO dispatcher, one after another, with a fresh
            // origin store, before it becomes a ResumeItem.
            withContext(Dispatchers.IO) { StreamAccessChecker(store, streamUrl).isAllowed(contentId) }
        }.map { entity ->
            ResumeItem(entity)
        }
    }
}
