/*
 * Asks the favourites table whether the snapshot's stream is a favourite, keyed like "3-42" for
 * playlist 3, stream 42.
 */
package app.remote

import tv.mitalin.iptv.data.db.AppDatabase

suspend fun RemoteControlHandler.checkFavourite(status: UiStatusSnapshot): Boolean {
    val streamLabel = "${status.playlistId}-${status.streamId}"
    return AppDatabase.getInstance(appContext).favouriteDao()
        .isFavourite(
            streamLabel
        )
}
