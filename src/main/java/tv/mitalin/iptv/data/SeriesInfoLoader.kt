/*
 * Fetches series details through MetaLookup.fetchSeriesDetail while holding the repository's
 * executor lock, so loads sharing one ItemCacheRepository run one at a time.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.sync.withLock
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem
import app.vod.MetaLookup

class SeriesInfoLoader(
    private val store: ItemCacheRepository,
    private val apiSource: XtreamClient,
    private val requestKey: Long,
    private val item: SeriesItem
) {
    suspend fun load(): SeriesInfo {
        val repo = store
        val api = apiSource
        val pendingKey = requestKey
        val pendingItem = item
        repo.executor.withLock {
            // Returning inside withLock exits load and releases the lock. The item is passed
            // whole, as well as its id, name and poster.
            return MetaLookup.fetchSeriesDetail(
                ItemCacheRepository.getDatabase(repo),
                api,
                pendingKey,
                pendingItem.seriesId,
                pendingItem.name,
                pendingItem.posterUrl,
                pendingItem
            )
        }
    }
}
