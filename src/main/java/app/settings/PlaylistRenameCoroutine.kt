/*
 * Renames a playlist by saving a copy of its entity with the new label on the IO dispatcher.
 * Afterwards it notifies the activity that settings changed.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistRenameCoroutine(
    private val newName: String,
    private val entity: PlaylistEntity,
    private val activity: SettingsHubActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val updated = entity.copy(label = newName)
        withContext(Dispatchers.IO) {
            activity.database.playlistDao().update(updated)
        }
        activity.onSettingsChanged()
        // The detail page is redrawn only while the activity is still alive, because the write can
        // finish after the activity has closed. Focus returns to that playlist's name row.
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.showPlaylistDetail(updated, "detail:${entity.id}:name")
        }
    }
}
