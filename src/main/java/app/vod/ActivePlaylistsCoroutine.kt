/*
 * Loads active playlists through the app database's playlist DAO, suspending the caller.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

suspend fun loadActivePlaylists(activity: SeriesDetailActivity) =
    AppDatabase.getInstance(activity).playlistDao().getActivePlaylists()
