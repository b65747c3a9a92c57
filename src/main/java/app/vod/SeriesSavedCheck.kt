/*
 * Reports whether a series is saved: true if my-list holds contentId or "series_" plus the series
 * id, otherwise whether the addon library holds contentId. Checks stop at the first match, and the
 * caller must be a coroutine.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

internal class SeriesSavedCheck(
    private val activity: SeriesDetailActivity,
    private val contentId: String,
    private val item: SeriesItem,
) {
    suspend fun isSaved(): Boolean {
        val database = AppDatabase.getInstance(activity)
        if (database.myListDao().contains(contentId)) return true
        val seriesKey = "series_${item.seriesId}"
        if (database.myListDao().contains(seriesKey)) return true
        return database.addonLibraryDao().contains(contentId)
    }
}
