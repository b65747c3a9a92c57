package tv.mitalin.iptv.data

/**
 * Detailed metadata of a single VOD item.
 */
data class VodDetailInfo(
    val vodId: Int,
    val name: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val rating: String?,
    val duration: String?,
    val containerExtension: String?,
    val imdbId: String? = null,
    val tmdbId: Int? = null,
    /** Runtime in seconds. */
    val durationSecs: Int? = null,
)
