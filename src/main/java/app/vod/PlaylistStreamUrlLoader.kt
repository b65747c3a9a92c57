/*
 * Builds the movie stream address for one title. It looks up the playlist by id, decrypts its
 * stored password and asks an XtreamClient for the URL, returning null when no playlist has that
 * id.
 */
package app.vod

import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

internal suspend fun VodBrowseActivity.loadPlaylistStreamUrl(
    playlistId: Long,
    stream: VodStream
): String? {
    return db.playlistDao().getById(playlistId)?.let { channelPlaylist ->
        XtreamClient(
            serverUrl = channelPlaylist.serverUrl,
            username = channelPlaylist.username,
            password = SecureStringStore.decrypt(this, channelPlaylist.password)
        ).buildMovieStreamUrl(stream.vodId, stream.containerExtension)
    }
}
