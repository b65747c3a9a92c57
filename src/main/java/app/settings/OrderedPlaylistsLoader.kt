/*
 * Returns every playlist as the DAO's getAllOrdered query orders it, without switching threads
 * itself.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class OrderedPlaylistsLoader(private val activity: SettingsHubActivity) {
    suspend operator fun invoke(): List<PlaylistEntity> =
        activity.getDatabase().playlistDao().getAllOrdered()
}
