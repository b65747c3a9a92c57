/*
 * Loads the playlists for the TV home screen: active playlists from the database, narrowed to
 * those the profile repository reports visible, then ordered by the playlist settings store's
 * sort.
 */
package app.settings

import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class HomePlaylistLoader(private val activity: TvHomeActivity) : suspend () -> Any? {
    override suspend operator fun invoke(): List<PlaylistEntity> {
        val db = AppDatabase.getInstance(activity)
        val settings = PlaylistSettingsStore(activity)
        val repo = ProfileRepository(activity)
        return settings.sortPlaylists(repo.getVisiblePlaylists(db.playlistDao().getActivePlaylists()))
    }
}
