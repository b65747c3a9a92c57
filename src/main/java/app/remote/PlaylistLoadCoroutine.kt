/*
 * Suspends while the app database's playlist DAO fetches the playlist named by the channel's
 * playlistId.
 */
package app.remote

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

suspend fun loadPlaylist(context: Context, channel: Channel) =
    AppDatabase.getInstance(context).playlistDao().getById(channel.playlistId)
