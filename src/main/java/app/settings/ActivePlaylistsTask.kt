/*
 * Reads the active playlists from the settings activity's database through its playlist DAO and
 * returns them.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistDao
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class ActivePlaylistsTask(
    private val activity: SettingsHubActivity,
) {
    suspend fun run(): List<Playlist> {
        val dao: PlaylistDao = activity.db.playlistDao()
        return dao.getActivePlaylists()
    }
}
