package tv.mitalin.iptv.data.model

/**
 * Callers must supply vodId, name, posterUrl, categoryId and containerExtension. The numeric
 * extras default to 0 and the others to null.
 */
data class VodStream(
    val vodId: Int,
    val name: String,
    val posterUrl: String?,
    val categoryId: String,
    val containerExtension: String,
    val tmdbId: Int = 0,
    val rating: String? = null,
    val rating5Based: Double? = null,
    val year: Int? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val synopsis: String? = null,
    val runtimeSecs: Int = 0,
    val backdropUrl: String? = null,
    val classification: String? = null,
    val logoUrl: String? = null,
)

/**
 * Merges the given info into this SeriesItem.
 * Non-null fields of [info] override this item's values; null fields keep them.
 * Tmdb id and runtime are only taken from [info] when greater than zero.
 */
fun SeriesItem.mergedWith(info: SeriesInfo?): SeriesItem {
    /**
     * A null info returns this same instance, not a copy.
     */
    if (info == null) return this
    /**
     * For example, info.runtime 0 with runtime 5400 keeps 5400, so a zero or null from info never
     * clears a known value.
     */
    return copy(
        name = info.name ?: name,
        posterUrl = info.posterUrl ?: posterUrl,
        plot = info.plot ?: plot,
        tmdbId = if (info.tmdbId > 0) info.tmdbId else tmdbId,
        rating = info.rating ?: rating,
        genre = info.genre ?: genre,
        cast = info.cast ?: cast,
        director = info.director ?: director,
        year = info.year ?: year,
        runtime = if (info.runtime > 0) info.runtime else runtime,
        backdropUrl = info.backdropUrl ?: backdropUrl,
        youtubeTrailer = info.youtubeTrailer ?: youtubeTrailer,
        classification = info.classification ?: classification,
        logoUrl = info.logoUrl ?: logoUrl,
        imdbId = info.imdbId ?: imdbId,
    )
}
