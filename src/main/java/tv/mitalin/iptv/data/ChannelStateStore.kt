/*
 * Stores per-channel hidden and blocked flags as two string sets in shared preferences, one entry
 * per playlist and stream pair. Reads return a copy held in a companion-object cache, so every
 * instance shares it. Each writer edits a mutable copy under one shared lock, stores the whole
 * set, and then clears the matching cache so the next read copies the fresh set.
 */
package tv.mitalin.iptv.data

import android.content.Context

class ChannelStateStore(context: Context) {
    private val prefs = context.getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)

    fun getHiddenStreamIds(): Set<String> {
        val raw = prefs.getStringSet("hidden_stream_ids", emptySet()) ?: emptySet()
        // Reuses the copy while prefs return the same set instance.
        val cached = hiddenCache
        if (cached != null && cached.raw === raw) return cached.value
        val value = raw.toSet()
        hiddenCache = CachedIds(raw, value)
        return value
    }

    fun getBlockedStreamIds(): Set<String> {
        val raw = prefs.getStringSet("blocked_stream_ids", emptySet()) ?: emptySet()
        val cached = blockedCache
        if (cached != null && cached.raw === raw) return cached.value
        val value = raw.toSet()
        blockedCache = CachedIds(raw, value)
        return value
    }

    fun isHidden(streamId: Int, playlistId: Long): Boolean {
        // Keys have the form "playlistId-streamId", so playlist 3 and stream 42 give "3-42". These
        // checkers take the stream id first, while the setters take the playlist id first.
        return getHiddenStreamIds().contains("$playlistId-$streamId")
    }

    fun isBlocked(streamId: Int, playlistId: Long): Boolean {
        return getBlockedStreamIds().contains("$playlistId-$streamId")
    }

    fun setHidden(playlistId: Long, streamId: Int, hidden: Boolean) {
        synchronized(lock) {
            val set = getHiddenStreamIds().toMutableSet()
            val key = "$playlistId-$streamId"
            if (hidden) set.add(key) else set.remove(key)
            prefs.edit().putStringSet("hidden_stream_ids", set).apply()
            // Clearing the cache makes the next getHiddenStreamIds call copy the stored set
            // instead of returning the old copy.
            hiddenCache = null
        }
    }

    fun setHiddenForStreams(playlistId: Long, streamIds: Set<Int>) {
        synchronized(lock) {
            val prefix = "$playlistId-"
            val set = getHiddenStreamIds().toMutableSet()
            // Every hidden key of this playlist is dropped first, so the call replaces that
            // playlist's hidden set, and an empty streamIds unhides all of its channels. The
            // trailing dash keeps playlist 1 from matching keys of playlist 11.
            set.removeAll { it.startsWith(prefix) }
            streamIds.forEach { set.add("$playlistId-$it") }
            prefs.edit().putStringSet("hidden_stream_ids", set).apply()
            hiddenCache = null
        }
    }

    fun setBlocked(playlistId: Long, streamId: Int, blocked: Boolean) {
        synchronized(lock) {
            val set = getBlockedStreamIds().toMutableSet()
            val key = "$playlistId-$streamId"
            if (blocked) set.add(key) else set.remove(key)
            prefs.edit().putStringSet("blocked_stream_ids", set).apply()
            blockedCache = null
        }
    }

    fun setHiddenForIds(playlistId: Long, streamIds: List<Int>, hidden: Boolean) {
        synchronized(lock) {
            val set = getHiddenStreamIds().toMutableSet()
            // Unlike setHiddenForStreams, only the listed ids change, and repeated ids have no
            // further effect.
            streamIds.forEach { streamId ->
                val key = "$playlistId-$streamId"
                if (hidden) set.add(key) else set.remove(key)
            }
            prefs.edit().putStringSet("hidden_stream_ids", set).apply()
            hiddenCache = null
        }
    }

    /**
     * Replaces both the hidden and the blocked id sets.
     */
    fun replaceChannelState(hidden: Set<String>, blocked: Set<String>) {
        synchronized(lock) {
            prefs.edit()
                .putStringSet("hidden_stream_ids", hidden)
                .putStringSet("blocked_stream_ids", blocked)
                .apply()
            hiddenCache = null
            blockedCache = null
        }
    }

    companion object {
        /**
         * This lock is shared by all instances, so read-modify-write steps from separate stores do
         * not interleave.
         */
        private val lock = Any()

        @Volatile
        internal var hiddenCache: CachedIds? = null

        @Volatile
        internal var blockedCache: CachedIds? = null
    }
}
