/*
 * Resolves a playlist by id, preferring an active one and otherwise reading it directly by id; the
 * result is null when both lookups miss.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

internal suspend fun SeriesDetailActivity.findActivePlaylist(playlistId: Long): PlaylistEntity? {
    val db = AppDatabase.getInstance(this)
    return (db.playlistDao().getActivePlaylists().firstOrNull { it.id == playlistId }
        ?: db.playlistDao().getById(playlistId))
}
