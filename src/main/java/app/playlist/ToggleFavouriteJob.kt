package app.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.model.Channel

/**
 * Adds a channel to favourites or removes it if already favourite.
 * [onResult] receives true if the channel was added, false if it was removed.
 */
suspend fun toggleFavouriteJob(
    channel: Channel,
    repository: HomeViewModel,
    onResult: (Boolean) -> Unit,
) {
    // For example, playlist 3 and stream 42 give "3-42".
    val uniqueId = "${channel.playlistId}-${channel.streamId}"
    if (repository.database.favouriteDao().isFavourite(uniqueId)) {
        repository.database.favouriteDao().deleteByUniqueId(uniqueId)
        // The in-memory set is updated after the database row is deleted, so it matches storage.
        repository.favouriteIds = repository.favouriteIds - uniqueId
        AccountSyncManager.onLocalDataChanged(repository.context)
        onResult(false)
        return
    }

    // The logo lookup reads playlists and the cache, so it runs on the IO dispatcher.
    val logoUrl = withContext(Dispatchers.IO) { channel.fetchChannelLogoFromCache(repository) }
    val dao = repository.database.favouriteDao()
    val entity = FavouriteEntity(
        uniqueId,
        channel.playlistId,
        channel.streamId,
        channel.name,
        logoUrl,
        channel.categoryId,
        System.currentTimeMillis() / 1000,
        // The guide id the channel resolves to: its own tvg-id, else the one the source gave.
        channel.tvgId?.takeIf { it.isNotBlank() } ?: channel.rawTvgId?.takeIf { it.isNotBlank() },
        channel.tvArchive,
        channel.tvArchiveDuration,
    )
    dao.insert(entity)
    repository.favouriteIds = repository.favouriteIds + uniqueId
    // Sync is notified only after both the row and the in-memory set change.
    AccountSyncManager.onLocalDataChanged(repository.context)
    onResult(true)
}
