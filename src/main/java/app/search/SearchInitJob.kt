/*
 * Loads the active playlists on the IO dispatcher, then stores them on the activity back on the
 * caller's context. It refreshes the playlist filter only when it is needed.
 */
package app.search

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchInitJob(
    private val activity: SearchActivity,
) {
    suspend fun run() {
        val db = AppDatabase.getInstance(activity)
        val playlistRepo = ProfileRepository(activity)
        // Playlists are loaded off the main thread
        val allPlaylists = withContext(Dispatchers.IO) {
            LoadActivePlaylistsJob(playlistRepo, db).run()
        }
        activity.activePlaylists = allPlaylists
        // The filter is refreshed only when there are at least two playlists and no chips have
        // been built yet; a missing chip row counts as empty.
        if (activity.activePlaylists.size > 1 && (activity.playlistChipRow?.childCount ?: 0) == 0) {
            SearchActivity.updatePlaylistFilterVisibility(activity)
        }
    }
}
