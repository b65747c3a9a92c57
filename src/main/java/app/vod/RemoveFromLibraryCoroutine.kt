/*
 * Removes a movie, series or resume item from the user's lists, notifies account sync, then
 * reloads the library on the main thread. Movies and shows are also deleted from My List under
 * their short id.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

suspend fun removeFromLibrary(activity: VodLibraryActivity, item: ContentItem) {
    val db = AppDatabase.getInstance(activity)
    // For example, playlist 3 and movie 10 give "vod_movie_3_10". Any other item type must be a
    // ResumeItem, or the cast throws.
    val contentId = when (item) {
        is MovieItem -> "vod_movie_${item.playlistId}_${item.vod.vodId}"
        is ShowItem -> "vod_series_${item.playlistId}_${item.series.seriesId}"
        else -> (item as ResumeItem).entity.contentId
    }
    // Short id form without the playlist id
    val shortId = when (item) {
        is MovieItem -> "vod_${item.vod.vodId}"
        is ShowItem -> "series_${item.series.seriesId}"
        else -> null
    }
    db.myListDao().deleteByContentId(contentId)
    if (shortId != null) {
        db.myListDao().deleteByContentId(shortId)
    }
    db.addonLibraryDao().deleteByContentId(contentId)
    AccountSyncManager.onLibraryChanged(activity)
    withContext(Dispatchers.Main) { activity.loadLibrary() }
}
