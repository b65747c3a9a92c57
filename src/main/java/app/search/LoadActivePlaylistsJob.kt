/*
 * Loads the active playlists from the database's playlist DAO and returns whatever the profile
 * repository's getVisiblePlaylists yields for them.
 */
package app.search

import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase

class LoadActivePlaylistsJob(
    private val playlistRepository: ProfileRepository,
    private val database: AppDatabase,
) {
    suspend fun run(): List<*> {
        val allPlaylists = database.playlistDao().getActivePlaylists()
        return playlistRepository.getVisiblePlaylists(allPlaylists)
    }
}
