/*
 * Carries a show's last-watched season and episode with its catalog, IMDb and TMDB ids.
 */
package app.tracking

data class TraktNextUpSeed(
    val catalogId: String,
    val imdbId: String?,
    val tmdbId: Int?,
    val season: Int,
    val episode: Int,
    val lastWatchedUnix: Long
)
