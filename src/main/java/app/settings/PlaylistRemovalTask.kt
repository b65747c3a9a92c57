/*
 * Removes a playlist and its related state: cancels its refresh worker, deletes it on the IO
 * dispatcher, drops its stored and cached settings, then makes one remaining playlist primary if
 * none is. Afterwards it tells the hub that settings changed and shows the playlist list.
 */
package app.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class PlaylistRemovalTask(
    private val appContext: Context,
    private val entity: PlaylistEntity,
    private val activity: SettingsHubActivity,
) : suspend () -> Any? {
    override suspend operator fun invoke() {
        PlaylistRefreshWorker.cancel(appContext, entity.id)
        withContext(Dispatchers.IO) { DeletePlaylistCoroutine(appContext, entity, activity).invoke() }
        val playlistId = entity.id
        // Both the saved "playlist_<id>" preference and the in-memory cache entry are cleared, so
        // neither keeps the deleted playlist's settings.
        activity.playlistSettings.prefs.edit().remove("playlist_$playlistId").apply()
        PlaylistSettingsStore.cache.remove(playlistId)
        val remainingPlaylists =
                withContext(Dispatchers.IO) { ActivePlaylistsLoader(activity).invoke() }
        // Make sure one of the remaining playlists stays primary.
        if (remainingPlaylists.isNotEmpty() && remainingPlaylists.none { it.isPrimary }) {
            // Runs only when playlists remain and none is primary, and PlaylistEnableCoroutine
            // receives the whole remaining list.
            withContext(Dispatchers.IO){ PlaylistEnableCoroutine(activity, remainingPlaylists).invoke() }
        }
        activity.onSettingsChanged()
        // A finishing or destroyed activity skips the UI steps, since the data changes above are
        // already done.
        if (activity.isFinishing || activity.isDestroyed) return Unit
        activity.pendingGroupId = null
        activity.showPlaylists("playlist:add")
    }
}
