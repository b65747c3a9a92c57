package app.search

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

/**
 * Favourite status is looked up by the key favourites are stored under, playlistId-streamId.
 */
suspend fun FavouriteCheckCoroutine(
    db: AppDatabase,
    channel: Channel
): Boolean {
    val dao = db.favouriteDao()
    return dao.isFavourite("${channel.playlistId}-${channel.streamId}")
}
