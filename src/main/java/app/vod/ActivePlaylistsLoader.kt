/*
 * Returns the active playlists from the database that ProfileRepository.getVisiblePlaylists keeps
 * and whose id passes isVodAllowedActive.
 */
package app.vod

import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

class ActivePlaylistsLoader(
    private val activity: SeriesBrowseActivity,
) {
    suspend fun load(): List<PlaylistEntity> {
        val profileRepository = ProfileRepository(activity)
        val allSeries = AppDatabase.getInstance(activity).playlistDao().getActivePlaylists()
        // The filter runs after getVisiblePlaylists, so isVodAllowedActive is asked only about
        // playlists that step kept.
        return profileRepository.getVisiblePlaylists(allSeries).filter { profileRepository.isVodAllowedActive(it.id) }
    }
}
