/*
 * Applies one episode's watched or unwatched change to a sync Snapshot and returns an updated
 * copy, as a function object a caller can apply to whichever snapshot is current. Marking watched
 * stores updatedAt under the show's slug and positive numeric id, drops the episode's unwatched
 * overrides, dismisses matching playback entries through EpisodeFilter and clears the show's
 * caught-up markers. Marking unwatched removes the episode from both maps and writes updatedAt
 * into its overrides instead.
 */
package app.tracking

class ProgressPutTransform(
    val showSlug: String?,
    val showId: Int?,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val completed: Boolean,
    val updatedAt: Long
) : Function1<Snapshot, Snapshot> {
    override fun invoke(snap: Snapshot): Snapshot {
        val imdbMap = TraktSyncCache.deepCopyImdbMap(snap.episodesByShowImdb)
        val tmdbMap = TraktSyncCache.deepCopyTmdbMap(snap.episodesByShowTmdb)
        val overrides = snap.unwatchedOverrides.toMutableMap()
        // The same keys are removed when marking watched and set when marking unwatched, so
        // whichever call comes later decides the override state.
        val keys = TraktSyncCache.buildEpisodeKeys(showSlug, showId, seasonNumber, episodeNumber)

        if (completed) {
            if (showSlug != null) {
                imdbMap
                    .getOrPut(showSlug) { mutableMapOf() }
                    .getOrPut(seasonNumber) { mutableMapOf() }[episodeNumber] = updatedAt
            }
            // A showId of zero or below counts as absent, the same rule EpisodeFilter uses.
            if (showId != null && showId > 0) {
                tmdbMap
                    .getOrPut(showId) { mutableMapOf() }
                    .getOrPut(seasonNumber) { mutableMapOf() }[episodeNumber] = updatedAt
            }
            for (k in keys) overrides.remove(k)

            val dismissed = TraktSyncCache.dismissMatchingPlayback(
                snap, updatedAt, EpisodeFilter(
                    showSlug = showSlug,
                    showId = showId,
                    seasonNumber = seasonNumber,
                    episodeNumber = episodeNumber
                )
            )

            // Both branches cap the override map at 5000 entries through trimToLimit before
            // storing it.
            return snap.copy(
                episodesByShowImdb = imdbMap,
                episodesByShowTmdb = tmdbMap,
                unwatchedOverrides = TraktSyncCache.trimToLimit(overrides, 5000),
                playbackItems = dismissed.first,
                dismissedPlaybackIds = dismissed.second,
                caughtUpShows = TraktSyncCache.clearCaughtUpMarkers(snap.caughtUpShows, showSlug, showId)
            )
        } else {
            // Only the watched branch touches playbackItems and dismissedPlaybackIds; unwatching
            // leaves them as they were.
            imdbMap[showSlug]?.get(seasonNumber)?.remove(episodeNumber)
            if (showId != null && showId > 0) {
                tmdbMap[showId]?.get(seasonNumber)?.remove(episodeNumber)
            }
            for (k in keys) overrides[k] = updatedAt

            return snap.copy(
                episodesByShowImdb = imdbMap,
                episodesByShowTmdb = tmdbMap,
                unwatchedOverrides = TraktSyncCache.trimToLimit(overrides, 5000),
                caughtUpShows = TraktSyncCache.clearCaughtUpMarkers(snap.caughtUpShows, showSlug, showId)
            )
        }
    }
}
