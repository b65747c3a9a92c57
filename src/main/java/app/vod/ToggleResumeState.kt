/*
 * Flips the movie's watchlist membership for the profile according to activity.inLibrary, writes
 * the change on the IO dispatcher and then sets the flag to match.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

/**
 * Adds the movie to the library or removes it from there, then syncs and refreshes the library button.
 */
internal suspend fun toggleResumeState(
    activity: VodDetailActivity,
    database: AppDatabase,
    profileId: String,
    contentId: String,
    item: VodStream,
    playlist: PlaylistEntity?
) {
    if (activity.inLibrary) {
        withContext(Dispatchers.IO) {
            database.watchlistDao().removeFromWatchlist(profileId, contentId)
        }
        activity.inLibrary = false
    } else {
        withContext(Dispatchers.IO) {
            database.watchlistDao().addToWatchlist(profileId, item, playlist)
        }
        activity.inLibrary = true
    }
    // Sync and the button refresh run after either branch, once the database write has finished.
    AccountSyncManager.syncWatchlist(activity)
    activity.updateLibraryButton()
}
