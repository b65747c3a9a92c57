/*
 * Keeps process-wide lazy EPG state: which playlists have the feature switched on, and retry
 * deadlines per channel and per playlist. The enabled set lives in a ConcurrentHashMap that
 * loadEnabledState fills once from shared preferences. Every enabled-state method calls that
 * loader first. A setter writes the set back as a string set only when it actually changes it.
 * Retry deadlines are elapsed-realtime millisecond values kept only in memory, and rememberWithTtl
 * bounds their map.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import java.util.concurrent.ConcurrentHashMap

object LazyEpgState {
    /**
     * Only true values are ever stored: a disabled playlist is removed, so an absent id means
     * disabled.
     */
    private val enabledPlaylists = ConcurrentHashMap<Long, Boolean>()
    /** When each (playlist id, stream id) may be fetched again, on the elapsed-time clock. */
    val channelRetryAt = ConcurrentHashMap<Pair<Long, Int>, Long>()
    /** When each portal playlist may be fetched again after repeated failures. */
    val playlistRetryAt = ConcurrentHashMap<Long, Long>()
    /**
     * Volatile so that the lock-free check in loadEnabledState sees the flag another thread set
     * inside the synchronized block.
     */
    @Volatile
    private var loaded = false

    // Prunes expired entries once the map grows large, then records an expiry time for the key.
    fun rememberWithTtl(streamId: Int, playlistId: Long, ttlMs: Long) {
        // Pruning starts at 2000 entries and removes expired ones only until fewer than 1000
        // remain. If too few have expired to get below 2000, the whole map is cleared. Example:
        // 2000 entries with 300 expired leaves 1700, while 2000 with none expired empties the map.
        if (channelRetryAt.size >= 2000) {
            val now = SystemClock.elapsedRealtime()
            val it = channelRetryAt.entries.iterator()
            while (channelRetryAt.size >= 1000 && it.hasNext()) {
                if (it.next().value <= now) it.remove()
            }
            if (channelRetryAt.size >= 2000) channelRetryAt.clear()
        }
        // The key is (playlistId, streamId). Expiry uses elapsedRealtime, so wall-clock changes do
        // not affect it.
        channelRetryAt[Pair(playlistId, streamId)] = SystemClock.elapsedRealtime() + ttlMs
    }

    /**
     * True when at least one playlist is stored as enabled, false when none is.
     */
    fun hasEnabledPlaylist(context: Context): Boolean {
        loadEnabledState(context)
        return enabledPlaylists.values.any { it }
    }

    fun isPlaylistEnabled(context: Context, playlistId: Long): Boolean {
        if (playlistId <= 0L) return false
        loadEnabledState(context)
        return enabledPlaylists[playlistId] == true
    }

    fun setPlaylistEnabled(context: Context, playlistId: Long, enabled: Boolean) {
        if (playlistId <= 0L) return
        // Loading first matters: without it, the saved set would be built from an unfilled map and
        // drop ids persisted earlier.
        loadEnabledState(context)
        // This parses as (stored == true) != enabled. So changed is true only when the requested
        // state differs from the current one, and repeated calls skip the preferences write.
        val changed = enabledPlaylists[playlistId] == true != enabled
        if (enabled) enabledPlaylists[playlistId] = true else enabledPlaylists.remove(playlistId)
        if (changed) {
            // Synchronized so that concurrent writers build and queue their string sets one at a
            // time; apply() then writes to disk asynchronously.
            synchronized(this) {
                context.applicationContext
                        .getSharedPreferences("stalker_lazy_epg_state", Context.MODE_PRIVATE)
                        .edit()
                        .putStringSet(
                                "enabled_playlists",
                                enabledPlaylists.filter { it.value }.keys.mapTo(HashSet()) {
                                    it.toString()
                                }
                        )
                        .apply()
            }
        }
    }

    /**
     * Runs on the IO dispatcher and reports true when the fetcher, given only this channel,
     * returns a count above zero.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun hasEpgForChannel(context: Context, channel: Channel): Boolean = withContext(
        Dispatchers.IO
    ) { PortalEpgBatchFetcher(context, listOf(channel), 1, SetConsumerLambda(3, null) as suspend (Long, Set<String>) -> Unit)() } > 0

    private fun loadEnabledState(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            // Strings that do not parse as a Long are skipped.
            context.applicationContext
                    .getSharedPreferences("stalker_lazy_epg_state", Context.MODE_PRIVATE)
                    .getStringSet("enabled_playlists", emptySet())
                    .orEmpty()
                    .forEach { raw -> raw.toLongOrNull()?.let { enabledPlaylists[it] = true } }
            // Set only after the map is filled, so callers that pass the fast check never see a
            // partly loaded map.
            loaded = true
        }
    }
}
