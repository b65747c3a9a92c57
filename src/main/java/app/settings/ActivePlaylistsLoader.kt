/*
 * Suspendable loader that returns the active playlists from the settings hub's database through
 * its playlist DAO.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistDao
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class ActivePlaylistsLoader(private val activity: SettingsHubActivity) : suspend () -> Any? {
    override suspend operator fun invoke() =
            activity.database.playlistDao().getActivePlaylists()
}
