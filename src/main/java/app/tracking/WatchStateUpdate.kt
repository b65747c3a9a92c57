/*
 * Applies a watch or unwatch of some episodes in one season of one show to a snapshot, working on
 * copies of both episode maps and the unwatched overrides. Adding records the timestamp under the
 * imdb key and a positive tmdb id, clears the episodes' overrides and dismisses matching playback.
 * Removing drops the episodes and stamps their overrides instead. Both paths trim overrides to
 * 5000 and clear the show's caught-up markers.
 */
package app.tracking

internal class WatchStateUpdate(
    private val isAdd: Boolean,
    private val ids: List<Int>,
    private val key: String?,
    private val season: Int,
    private val timestamp: Long,
    private val tmdbId: Int?,
    private val extraKeys: Set<String>
) : (Snapshot) -> Snapshot {
    override fun invoke(snap: Snapshot): Snapshot {
        val episodesByImdb = TraktSyncCache.deepCopyImdbMap(snap.episodesByShowImdb)
        val episodesByTmdb = TraktSyncCache.deepCopyTmdbMap(snap.episodesByShowTmdb)
        val updatedOverrides = snap.unwatchedOverrides.toMutableMap()

        if (isAdd) {
            ids.forEach { episode ->
                if (key != null) {
                    // getOrPut creates missing show and season maps, so an episode of a show not
                    // yet in the map can still be recorded.
                    val seasonMap = episodesByImdb.getOrPut(key) { mutableMapOf() }
                    val episodeMap = seasonMap.getOrPut(season) { mutableMapOf() }
                    episodeMap[episode] = timestamp
                }
                // A null or non-positive tmdbId only skips this map; buildEpisodeKeys below still
                // runs with the same values.
                if (tmdbId != null && tmdbId > 0) {
                    val seasonMap = episodesByTmdb.getOrPut(tmdbId) { mutableMapOf() }
                    val episodeMap = seasonMap.getOrPut(season) { mutableMapOf() }
                    episodeMap[episode] = timestamp
                }
                val keys = TraktSyncCache.buildEpisodeKeys(key, tmdbId, season, episode)
                keys.forEach { updatedOverrides.remove(it) }
            }

            // Matching playback items are dismissed with the same timestamp; matchesEpisode sees
            // each item along with the show ids, season and extraKeys.
            val (updatedPlaybacks, updatedDismissed) = TraktSyncCache.dismissMatchingPlayback(
                snap, timestamp
            ) {
                TraktSyncCache.matchesEpisode(
                    it, key, tmdbId, season, extraKeys
                )
            }

            return snap.copy(
                episodesByShowImdb = episodesByImdb,
                episodesByShowTmdb = episodesByTmdb,
                unwatchedOverrides = TraktSyncCache.trimToLimit(updatedOverrides, 5000),
                playbackItems = updatedPlaybacks,
                dismissedPlaybackIds = updatedDismissed,
                caughtUpShows = TraktSyncCache.clearCaughtUpMarkers(
                    snap.caughtUpShows, key, tmdbId
                )
            )
        }

        if (key != null) {
            // Removal drops only the listed episodes under each id.
            ids.forEach { episodesByImdb[key]?.get(season)?.remove(it) }
        }
        if (tmdbId != null && tmdbId > 0) {
            // Missing show or season maps make these removals no-ops, and emptied season maps are
            // kept.
            ids.forEach { episodesByTmdb[tmdbId]?.get(season)?.remove(it) }
        }
        // Overrides are stamped for every listed episode, even ones that are absent from the maps.
        ids.forEach { episode ->
            val keys = TraktSyncCache.buildEpisodeKeys(key, tmdbId, season, episode)
            keys.forEach { updatedOverrides[it] = timestamp }
        }

        return snap.copy(
            episodesByShowImdb = episodesByImdb,
            episodesByShowTmdb = episodesByTmdb,
            unwatchedOverrides = TraktSyncCache.trimToLimit(updatedOverrides, 5000),
            caughtUpShows = TraktSyncCache.clearCaughtUpMarkers(
                snap.caughtUpShows, key, tmdbId
            )
        )
    }
}
