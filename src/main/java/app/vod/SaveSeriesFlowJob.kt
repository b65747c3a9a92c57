/*
 * Toggles a series in the library from its detail screen, using the activity's inLibrary flag to
 * choose the branch. Database work runs on the IO dispatcher. Removal goes through
 * RemoveSeriesEntries, while adding upserts a list row and a library row, remembers any stored
 * credentials and reports the added item. The flag is flipped only after that work returns. Then
 * the sync manager is told the library changed, and the activity's library button is refreshed.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class SaveSeriesFlowJob(
    private val activity: SeriesDetailActivity,
    private val database: AppDatabase,
    private val profileId: String,
    private val contentKey: String,
    private val item: SeriesItem,
    private val playlist: PlaylistEntity
) {
    suspend fun run() {
        if (activity.inLibrary) {
            withContext(Dispatchers.IO) {
                RemoveSeriesEntries(database, profileId, contentKey, activity).run()
            }
            // If the removal throws, this line is skipped and the flag stays true.
            activity.inLibrary = false
        } else {
            withContext(Dispatchers.IO) {
                val now = System.currentTimeMillis()
                // A blank poster URL falls back to the one passed in the intent
                val poster = item.posterUrl?.takeUnless { it.isBlank() }
                    ?: activity.intent.getStringExtra("extra_poster")
                // Both rows store addedAt in seconds from the same clock read (12_345 ms gives
                // 12 s).
                database.myListDao().upsert(
                    MyListEntity(
                        contentId = profileId,
                        title = item.name,
                        kind = "vod_series",
                        itemId = item.seriesId,
                        playlistId = playlist.id,
                        posterUrl = poster,
                        addedAtUnix = now / 1000
                    )
                )
                database.addonLibraryDao().upsert(
                    AddonLibraryEntity(
                        contentId = profileId,
                        type = "vod_series",
                        id = "${playlist.id}:${item.seriesId}",
                        name = item.name,
                        poster = poster,
                        background = item.backdropUrl,
                        logo = null,
                        description = item.plot,
                        year = item.year?.toString(),
                        imdbRating = item.rating,
                        genres = item.genre,
                        cast = item.cast,
                        director = item.director,
                        runtime = null,
                        addedAtUnix = now / 1000
                    )
                )
                // Only runs when the activity holds credentials; the module falls back to "series"
                // without a catalog cache.
                activity.stalkerCredentials?.let { credentials ->
                    ChannelHelper.rememberSource(
                        context = activity,
                        profileId = playlist.id,
                        isVod = true,
                        credentials = credentials,
                        module = activity.catalogCache?.module ?: "series"
                    )
                }
                // Only the adding branch reports an added item.
                AccountSyncManager.onItemAdded(activity, profileId)
            }
            activity.inLibrary = true
        }
        // Reached by both branches after the flag has been updated.
        AccountSyncManager.onLibraryChanged(activity)
        activity.updateLibraryButton()
    }
}
