/*
 * Caches addon meta details under a normalized (type, id) key, and keeps a separate canonical
 * rating map so every screen shows one rating per title. put stores a detail after rewriting its
 * imdbRating to the canonical value, and get returns it until its TTL passes. getRating and
 * rememberPreviewRating read or seed the rating map. A rating from a source URL containing
 * "cinemeta", or a preview marked locked, overwrites the canonical value and locks the key; other
 * ratings only fill an empty slot.
 */
package tv.mitalin.iptv.addon

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache for meta details and cross-screen ratings.
 *
 *   Rating is canonicalized by (type, id). Cinemeta ratings win and are then
 *   locked so later lower-priority providers cannot change the displayed value.
 *   Entries expire after a TTL (shorter for series) and the least recently used
 *   ones are dropped once the cache holds more than MAX_ENTRIES.
 */
object AddonMetaCache {
    private const val MAX_ENTRIES = 256
    private const val MOVIE_TTL_MS = 24L * 60L * 60L * 1000L      // 24 h
    private const val SERIES_TTL_MS = 6L * 60L * 60L * 1000L      // 6 h

    data class CachedEntry(
        val detail: MetaDetail,
        val cachedAtMs: Long
    )

    private fun isExpired(key: String, entry: CachedEntry, nowMs: Long = System.currentTimeMillis()): Boolean {
        val ttl = if (isSeriesKey(key)) SERIES_TTL_MS else MOVIE_TTL_MS
        /**
         * The comparison is strict, so an entry exactly TTL old still counts as fresh.
         */
        return nowMs - entry.cachedAtMs > ttl
    }

    private fun isSeriesKey(key: String): Boolean = key.startsWith("series|")

    private fun normalizeKey(type: String?, id: String?): String {
        // Null, blank and unknown types all become movie, so "TV " and "tv" share a key.
        val normalizedType = when (type?.trim()?.lowercase(Locale.US)) {
            "series", "tv", "anime" -> "series"
            else -> "movie"
        }
        // For example, type "Anime" with id " tt1 " yields "series|" followed by
        // stripSeriesEpisodeSuffix("tt1", true).
        val normalizedId = stripSeriesEpisodeSuffix(id?.trim().orEmpty(), normalizedType == "series")
        return "$normalizedType|$normalizedId"
    }

    /**
     * The third argument makes this map access-ordered, so each get moves its entry to the tail,
     * and inserting the 257th entry evicts the least recently used one. The map is not
     * thread-safe, so every access holds this object's lock.
     */
    private val entries: MutableMap<String, CachedEntry> = object : LinkedHashMap<String, CachedEntry>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CachedEntry>?): Boolean =
            size > MAX_ENTRIES
    }
    /**
     * This map is concurrent so that getRating can read it before taking the lock.
     */
    private val canonicalRatings = ConcurrentHashMap<String, String>()
    private val cinemetaLockedRatings = ConcurrentHashMap.newKeySet<String>()

    @Synchronized
    fun clear() {
        entries.clear()
        canonicalRatings.clear()
        cinemetaLockedRatings.clear()
    }

    fun formatRatingOrNull(rating: String?): String? {
        if (rating.isNullOrBlank()) return null
        val score = rating.trim().toDoubleOrNull() ?: return null
        // Zero or negative input such as "0" means no rating. "12" becomes "10.0" and "7.84"
        // becomes "7.8".
        if (score <= 0.0) return null
        // Clamp to the 10-point scale.
        val normalized = when {
            score > 10.0 -> 10.0
            else -> score
        }
        return String.format(Locale.US, "%.1f", normalized)
    }

    @Synchronized
    fun get(type: String, id: String): MetaDetail? {
        val key = normalizeKey(type, id)
        val entry = entries[key] ?: return null
        // An expired entry is removed here rather than left for eviction.
        if (isExpired(key, entry)) {
            entries.remove(key)
            return null
        }
        return entry.detail
    }

    fun getRating(type: String?, id: String?, rating: String? = null): String? {
        if (type.isNullOrBlank() || id.isNullOrBlank()) return formatRatingOrNull(rating)
        val key = normalizeKey(type, id)
        // The canonical value wins over both the cached detail and the caller's rating.
        canonicalRatings[key]?.let { return it }
        synchronized(this) {
            entries[key]?.detail?.imdbRating
                ?.let(::formatRatingOrNull)
                ?.let { formatted ->
                    canonicalRatings.putIfAbsent(key, formatted)
                    return formatted
                }
        }
        formatRatingOrNull(rating)?.let { formatted ->
            canonicalRatings.putIfAbsent(key, formatted)
            // If another thread stored a value first, that value is returned instead of the
            // caller's.
            return canonicalRatings[key] ?: formatted
        }
        // This is reached only when rating cannot be formatted, so it returns null.
        return formatRatingOrNull(rating)
    }

    @Synchronized
    fun put(type: String, id: String, detail: MetaDetail) {
        val key = normalizeKey(type, id)
        val cinemetaRating = formatRatingOrNull(detail.imdbRating)
        // Only this URL check makes a rating authoritative and locking.
        val isCinemeta = detail.sourceAddonUrl?.contains("cinemeta", ignoreCase = true) == true
        val existingRating = canonicalRatings[key]
        val effectiveRating = when {
            isCinemeta && cinemetaRating != null -> {
                cinemetaLockedRatings.add(key)
                canonicalRatings[key] = cinemetaRating
                cinemetaRating
            }
            existingRating == null -> {
                if (cinemetaRating != null) {
                    // putIfAbsent returns null unless another writer got in first, so normally the
                    // new rating is kept.
                    canonicalRatings.putIfAbsent(key, cinemetaRating) ?: cinemetaRating
                } else {
                    // An unformattable rating is left as given and is not stored as canonical.
                    detail.imdbRating
                }
            }
            else -> existingRating
        }
        // The detail is copied only when its rating differs, e.g. an existing "8.1" replacing a
        // detail's "7.9".
        val scopedDetail = if (effectiveRating != null && effectiveRating != detail.imdbRating) {
            detail.copy(imdbRating = effectiveRating)
        } else {
            detail
        }
        entries[key] = CachedEntry(scopedDetail, System.currentTimeMillis())
    }

    fun rememberPreviewRating(type: String?, id: String?, rating: String?, locked: Boolean = false): String? {
        if (type.isNullOrBlank() || id.isNullOrBlank()) return formatRatingOrNull(rating)
        val key = normalizeKey(type, id)
        val formatted = formatRatingOrNull(rating)
        if (formatted != null) {
            if (locked) {
                cinemetaLockedRatings.add(key)
                canonicalRatings[key] = formatted
            } else if (!cinemetaLockedRatings.contains(key)) {
                canonicalRatings.putIfAbsent(key, formatted)
            }
        }
        return canonicalRatings[key] ?: formatted
    }
}
