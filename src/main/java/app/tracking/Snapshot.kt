/*
 * Immutable tracking state: watched movies and episodes indexed by both IMDb and TMDB ids, hidden
 * shows, overrides, playback and watchlist entries, activity state and sync times. Episode maps
 * nest show id, then season number, then episode number, down to a Long.
 */
package app.tracking

/**
 * Every field defaults to empty or zero, so Snapshot() is an empty state.
 */
data class Snapshot(
    val moviesByImdb: Map<String, Long> = emptyMap(),
    val moviesByTmdb: Map<Int, Long> = emptyMap(),
    val episodesByShowImdb: Map<String, Map<Int, Map<Int, Long>>> = emptyMap(),
    val episodesByShowTmdb: Map<Int, Map<Int, Map<Int, Long>>> = emptyMap(),
    val showTmdbToImdb: Map<Int, String> = emptyMap(),
    val hiddenShowImdb: Set<String> = emptySet(),
    val hiddenShowTmdb: Set<Int> = emptySet(),
    val unwatchedOverrides: Map<String, Long> = emptyMap(),
    val playbackItems: List<TraktPlaybackEntry> = emptyList(),
    val dismissedPlaybackIds: Map<Long, Long> = emptyMap(),
    val watchlistItems: List<TraktWatchlistEntry> = emptyList(),
    val watchlistOverrides: Map<String, WatchlistOverride> = emptyMap(),
    val caughtUpShows: Map<String, Long> = emptyMap(),
    val activities: TraktActivitiesState = TraktActivitiesState(),
    val lastCheckedAtMs: Long = 0L,
    val lastSyncedAtMs: Long = 0L
)
