/*
 * Looks up one playlist row by id through the activity's DAO, suspending until the query returns;
 * null means no row matched.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistDao
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistByIdLoader(private val activity: SettingsHubActivity, private val playlistId: Long) {
    suspend fun load(): PlaylistEntity? {
        val dao: PlaylistDao = activity.getDatabase().playlistDao()
        return dao.getById(playlistId)
    }
}
