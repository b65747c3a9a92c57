/*
 * Writes each playlist back with sortOrder equal to its list position, one update per playlist, so
 * the list order becomes the stored order.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

final
class PlaylistSortReindexer(private val playlists: ArrayList<PlaylistEntity>, private val activity: SettingsHubActivity) {

    suspend operator fun invoke() {
        playlists.forEachIndexed { index, playlist ->
            activity.getDatabase().playlistDao().update(playlist.copy(sortOrder = index))
        }
    }
}
