package tv.mitalin.iptv.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Orders watch-state uploads and snapshots per key (account:profile): each capture takes a
 * sequence, and an upload runs only while no later capture has been marked for its key.
 */
object WatchRegistry {
    private val sequences = ConcurrentHashMap<String, Long>()
    private val watermarks = ConcurrentHashMap<String, Long>()
    private val entries = HashMap<String, KeyedMutexEntry>()
    private var lastSequence = 0L

    /** A rising sequence on the wall clock: never below the current time, never repeated. */
    @Synchronized
    fun nextSequence(): Long {
        lastSequence = maxOf(System.currentTimeMillis(), lastSequence + 1)
        return lastSequence
    }

    fun markSequence(key: String, sequence: Long) {
        sequences.merge(key, sequence) { old, new -> maxOf(old, new) }
    }

    fun latestSequence(key: String): Long = sequences[key] ?: 0L

    /** The latest capture time recorded for [key]; 0 before any. */
    fun getWatermark(key: String): Long = watermarks[key] ?: 0L

    fun recordWatermark(key: String, capturedAtMillis: Long) {
        watermarks.merge(key, capturedAtMillis) { old, new -> maxOf(old, new) }
    }

    /**
     * Runs [block] under [key]'s lock, unless a later sequence than [sequence] was marked for the
     * key, in which case WatchStateSupersededException is thrown (before or after waiting).
     */
    suspend fun <T> runWhileCurrent(key: String, sequence: Long, block: suspend () -> T): T {
        val entry = synchronized(entries) { entries.getOrPut(key) { KeyedMutexEntry() }.also { it.users++ } }
        try {
            entry.mutex.lock()
            try {
                if (latestSequence(key) > sequence) throw WatchStateSupersededException()
                return block()
            } finally {
                entry.mutex.unlock()
            }
        } finally {
            synchronized(entries) { if (--entry.users == 0) entries.remove(key) }
        }
    }
}
