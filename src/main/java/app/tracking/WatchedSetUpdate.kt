/*
 * Applies a watch or unwatch across several seasons of one show, given as a map from season to
 * episodes, to a snapshot. It works on copies of the episode maps and overrides. Adding stores the
 * timestamp per episode under the imdb id and a positive tmdb id, removes those overrides and
 * dismisses playback items that showMatches accepts. Removing deletes the episodes and stamps
 * their overrides. Unlike WatchStateUpdate, it leaves caughtUpShows untouched.
 */
package app.tracking

private class WatchedSetUpdate(
    private val isAdd: Boolean,
    private val episodes: Map<Int, List<Int>>,
    private val timestamp: Long,
    private val imdbId: String?,
    private val tmdbId: Int?,
    private val seasonMap: Map<Int, List<Int>>
) : (Snapshot) -> Snapshot {
    override fun invoke(snap: Snapshot): Snapshot {
        val episodesByImdb = TraktSyncCache.deepCopyImdbMap(snap.episodesByShowImdb)
        val episodesByTmdb = TraktSyncCache.deepCopyTmdbMap(snap.episodesByShowTmdb)
        val updatedOverrides = snap.unwatchedOverrides.toMutableMap()

        if (isAdd) {
            for ((season, seasonEpisodes) in episodes) {
                for (episode in seasonEpisodes) {
                    if (imdbId != null) {
                        // This local seasonMap shadows the constructor property only inside the
                        // loop; the showMatches call below uses the property.
                        val seasonMap = episodesByImdb.getOrPut(imdbId) { mutableMapOf() }
                        val episodeMap = seasonMap.getOrPut(season) { mutableMapOf() }
                        episodeMap[episode] = timestamp
                    }
                    // For example, episodes {1: [1, 2]} with imdbId "tt1" and tmdbId 0 writes S1E1
                    // and S1E2 only under "tt1".
                    if (tmdbId != null && tmdbId > 0) {
                        val seasonMap = episodesByTmdb.getOrPut(tmdbId) { mutableMapOf() }
                        val episodeMap = seasonMap.getOrPut(season) { mutableMapOf() }
                        episodeMap[episode] = timestamp
                    }
                    val keys = TraktSyncCache.buildEpisodeKeys(imdbId, tmdbId, season, episode)
                    keys.forEach { updatedOverrides.remove(it) }
                }
            }

            // Playback matching uses the seasonMap property, which may differ from episodes, and
            // the same timestamp.
            val (updatedPlaybacks, updatedDismissed) = TraktSyncCache.dismissMatchingPlayback(
                snap, timestamp
            ) {
                TraktSyncCache.showMatches(it, imdbId, tmdbId, seasonMap)
            }

            return snap.copy(
                episodesByShowImdb = episodesByImdb,
                episodesByShowTmdb = episodesByTmdb,
                unwatchedOverrides = TraktSyncCache.trimToLimit(updatedOverrides, 5000),
                playbackItems = updatedPlaybacks,
                dismissedPlaybackIds = updatedDismissed
            )
        }

        // Removal drops only the listed episodes, and their override keys get timestamp.
        for ((season, seasonEpisodes) in episodes) {
            for (episode in seasonEpisodes) {
                if (imdbId != null) {
                    // A missing show or season map makes this removal a no-op, and emptied season
                    // maps stay.
                    episodesByImdb[imdbId]?.get(season)?.remove(episode)
                }
                if (tmdbId != null && tmdbId > 0) {
                    episodesByTmdb[tmdbId]?.get(season)?.remove(episode)
                }
                val keys = TraktSyncCache.buildEpisodeKeys(imdbId, tmdbId, season, episode)
                keys.forEach { updatedOverrides[it] = timestamp }
            }
        }

        // Removal leaves playback items and dismissed ids as they were.
        return snap.copy(
            episodesByShowImdb = episodesByImdb,
            episodesByShowTmdb = episodesByTmdb,
            unwatchedOverrides = TraktSyncCache.trimToLimit(updatedOverrides, 5000)
        )
    }
}
