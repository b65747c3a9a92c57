/*
 * Reads the active playlists from the app database for VodDetailActivity; being a suspend
 * function, it must be called from a coroutine.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodDetailActivity

private suspend fun VodDetailActivity.loadActivePlaylists(): List<PlaylistEntity> {
    val database = AppDatabase.getInstance(this)
    return database.playlistDao().getActivePlaylists()
}
