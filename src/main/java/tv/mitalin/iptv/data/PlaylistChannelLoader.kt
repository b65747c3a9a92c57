/*
 * Returns one playlist's channels as a snapshot grouped by category, reading the channel DAO only
 * when neither a cached nor an in-flight result is available. A per-playlist mutex held by the
 * cache serializes loads, and each snapshot built here is stored back into the cache.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * Loads the channels of one playlist into a [Snapshot], reusing a cached or in-flight result.
 */
class PlaylistChannelLoader(
    private val channelCache: ChannelCache,
    private val playlistEntity: PlaylistEntity,
) : suspend (CoroutineScope) -> Snapshot? {

    override suspend fun invoke(scope: CoroutineScope): Snapshot? {
        // One lock per playlist, so the same playlist is not loaded twice at once
        val mutex = channelCache.playlistLocks.locks.computeIfAbsent(playlistEntity.id) { Mutex() }
        return mutex.withLock {
            val cachedEntry = channelCache.getCachedEntry(playlistEntity.id)
            if (cachedEntry != null) {
                // This return leaves invoke from inside the inline withLock block, which still
                // releases the lock.
                return cachedEntry
            }
            val inFlight = channelCache.inFlight[playlistEntity.id]
            if (inFlight != null) {
                // A failed or null in-flight load is ignored and the DAO is read instead.
                val snapshot = runCatching { inFlight.await() }.getOrNull()
                if (snapshot != null) {
                    return snapshot
                }
            }

            val str = if (playlistEntity.type == 0) {
                "all_xtream_channels"
            } else {
                "all_m3u_channels"
            }
            val cachedChannels = channelCache.channelDao.getCachedChannels(str, playlistEntity.id) ?: emptyList()

            val channels = cachedChannels.map { channel ->
                if (channel.playlistId != playlistEntity.id) {
                    // Rows are re-tagged so every channel in the snapshot carries this playlist's
                    // id.
                    channel.copy(playlistId = playlistEntity.id)
                } else {
                    channel
                }
            }
            if (channels.isEmpty()) {
                // An empty list caches nothing, so the next call reads the DAO again.
                return null
            }

            val channelsByCategory = channels.groupBy { it.categoryId }
            val snapshot = Snapshot(playlistEntity, channels, channelsByCategory)
            channelCache.cacheSnapshot(playlistEntity.id, snapshot)
            snapshot
        }
    }
}
