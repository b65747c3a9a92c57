package app.search

import tv.mitalin.iptv.data.db.AppDatabase

/**
 * Favourite status is looked up by channel name only, not by stream or playlist ID.
 */
suspend fun FavouriteCheckCoroutine(
    db: AppDatabase,
    channelName: String
): Boolean {
    val dao = db.favouriteDao()
    return dao.isFavourite(channelName)
}
