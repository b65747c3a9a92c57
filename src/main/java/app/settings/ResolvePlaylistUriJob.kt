/*
 * Points a playlist of type 2 at a content URI by taking persistent read permission and saving the
 * URI string as its server URL. It returns the updated entity, or null if the playlist is missing,
 * has another type, or the grant fails.
 */
package app.settings

import android.content.Intent
import android.net.Uri
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class ResolvePlaylistUriJob(
    private val activity: SettingsHubActivity,
    private val playlistId: Long,
    private val uri: Uri
) {
    suspend fun run(): PlaylistEntity? {
        val dao = activity.getDatabase().playlistDao()
        val current = dao.getById(playlistId) ?: return null
        if (current.type != 2) return null

        try {
            // A SecurityException here leaves the stored playlist unchanged.
            activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {
            return null
        }

        val updated = current.copy(serverUrl = uri.toString())
        dao.update(updated)
        return updated
    }

}
