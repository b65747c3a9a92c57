/*
 * Keeps stream lists per type/id pair in one process-wide map, with every method synchronized on
 * the object. put stamps each list with the current time. get hands it back only while it is
 * younger than sixty seconds and drops it once it is stale. hasFresh answers the same question
 * without removing anything.
 */
package tv.mitalin.iptv.addon

/**
 * Short-lived store of full stream lists. The cache is process-wide and
 * keyed by (streamType, contentId); entries older than 60s count as stale.
 */
object StreamPrefetchCache {

    /**
     * An entry stamped at t is fresh through t+59,999 ms and stale from t+60,000, because both
     * checks use a strict less-than.
     */
    private const val FRESH_MS = 60_000L

    class Entry(
        val streams: List<AddonStream>,
        val atMs: Long
    )

    private val entries = LinkedHashMap<String, Entry>()

    /**
     * The two parts are joined with a pipe, so ("movie", "tt1") becomes "movie|tt1".
     */
    private fun key(type: String, id: String): String = type + "|" + id

    @Synchronized
    fun get(type: String, id: String): List<AddonStream>? {
        val k = key(type, id)
        val e = entries[k] ?: return null
        val age = System.currentTimeMillis() - e.atMs
        if (age >= FRESH_MS) {
            entries.remove(k)
            return null
        }
        return e.streams
    }

    @Synchronized
    fun hasFresh(type: String, id: String): Boolean {
        val e = entries[key(type, id)] ?: return false
        return System.currentTimeMillis() - e.atMs < FRESH_MS
    }

    @Synchronized
    fun put(type: String, id: String, streams: List<AddonStream>) {
        // Empty lists are never stored and any existing entry is left as it was, so a later get
        // still returns that entry or null, never an empty list.
        if (streams.isEmpty()) return
        entries[key(type, id)] = Entry(streams, System.currentTimeMillis())
    }

    @Synchronized
    fun remove(type: String, id: String) {
        entries.remove(key(type, id))
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }
}
