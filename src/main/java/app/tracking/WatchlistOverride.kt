package app.tracking

/** A local watchlist change not yet confirmed by a sync: added (present) or removed, at tsUnix. */
data class WatchlistOverride(
    val tsUnix: Long,
    val present: Boolean,
)
