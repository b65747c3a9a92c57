/*
 * Applies one watched or unwatched change for a title to a snapshot and returns a copy. It records
 * an override under every id key and removes same-type watchlist entries that match the imdb id or
 * a positive tmdb id. When the title is watched, it puts a new entry first.
 */
package app.tracking

private class HistoryEntryUpdate(
    private val type: String,
    private val imdbId: String?,
    private val tmdbId: Int?,
    private val watched: Boolean,
    private val watchedAt: Long,
    private val title: String,
    private val episode: Int?,
    private val showTitle: String,
    private val posterPath: String
) : (Snapshot) -> Snapshot {
    override fun invoke(snap: Snapshot): Snapshot {
        val newOverrides = snap.watchlistOverrides.toMutableMap()
        // Every key from buildWatchKeys gets the same override, replacing any earlier one under
        // that key.
        val keys = TraktSyncCache.buildWatchKeys(tmdbId, type, imdbId)
        keys.forEach { key ->
            newOverrides[key] = WatchlistOverride(watchedAt, watched)
        }
        val normalized = mutableListOf<TraktWatchlistEntry>()
        for (item in snap.watchlistItems) {
            if (item.type == type) {
                if ((imdbId != null && item.imdbId == imdbId) || (tmdbId != null && tmdbId > 0 && item.tmdbId == tmdbId)) {
                    continue
                }
            }
            normalized += item
        }
        val mutable = normalized.toMutableList()
        // An unwatch, or a title with neither an imdb id nor a positive tmdb id, adds no entry.
        if (watched && (imdbId != null || (tmdbId != null && tmdbId > 0))) {
            mutable.add(
                0,
                TraktWatchlistEntry(
                    type = type,
                    listedAtUnix = watchedAt,
                    title = title,
                    year = episode,
                    imdbId = imdbId,
                    tmdbId = tmdbId,
                    posterUrl = showTitle,
                    backdropUrl = posterPath
                )
            )
        }
        return snap.copy(
            watchlistItems = mutable.take(500),
            watchlistOverrides = newOverrides
        )
    }
}
