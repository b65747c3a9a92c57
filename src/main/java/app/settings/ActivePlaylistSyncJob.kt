package app.settings

import android.content.Context
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase

/**
 * Builds the playlist list shown for the current profile.
 */
class ActivePlaylistSyncJob(private val context: Context) {

    /**
     * Loads the active playlists and passes them through the profile
     * repository and the playlist settings store.
     */
    suspend fun run(): List<*> {
        val database = AppDatabase.getInstance(context)
        val hidden = PlaylistSettingsStore(context)
        val profileRepository = ProfileRepository(context)
        val playlists = database.playlistDao().getActivePlaylists()
        // Profile filtering runs before sorting, so sortPlaylists only sees the playlists that
        // filterPlaylists keeps.
        return hidden.sortPlaylists(profileRepository.filterPlaylists(playlists))
    }
}
