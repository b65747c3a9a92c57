package app.settings

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Save of a playlist's connection parameters (server, user, password and backup hosts): stores
 * the playlist, queues its refresh and shows its detail page again.
 */
class PlaylistSaveTask(
    private val current: PlaylistEntity,
    private val normalized: String,
    private val username: String,
    private val password: String,
    private val context: Context,
    private val host: SettingsHubActivity,
    private val visibleGroups: List<String>,
) : suspend (CoroutineScope) -> Unit {
override suspend fun invoke(scope: CoroutineScope) {
    val normalizedEntity = current.copy(serverUrl = normalized, username = username, password = password)
    // Only the password is encrypted, so both the stored row and the detail view get the encrypted
    // value.
    val saved = normalizedEntity.copy(password = SecureStringStore.encrypt(context, normalizedEntity.password))
    withContext(Dispatchers.IO) { app.settings.UpdatePlaylistCoroutine(host, saved).invoke(this) }
    // A local edit of the backup hosts is marked, so the account's copy does not replace it.
    host.playlistSettings.updateSettings(current.id) { it.copy(backupHosts = visibleGroups, backupHostsDirty = true) }
    host.onSettingsChanged()

    PlaylistRefreshWorker.enqueuePlaylistRefreshWithDefaults(context, current.id)
    // An unset preference counts as true, so the EPG sync runs by default.
    if (host.epgSettings.prefs.getBoolean("update_on_playlist_change", true)) {
        EpgSyncWorker.scheduleEpgBulkSync(2, context, false)
    }

    // The host may have finished while this ran, so the detail is shown only if it is still alive.
    if (!host.isFinishing && !host.isDestroyed) {
        host.showPlaylistDetail(saved, "detail:${current.id}:xtream")
    }
}
}
