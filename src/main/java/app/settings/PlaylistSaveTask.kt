package app.settings

import android.content.Context
import app.sports.hub.SettingsUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

private suspend fun savePlaylist(
    current: PlaylistEntity,
    normalized: String,
    username: String,
    password: String,
    context: Context,
    host: SettingsHubActivity,
    visibleGroups: List<String>,
) {
    val normalizedEntity = current.copy(serverUrl = normalized, username = username, password = password)
    // Only the password is encrypted, so both the stored row and the detail view get the encrypted
    // value.
    val saved = normalizedEntity.copy(password = SecureStringStore.encrypt(context, normalizedEntity.password))
    withContext(Dispatchers.IO) { app.settings.UpdatePlaylistCoroutine(saved) }
    host.playlistSettings.updateSettings(current.id, SettingsUpdater(visibleGroups, 6))
    host.onSettingsChanged()

    PlaylistRefreshWorker.enqueuePlaylistRefreshWithDefaults(context, current.id)
    // An unset preference counts as true, so the EPG sync runs by default.
    if (host.epgSettings.prefs.getBoolean("update_on_playlist_change", true)) {
        EpgSyncWorker.scheduleEpgBulkSync(2, context, false)
    }

    // The host may have finished while this ran, so the detail is shown only if it is still alive.
    if (!host.isFinishing && !host.isDestroyed) {
        host.showPlaylistDetail(saved, androidx.media3.common.h_2.e(current.id, "detail:", ":xtream"))
    }
}
