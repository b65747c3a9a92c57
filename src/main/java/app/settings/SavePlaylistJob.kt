/*
 * Saves edited server credentials for a playlist. It builds an updated entity whose password has
 * gone through SecureStringStore.encrypt and writes it with PlaylistUpdateCoroutine2 on the IO
 * dispatcher. It then stores the chosen sources in the per-playlist settings and queues a playlist
 * refresh. The steps run in that order, so the workers are queued only after the database write
 * returns.
 */
package app.settings

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SavePlaylistJob(
    playlist: PlaylistEntity,
    serverUrl: String,
    username: String,
    password: String,
    context: Context,
    activity: SettingsHubActivity,
    sources: List<PlaylistSource>
) {
    val updated = playlist.copy(
        serverUrl = serverUrl,
        username = username,
        password = password
    ).let { copy ->
        // encrypt the password before updating DB
        val encryptedPassword = SecureStringStore.encrypt(context, copy.password)
        copy.copy(password = encryptedPassword)
    }

    withContext(Dispatchers.IO) {
        PlaylistUpdateCoroutine2(activity, updated)
    }

    activity.playlistSettings.updateSettings(playlist.id) { settings ->
        settings.copy(sources = sources)
    }

    activity.onSettingsChanged()

    PlaylistRefreshWorker.enqueueRefresh(context, playlist.id)

    // A missing preference counts as true, so an EPG sync on playlist change is on by default.
    if (activity.epgSettings.prefs.getBoolean("update_on_playlist_change", true)) {
        EpgSyncWorker.enqueueSync(context)
    }

    // The save may finish after the activity has closed, so the detail page is only shown while it
    // is still alive.
    if (!activity.isFinishing && !activity.isDestroyed) {
        activity.showPlaylistDetail(
            updated,
            "detail:${playlist.id}:xtream"
        )
    }
}
