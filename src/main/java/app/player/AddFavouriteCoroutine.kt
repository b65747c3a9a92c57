/*
 * Stores a favourite from the given name and poster plus the player's playlist, stream and current
 * channel.
 */
package app.player

import tv.mitalin.iptv.data.db.FavouriteDao
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.ui.player.PlayerActivity

suspend fun addFavourite(
    dao: FavouriteDao,
    uniqueId: String,
    activity: PlayerActivity,
    name: String,
    url: String,
    posterUrl: String,
    contentType: Int,
) {
    // A blank poster is stored as a null logo. With no current channel, categoryId is empty and
    // tvgId is null. The time is stored in whole seconds.
    dao.insert(
        FavouriteEntity(
            uniqueId = uniqueId,
            playlistId = activity.playlistId,
            streamId = activity.streamId,
            name = name,
            logoUrl = posterUrl.ifBlank { null },
            categoryId = activity.currentChannel?.categoryId.orEmpty(),
            addedAtUnix = System.currentTimeMillis() / 1000,
            tvgId = activity.currentChannel?.tvgId,
        ),
    )
}
