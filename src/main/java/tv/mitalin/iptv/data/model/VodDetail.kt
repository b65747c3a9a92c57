/*
 * Holds the full detail of one video-on-demand title, identified by vodId, with most descriptive
 * fields nullable.
 */
package tv.mitalin.iptv.data.model

/**
 * The last five properties have defaults, so callers may omit them; an omitted tmdbId becomes 0
 * rather than null.
 */
data class VodDetail(
    val vodId: Int,
    val name: String,
    val posterUrl: String?,
    val backdropUrl: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val synopsis: String?,
    val rating: String?,
    val year: Int?,
    val runtimeSecs: Int,
    val youtubeTrailer: String? = null,
    val classification: String? = null,
    val logoUrl: String? = null,
    val imdbId: String? = null,
    val tmdbId: Int = 0,
)
