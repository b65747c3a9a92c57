package tv.mitalin.iptv.data

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class ChannelCache @JvmOverloads constructor(context: Context) {
    /**
     * Only the application context is kept, so the singleton does not hold an Activity.
     */
    internal val appContext: Context = context.applicationContext

    // Channel/category store, created on first use.
    private val dbLazy: Lazy<CatalogueCache> =
        lazy { CatalogueCache(appContext) }
    private val db: CatalogueCache
        get() = dbLazy.value

    // Scope for background loads and cache writes.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val generation = AtomicLong()
    private val lock = Any()
    // LRU, bounded by a count alongside the byte budget below; the count
    // ceiling scales with the heap size.
    private val maxEntries = when {
        // Heap ≤192 MiB holds 3 playlists, ≤256 MiB 4, larger heaps 12.
        Runtime.getRuntime().maxMemory() <= 192L * 1024 * 1024 -> 3
        Runtime.getRuntime().maxMemory() <= 256L * 1024 * 1024 -> 4
        else -> 12
    }
    // Guard ALL accesses with `lock`.
    private val lruCache = LinkedHashMap<Long, ChannelSnapshot>(8, 0.75f, true)
    /**
     * A sixth of the heap, clamped to 16–64 MiB.
     */
    private val maxBytes = (Runtime.getRuntime().maxMemory() / 6).coerceIn(
        MIN_CACHE_BYTES,
        MAX_CACHE_BYTES,
    )
    // Per-playlist mutexes that prevent a double fetch.
    private val gate = MutexMap()
    // In-flight loads keyed by playlist id, so concurrent callers share one load.
    private val inFlight = ConcurrentHashMap<Long, Deferred<ChannelSnapshot?>>()

    suspend fun getChannels(playlist: PlaylistEntity): List<Channel> =
        loadDeduplicated(playlist)?.channels ?: emptyList()

    /**
     * Same as [getChannels] but latches onto a running load for the same
     * playlist, or loads directly without taking the per-playlist mutex.
     */
    suspend fun getChannelsOrFetch(playlist: PlaylistEntity): List<Channel> =
        loadEntryLocked(playlist)?.channels ?: emptyList()

    suspend fun getCategories(
        playlist: PlaylistEntity,
        forceRefresh: Boolean
    ): Map<String, List<Channel>> {
        // With `forceRefresh` a warm snapshot is still returned. It only bypasses the per-playlist
        // mutex.
        val snap = if (forceRefresh) loadEntryLocked(playlist) else loadDeduplicated(playlist)
        return snap?.categories ?: emptyMap()
    }

    /**
     * Targeted lookup for callers that only need a few channels.
     * Returns from an already-warm cache when possible; in Memory Saver mode
     * only the requested rows are read from disk instead of loading and
     * retaining the entire playlist.
     */
    suspend fun getChannelsByIds(
        playlist: PlaylistEntity,
        ids: Collection<Int>,
        cacheOnly: Boolean = false
    ): Map<Int, Channel> {
        if (ids.isEmpty()) return emptyMap()
        getCachedEntry(playlist.id)?.let { snapshot ->
            return ids.mapNotNull { id -> snapshot.byStreamId[id]?.let { id to it } }.toMap()
        }
        // On a miss, `cacheOnly` returns empty rather than loading.
        if (cacheOnly) return emptyMap()
        val isMemorySaver = appContext.getSharedPreferences("memory_saver", Context.MODE_PRIVATE)
            .getBoolean("memory_saver_enabled", false)
        if (!isMemorySaver) {
            val snapshot = loadEntryLocked(playlist) ?: return emptyMap()
            return ids.mapNotNull { id -> snapshot.byStreamId[id]?.let { id to it } }.toMap()
        }

        // A passed-in Set is reused as is. Other collections are copied once for O(1) lookups.
        @Suppress("UNCHECKED_CAST")
        val wanted = (ids as? Set<Int>) ?: ids.toSet()
        val result = HashMap<Int, Channel>(wanted.size)
        // Memory Saver scans the stored list but keeps only the requested rows. Nothing stored on
        // disk gives an empty map, with no download.
        val found = withContext(Dispatchers.IO) {
            val cacheKey = if (playlist.type == 0) "all_xtream_channels" else "all_m3u_channels"
            val stored = db.getChannels(cacheKey, playlist.id) ?: return@withContext false
            stored.forEach { channel -> if (channel.streamId in wanted) result[channel.streamId] = channel }
            true
        }
        return if (found) result else emptyMap()
    }

    /**
     * Resolve a channel by stream id: from the warm cache, from disk in
     * Memory Saver mode, or by loading the playlist.
     */
    suspend fun getChannel(
        playlist: PlaylistEntity,
        streamId: Int,
        forceRefresh: Boolean = false
    ): Channel? {
        getCachedEntry(playlist.id)?.let { return it.byStreamId[streamId] }
        val isMemorySaver = appContext.getSharedPreferences("memory_saver", Context.MODE_PRIVATE)
            .getBoolean("memory_saver_enabled", false)
        // The disk-only lookup needs a persisted list; otherwise the whole playlist is loaded and
        // kept.
        if (isMemorySaver && db.hasChannelCache(playlist.type, playlist.id)) {
            return getChannelsByIds(playlist, listOf(streamId), false)[streamId]
        }
        val snapshot = if (forceRefresh) loadEntryLocked(playlist) else loadDeduplicated(playlist)
        return snapshot?.byStreamId?.get(streamId)
    }

    /**
     * Non-suspending hit on the cache, returning the category map if the
     * playlist has already been loaded, or null on a miss.
     */
    fun getCachedChannelMap(playlistId: Long): Map<String, List<Channel>>? =
        getCachedEntry(playlistId)?.categories

    /** The playlist's loaded channels when they are in memory, else null (nothing is loaded). */
    internal fun getIfValid(playlistId: Long): ChannelSnapshot? = getCachedEntry(playlistId)

    /** Invalidation after persisted categories/channels changed. */
    fun invalidate() {
        // Bumped first, so loads already running see the change and do not cache their result.
        generation.incrementAndGet()
        // Cancel loads that started before the persisted data changed.
        synchronized(inFlight) {
            inFlight.values.forEach { it.cancel() }
            inFlight.clear()
        }
        synchronized(lock) { lruCache.clear() }
    }

    fun removePlaylist(playlistId: Long) {
        // The running load is not cancelled. The generation bump only keeps its result out of the
        // cache.
        generation.incrementAndGet()
        synchronized(lock) { lruCache.remove(playlistId) }
        inFlight.remove(playlistId)
    }

    /**
     * Channels of a single category. Served from the warm cache, a persisted
     * category slice, the on-disk channel list (Memory Saver) or a full load.
     */
    suspend fun getCategoryChannels(playlist: PlaylistEntity, categoryId: String): List<Channel>? {
        getCachedEntry(playlist.id)?.let { snapshot ->
            return snapshot.byCategoryId[categoryId]
        }
        val isMemorySaver = appContext.getSharedPreferences("memory_saver", Context.MODE_PRIVATE)
            .getBoolean("memory_saver_enabled", false)
        val store = db
        // A slice is only valid if it is not older than the full channel list.
        val sliced: List<Channel>? = try {
            val fullKey = if (playlist.type == 0) "all_xtream_channels" else "all_m3u_channels"
            val fullFile = channelCacheFile(store.context, playlist.id, fullKey)
            if (fullFile.exists()) {
                val sliceKey = "cat_slice_$categoryId"
                val sliceFile = channelCacheFile(store.context, playlist.id, sliceKey)
                // A slice counts only if written no earlier than the full list. A rewrite of the
                // full list makes older slices ignored.
                if (sliceFile.exists() && sliceFile.lastModified() >= fullFile.lastModified()) {
                    store.getChannels(sliceKey, playlist.id)
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
        if (sliced != null && sliced.isNotEmpty()) {
            if (!isMemorySaver) {
                // Serves the slice now and warms the full snapshot in the background. Memory Saver
                // skips this so the playlist is not retained.
                scope.launch { loadDeduplicated(playlist) }
            }
            return sliced.map { channel ->
                if (channel.playlistId != playlist.id) channel.copy(playlistId = playlist.id)
                else channel
            }
        }

        val observedGeneration = generation.get()
        if (isMemorySaver && db.hasChannelCache(playlist.type, playlist.id)) {
            // The timestamp is taken before reading. `saveCategorySlice` writes only if it is
            // unchanged, so a slice is never built from an outdated list.
            val stamp = db.getChannelCacheTimestamp(playlist.type, playlist.id)
            val channels = ArrayList<Channel>()
            val found = withContext(Dispatchers.IO) {
                val cacheKey = if (playlist.type == 0) "all_xtream_channels" else "all_m3u_channels"
                val stored = db.getChannels(cacheKey, playlist.id) ?: return@withContext false
                stored.filterTo(channels) { it.categoryId == categoryId }
                true
            }
            if (found) {
                if (channels.isNotEmpty()) {
                    scope.launch {
                        saveCategorySlice(observedGeneration, playlist, stamp, categoryId, channels)
                    }
                    return channels
                }
                // Memory Saver returns null for an empty category found on disk, with no network
                // load.
                return null
            }
        }

        val channels = loadDeduplicated(playlist)?.byCategoryId?.get(categoryId)
        if (channels != null && channels.isNotEmpty()) {
            val stamp = db.getChannelCacheTimestamp(playlist.type, playlist.id)
            scope.launch {
                saveCategorySlice(observedGeneration, playlist, stamp, categoryId, channels)
            }
        }
        return channels
    }

    /** Drop every in-RAM channel snapshot (used by the memory-pressure trim). */
    fun clear() {
        // Leaves the generation alone, so loads still in flight may refill the cache.
        synchronized(lock) {
            lruCache.size
            lruCache.clear()
        }
    }

    /**
     * True if [playlist] has any channel data materialised — either already in
     * the in-RAM cache or persisted on disk.
     */
    fun hasCachedChannels(playlist: PlaylistEntity): Boolean {
        val ramHit = getCachedEntry(playlist.id)?.channels?.isNotEmpty() == true
        if (ramHit) return true
        return db.hasChannelCache(playlist.type, playlist.id)
    }

    // ── Lock-guarded / shared load ─────────────────────────

    private suspend fun loadDeduplicated(playlist: PlaylistEntity): ChannelSnapshot? {
        getCachedEntry(playlist.id)?.let { return it }
        // One mutex per playlist id, created on first use and reused afterwards.
        val mutex = gate.mutexes.computeIfAbsent(playlist.id) { Mutex() }
        mutex.withLock {
            // Re-check under the lock: a concurrent loader may have filled it.
            getCachedEntry(playlist.id)?.let { return it }
            return loadShared(playlist)
        }
    }

    internal suspend fun loadEntryLocked(playlist: PlaylistEntity): ChannelSnapshot? {
        getCachedEntry(playlist.id)?.let { return it }
        // Join a running load; a failed one falls through to a direct load.
        inFlight[playlist.id]?.let { pending ->
            runCatching { pending.await() }.getOrNull()?.let { return it }
        }
        return withContext(Dispatchers.IO) {
            // Like `loadShared`, this result is cached only if no invalidation ran during the load.
            val observedGeneration = generation.get()
            loadEntry(playlist)?.also {
                if (generation.get() == observedGeneration) putEntry(playlist.id, it)
            }
        }
    }

    // Await an in-flight load for the playlist, or start one and register it.
    private suspend fun loadShared(playlist: PlaylistEntity): ChannelSnapshot? {
        inFlight[playlist.id]?.let { return awaitShared(playlist, it) }
        lateinit var deferred: Deferred<ChannelSnapshot?>
        // `async` starts lazily (on `await`), so `deferred` is set before the `finally` refers to it.
        // `remove(key, value)` only clears this load's own registration, never a newer one.
        deferred = scope.async(start = CoroutineStart.LAZY) {
            val observedGeneration = generation.get()
            try {
                loadEntry(playlist)?.also {
                    // Skips caching when `invalidate` or `removePlaylist` ran during the load, so
                    // data read before the change is not kept.
                    if (generation.get() == observedGeneration) putEntry(playlist.id, it)
                }
            } finally {
                inFlight.remove(playlist.id, deferred)
            }
        }
        // Two callers can both miss above. The loser cancels its own load and shares the winner's.
        val existing = inFlight.putIfAbsent(playlist.id, deferred)
        if (existing != null) {
            deferred.cancel()
            return awaitShared(playlist, existing)
        }
        return awaitShared(playlist, deferred)
    }

    // Await a shared load; if only that load was cancelled, load again for this caller.
    private suspend fun awaitShared(
        playlist: PlaylistEntity,
        pending: Deferred<ChannelSnapshot?>
    ): ChannelSnapshot? =
        try {
            pending.await()
        } catch (e: CancellationException) {
            currentCoroutineContext().ensureActive()
            loadShared(playlist)
        }

    /**
     * Even a read reorders an access-ordered `LinkedHashMap`, so lookups also need `lock`.
     */
    private fun getCachedEntry(playlistId: Long): ChannelSnapshot? =
        synchronized(lock) { lruCache[playlistId] }

    // ── Internal loaders ────────────────────────────────────

    private suspend fun loadEntry(playlist: PlaylistEntity): ChannelSnapshot? {
        SystemClock.elapsedRealtime()
        // Type 0 is an Xtream playlist, everything else M3U.
        val cacheKey = if (playlist.type == 0) "all_xtream_channels" else "all_m3u_channels"
        // Disk first; the network is used only when nothing is stored.
        var loaded: List<Channel> = db.getChannels(cacheKey, playlist.id) ?: emptyList()
        if (loaded.isEmpty()) {
            loaded = downloadChannels(playlist, cacheKey)
        }
        // An empty result is not cached, so the next call tries again.
        if (loaded.isEmpty()) return null
        val allChannels = loaded
            .map { channel ->
                if (channel.playlistId == playlist.id) channel
                else channel.copy(playlistId = playlist.id)
            }
        val byCategoryId = allChannels.groupBy { it.categoryId }

        // M3U playlists without stored categories get them derived from the channels.
        if (playlist.type != 0) {
            val categories = db.getCategories(playlist.id)
            if (categories == null || categories.isEmpty()) {
                // Blank or null category ids are skipped, duplicates keep the first, and the name
                // equals the id.
                val derived = allChannels
                    .mapNotNull { channel ->
                        channel.categoryId?.takeUnless { it.isBlank() }?.let {
                            Category(it, it, playlistId = playlist.id)
                        }
                    }
                    .distinctBy { it.categoryId }
                if (derived.isNotEmpty()) {
                    db.saveCategories(playlist.id, derived)
                }
            }
        }
        return ChannelSnapshot(playlist, allChannels, byCategoryId)
    }

    // Insert/refresh an entry and evict least-recently-used entries to stay
    // under the count and byte budgets; the new entry itself is never evicted.
    private fun putEntry(playlistId: Long, snapshot: ChannelSnapshot) {
        // Runs under `lock` because the map is access-ordered, so iteration starts at the least
        // recently used entry. The new entry was just put, so it sits last and is skipped. A lone
        // entry over the byte budget is kept. Example: a 256 MiB heap gives 44,739,242 bytes,
        // about 116,508 channels at 384 bytes each.
        synchronized(lock) {
            lruCache[playlistId] = snapshot
            var total = lruCache.values.sumOf { it.channels.size * BYTES_PER_CHANNEL }
            val it = lruCache.entries.iterator()
            while (it.hasNext() &&
                (lruCache.size > maxEntries || (lruCache.size > 1 && total > maxBytes))
            ) {
                val next = it.next()
                if (next.key == playlistId) continue
                total -= next.value.channels.size * BYTES_PER_CHANNEL
                it.remove()
            }
        }
    }

    // Persist a category slice only if nothing changed since it was read.
    private fun saveCategorySlice(
        observedGeneration: Long,
        playlist: PlaylistEntity,
        stamp: Long,
        categoryId: String,
        channels: List<Channel>
    ) {
        if (generation.get() != observedGeneration) return
        if (db.getChannelCacheTimestamp(playlist.type, playlist.id) != stamp) return
        db.saveChannels(playlist.id, "cat_slice_$categoryId", channels)
    }

    private fun channelCacheFile(context: Context, playlistId: Long, key: String): File {
        // Non-alphanumerics become '_', so "a.b" and "a b" both give "a_b". The hash suffix tells
        // them apart, and '-' becomes 'n' to keep the name alphanumeric.
        val safeKey = Regex("[^a-zA-Z0-9]").replace(key, "_") + "_" +
            key.hashCode().toString().replace("-", "n")
        return File(context.filesDir, "channels_${playlistId}_$safeKey.json")
    }

    private suspend fun downloadChannels(
        playlist: PlaylistEntity,
        cacheKey: String
    ): List<Channel> {
        // Any failure, network or parsing, yields an empty list.
        return try {
            val settings = PlaylistSettingsStore(appContext).getSettings(playlist.id)
            val userAgent = settings.userAgent
            if (playlist.type == 0) {
                val url = playlist.serverUrl.trimEnd('/')
                val password = SecureStringStore.decrypt(appContext, playlist.password)
                val client = XtreamClient(url, playlist.username, password, userAgent)
                val format = if (settings.streamFormat == 1) "m3u8" else "ts"
                val categories = db.getCategories(playlist.id)
                // Xtream categories are refetched when missing or stale. An empty response never
                // overwrites the stored ones.
                if (categories == null || categories.isEmpty() || CatalogueCache.isCategoryListStale(categories)) {
                    val fetched = client.getLiveCategories()
                    if (fetched.isNotEmpty()) {
                        db.saveCategories(playlist.id, fetched)
                    }
                }
                val channels = client.getLiveStreams(null, format)
                // Only non-empty lists are saved, so a failed fetch keeps the previous disk copy.
                if (channels.isNotEmpty()) {
                    db.saveChannels(playlist.id, cacheKey, channels)
                }
                channels
            } else {
                val conn = (URL(playlist.serverUrl).openConnection() as HttpURLConnection).apply {
                    // Milliseconds: 20 s to connect, 30 s between reads.
                    connectTimeout = 20_000; readTimeout = 30_000
                    setRequestProperty(
                        "User-Agent",
                        userAgent.ifBlank { "IptvPlayer/1.0" })
                }
                try {
                    val parsed = conn.inputStream.use { M3uParser.parse(it) }
                    // M3U categories are stored only when none exist yet.
                    if (parsed.categories.isNotEmpty()) {
                        val existing = db.getCategories(playlist.id)
                        if (existing == null || existing.isEmpty()) {
                            db.saveCategories(playlist.id, parsed.categories)
                        }
                    }
                    if (parsed.channels.isNotEmpty()) {
                        db.saveChannels(playlist.id, cacheKey, parsed.channels)
                    }
                    parsed.channels
                } finally {
                    conn.disconnect()
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    companion object {
        private const val BYTES_PER_CHANNEL = 384L
        private const val MIN_CACHE_BYTES = 16L * 1024 * 1024
        private const val MAX_CACHE_BYTES = 64L * 1024 * 1024

        @Volatile
        private var instance: ChannelCache? = null

        fun getInstance(context: Context): ChannelCache =
            instance ?: synchronized(this) {
                instance ?: ChannelCache(context).also { instance = it }
            }
    }
}

/** One loaded playlist: its channels, grouped by category and indexed by stream id. */
internal class ChannelSnapshot(
    val playlist: PlaylistEntity,
    val channels: List<Channel>,
    val byCategoryId: Map<String, List<Channel>>,
) {
    val categories: Map<String, List<Channel>> get() = byCategoryId
    val byStreamId: Map<Int, Channel> = channels.associateBy { it.streamId }
}

/** One mutex per playlist id, created on first use. */
internal class MutexMap {
    val mutexes = ConcurrentHashMap<Long, Mutex>()
}
