/*
 * Queues a catalogue refresh for a playlist only when its work list is empty, reading just the
 * first value of the work info flow. Playlists of type 2 are queued with iptv false, and all
 * others with true.
 */
package app.settings

import android.widget.Toast
import kotlinx.coroutines.flow.first
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.startPlaylistRefresh(playlist: PlaylistEntity) {
    val states = PlaylistRefreshWorker.workInfoFlow(applicationContext, playlist.id).first()
    if (states.isEmpty()) {
        PlaylistRefreshWorker.enqueuePlaylistRefresh(
            context = applicationContext,
            playlistId = playlist.id,
            replaceExisting = false,
            iptv = playlist.type != 2,
        )
        Toast.makeText(this, "Catalogue refresh queued", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(this, "Refresh already running or queued", Toast.LENGTH_SHORT).show()
    }
}
