/*
 * Loads the active playlists from the database and passes them through the profile repository's
 * visibility filter, shaped as a suspend function that takes a coroutine scope.
 */
package app.search

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase

class ActivePlaylistsCoroutine(
    private val profileManager: ProfileRepository,
    private val database: AppDatabase,
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val raw = database.playlistDao().getActivePlaylists()
        return profileManager.getVisiblePlaylists(raw)
    }
}
