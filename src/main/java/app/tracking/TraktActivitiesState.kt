/*
 * Carries nullable string timestamps for watched, paused, watchlisted and hidden activity, each
 * defaulting to null.
 */
package app.tracking

data class TraktActivitiesState(
    val moviesWatchedAt: String? = null,
    val episodesWatchedAt: String? = null,
    val moviesPausedAt: String? = null,
    val episodesPausedAt: String? = null,
    val moviesWatchlistedAt: String? = null,
    val showsWatchlistedAt: String? = null,
    val showsHiddenAt: String? = null,
    val watchlistUpdatedAt: String? = null
)
