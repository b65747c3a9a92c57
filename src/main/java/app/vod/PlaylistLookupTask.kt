/*
 * Finds a playlist by id, preferring a match among the active playlists and falling back to a
 * direct lookup by id; returns null when neither finds one.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodDetailActivity

class PlaylistLookupTask(
    private val activity: VodDetailActivity,
    private val playlistId: Long
) {
    suspend fun run(): PlaylistEntity? {
        val db = AppDatabase.getInstance(activity)
        var playlist = db.playlistDao().getActivePlaylists().find { selected -> selected.id == playlistId }
        if (playlist == null) playlist = db.playlistDao().getById(playlistId)
        return playlist
    }
}
