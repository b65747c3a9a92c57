package tv.mitalin.iptv.data.model

/**
 * Full domain model for series metadata.
 */
data class SeriesInfo(
    val seriesId: Int,
    val name: String? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val plot: String? = null,
    val rating: String? = null,
    val year: Int? = null,
    val runtime: Int = 0,
    val youtubeTrailer: String? = null,
    val classification: String? = null,
    val logoUrl: String? = null,
    val tmdbId: Int = 0,
    val imdbId: String? = null
)
