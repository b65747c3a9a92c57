/*
 * Returns the first active playlist whose type is 0, or null when no active playlist has that
 * type.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

internal suspend fun SeriesDetailActivity.findDefaultPlaylist(): PlaylistEntity? {
    return AppDatabase.getInstance(this).playlistDao().getActivePlaylists()
        .firstOrNull { it.type == 0 }
}
