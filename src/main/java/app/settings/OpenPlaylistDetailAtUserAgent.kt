/*
 * Loads a playlist by id on the IO dispatcher and opens its detail screen. If the id is null or no
 * playlist is found, it shows the playlist list instead.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class OpenPlaylistDetailAtUserAgent(
    private val activity: SettingsHubActivity,
    private val playlistId: Long?,
) {
    suspend fun run() {
        val playlist: PlaylistEntity? = withContext(Dispatchers.IO) {
            playlistId?.let { PlaylistByIdLoader(activity, it).load() }
        }
        if (playlist != null) {
            // The tag includes the playlist id and an agent suffix, so this detail instance
            // differs from other detail instances.
            val instanceTag = "detail:$playlistId:agent"
            activity.showPlaylistDetail(playlist, instanceTag)
        } else {
            activity.showPlaylists(null)
        }
    }
}
