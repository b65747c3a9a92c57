package app.tracking

/**
 * Counts of the locally cached Trakt state of one profile; lastSyncedAtMs is 0 before the first sync.
 */
data class TraktSyncSummary(
    val movies: Int = 0,
    val shows: Int = 0,
    val episodes: Int = 0,
    val paused: Int = 0,
    val watchlist: Int = 0,
    val lastSyncedAtMs: Long = 0L,
)
