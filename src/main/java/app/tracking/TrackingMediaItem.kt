/*
 * Describes a movie or episode to track and derives its id checks and cache key.
 */
package app.tracking

import java.util.Locale

data class TrackingMediaItem(
    val isEpisode: Boolean,
    val title: String,
    val year: Int?,
    val imdbId: String?,
    val tmdbId: Int?,
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?
) {
    /**
     * Only ids that start with tt after trimming and lowercasing count, so " TT0123 " gives
     * tt0123.
     */
    fun normalizedImdbId(): String? {
        val normalized = imdbId?.trim()?.lowercase(Locale.ROOT)
        return normalized?.takeIf { it.startsWith("tt") }
    }

    fun hasValidIds(): Boolean {
        return normalizedImdbId() != null || (tmdbId != null && tmdbId > 0)
    }

    /**
     * Prefers the IMDb id, then tmdbId even if it is not positive, then the lowercased title; a
     * movie with tmdbId 42 and year 1999 gives movie:42:1999.
     */
    fun cacheKey(): String {
        val idPart = normalizedImdbId() ?: tmdbId ?: title.lowercase(Locale.ROOT)
        return if (isEpisode) {
            "ep:$idPart:${season ?: 0}:${episode ?: 0}"
        } else {
            "movie:$idPart:${year ?: 0}"
        }
    }
}
