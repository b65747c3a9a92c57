package app.tracking

/** One title of the profile's Trakt watchlist, as cached; listedAtUnix is in seconds. */
data class TraktWatchlistEntry(
    val type: String,
    val listedAtUnix: Long,
    val title: String,
    val year: Int?,
    val imdbId: String?,
    val tmdbId: Int?,
    val posterUrl: String?,
    val backdropUrl: String?,
)
