/*
 * Reads one playlist row by id from the activity's database.
 */
package app.vod

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

suspend fun VodBrowseActivity.loadPlaylist(playlistId: Long): PlaylistEntity? {
    return db.playlistDao().getById(playlistId)
}
