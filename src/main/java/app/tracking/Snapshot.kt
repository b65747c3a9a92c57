package app.tracking

/**
 * Every field defaults to empty, so Snapshot() is a blank state. Movies and episodes are indexed
 * twice, by IMDb string and by TMDB number, so either id finds an item.
 */
data class Snapshot(
    val moviesByImdb: Map<String, TrackingMediaItem> = emptyMap(),
    val moviesByTmdb: Map<Int, TrackingMediaItem> = emptyMap(),
    val episodesByShowImdb: Map<String, List<TrackingMediaItem>> = emptyMap(),
    val episodesByShowTmdb: Map<Int, List<TrackingMediaItem>> = emptyMap(),
    val showTmdbToImdb: Map<Int, String> = emptyMap(),
    val hiddenShowImdb: Set<String> = emptySet(),
    val hiddenShowTmdb: Set<Int> = emptySet(),
    val unwatchedOverrides: Map<String, Boolean> = emptyMap(),
    val playbackItems: List<TrackingMediaItem> = emptyList(),
    val dismissedPlaybackIds: Map<String, Long> = emptyMap(),
    val watchlistItems: List<TrackingMediaItem> = emptyList(),
    val watchlistOverrides: Map<String, Boolean> = emptyMap(),
    val caughtUpShows: Map<String, Boolean> = emptyMap(),
    val activities: TraktActivitiesState = TraktActivitiesState(),
    val lastCheckedAtMs: Long = 0L,
    val lastSyncedAtMs: Long = 0L
)
