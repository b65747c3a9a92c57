package tv.mitalin.iptv.data.model

/**
 * Domain model for a TV series.
 */
data class SeriesItem(
    val seriesId: Int,
    val name: String,
    val posterUrl: String?,
    val categoryId: String,
    val plot: String,
    val tmdbId: Int = 0,
    val rating: String? = null,
    val rating5Based: Double? = null,
    val genre: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val year: Int? = null,
    val runtime: Int = 0,
    val backdropUrl: String? = null,
    val youtubeTrailer: String? = null,
    val classification: String? = null,
    val logoUrl: String? = null,
    val imdbId: String? = null
)
