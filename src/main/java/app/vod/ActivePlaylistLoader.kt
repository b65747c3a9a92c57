package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodDetailActivity

/** Returns the first active playlist whose type is 0, or null if there is none. */
suspend fun VodDetailActivity.loadActivePlaylist(): PlaylistEntity? {
    val playlistDao = AppDatabase.getInstance(this).playlistDao()
    // Order follows the DAO's result, and null is returned when no active playlist has type 0.
    return playlistDao.getActivePlaylists().firstOrNull { it.type == 0 }
}
