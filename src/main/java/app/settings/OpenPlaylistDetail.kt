/*
 * Loads one playlist by id on the IO dispatcher, then shows its detail page in the settings hub,
 * or the playlist list when no entity comes back.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class OpenPlaylistDetail(
    private val activity: SettingsHubActivity,
    private val playlistId: Long?,
) {
    suspend fun openDetail() {
        val entity: PlaylistEntity? = withContext(Dispatchers.IO) {
            PlaylistByIdLoadCoroutine(activity, playlistId).run() as PlaylistEntity?
        }
        if (entity != null) {
            // The second argument is a key built from the id, e.g. id 5 gives "detail:5:xtream".
            activity.showPlaylistDetail(
                entity,
                "detail:$playlistId:xtream",
            )
        } else {
            activity.showPlaylists(null)
        }
    }
}
