package tv.mitalin.iptv.util

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * Wraps the upstream [DefaultDataSource.Factory] in a [CacheDataSource] backed by
 * the shared VOD cache. If the cache could not be created, the upstream factory is
 * used directly.
 *
 * [CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR] makes cache errors fall back to the
 * upstream source.
 */
internal class CachedDataSourceFactory(
    private val appContext: Context,
    private val upstreamFactory: DefaultDataSource.Factory,
) : DataSource.Factory {

    override fun createDataSource(): DataSource {
        // One cache is shared by every factory through VodCacheStore and created under its lock. A
        // failed creation sets disabled, so later calls go upstream without retrying.
        val cache = synchronized(VodCacheStore.lock) {
            if (VodCacheStore.disabled) return@synchronized null
            VodCacheStore.cache ?: run {
                val dir = File(appContext.applicationContext.cacheDir, "vod_cache")
                // An unreadable or zero free space gets the 64 MiB minimum. For example, 500 MiB
                // free gives 100 MiB, and 10 GiB free gives 2 GiB, clamped to 1 GiB.
                val usable = runCatching { dir.usableSpace }.getOrDefault(0L)
                // A fifth of the free space, clamped to 64 MiB..1 GiB.
                val maxBytes = if (usable <= 0L) {
                    67_108_864L
                } else {
                    (usable / 5L).coerceIn(67_108_864L, 1_073_741_824L)
                }
                val created = try {
                    dir.mkdirs()
                    SimpleCache(
                        dir,
                        LeastRecentlyUsedCacheEvictor(maxBytes),
                        StandaloneDatabaseProvider(appContext.applicationContext)
                    )
                } catch (e: Exception) {
                    null
                }
                if (created == null) {
                    VodCacheStore.disabled = true
                } else {
                    VodCacheStore.cache = created
                }
                created
            }
        } ?: return upstreamFactory.createDataSource()
        // Each call builds a new CacheDataSource over the same cache, and writes go back into that
        // cache.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setCacheWriteDataSinkFactory(CacheDataSink.Factory().setCache(cache))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
            .createDataSource()
    }
}

/** The one VOD cache the factories share, created on first use; [disabled] after a failed creation. */
internal object VodCacheStore {
    val lock = Any()
    @Volatile var disabled = false
    @Volatile var cache: SimpleCache? = null
}
