package app.addon.ui

/** Candidate series for the next-up card. */
data class NextUpCandidate(
    val seriesId: String,
    val seriesType: String,
    val imdbId: String?,
    val tmdbId: Int?,
    val canonicalKeys: Set<String>,
    val season: Int,
    val episode: Int,
    val lastWatchedUnix: Long,
    val fallbackName: String?,
    val fallbackPoster: String?,
    val fallbackBackground: String?,
)
