/*
 * Fetches, from the app database, the playlist row whose id is the playlist field of a resume
 * reference.
 */
package app.vod

import tv.mitalin.iptv.data.ResumeReference
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.StalkerVideoActivity

internal suspend fun loadPlaylist(activity: StalkerVideoActivity, request: ResumeReference): PlaylistEntity? {
    val db = AppDatabase.getInstance(activity)
    return db.playlistDao().getById(request.playlist)
}
