/*
 * Applies a movie's watched or unwatched change to a Snapshot and returns a copy with the movie
 * maps and unwatched overrides updated; the maps are rebuilt with toMutableMap, so the input
 * snapshot's maps are not edited in place.
 */
package app.tracking

import kotlin.math.max

class ProgressRemoveTransform(
    val movieImdbId: String?,
    val movieTmdbId: Int?,
    val watched: Boolean,
    val updatedAt: Long
) : Function1<Snapshot, Snapshot> {
    override fun invoke(snap: Snapshot): Snapshot {
        val moviesImdb = snap.moviesByImdb.toMutableMap()
        val moviesTmdb = snap.moviesByTmdb.toMutableMap()
        val overrides = snap.unwatchedOverrides.toMutableMap()
        val keys = TraktSyncCache.buildMovieKeys(movieImdbId, movieTmdbId)

        if (watched) {
            if (movieImdbId != null) {
                // max keeps the newest time: a stored 200 with updatedAt 150 stays 200, and a
                // missing entry counts as 0, so updatedAt is stored.
                moviesImdb[movieImdbId] = max(updatedAt, moviesImdb[movieImdbId] ?: 0L)
            }
            if (movieTmdbId != null && movieTmdbId > 0) {
                moviesTmdb[movieTmdbId] = max(updatedAt, moviesTmdb[movieTmdbId] ?: 0L)
            }
            for (k in keys) overrides.remove(k)

            // A playback entry is dismissed only when DispatchLambda, built from the movie ids
            // with 0 in the middle slot, returns exactly true.
            val dismissed = TraktSyncCache.dismissMatchingPlayback(
                snap, updatedAt, { DispatchLambda(movieImdbId, 0, movieTmdbId)(it) == true }
            )

            return snap.copy(
                moviesByImdb = moviesImdb,
                moviesByTmdb = moviesTmdb,
                unwatchedOverrides = TraktSyncCache.trimToLimit(overrides, 5000),
                playbackItems = dismissed.first,
                dismissedPlaybackIds = dismissed.second
            )
        } else {
            // Unwatching removes the entries outright rather than lowering their time, and writes
            // updatedAt into every movie override key.
            if (movieImdbId != null) moviesImdb.remove(movieImdbId)
            if (movieTmdbId != null && movieTmdbId > 0) moviesTmdb.remove(movieTmdbId)
            for (k in keys) overrides[k] = updatedAt
            return snap.copy(
                moviesByImdb = moviesImdb,
                moviesByTmdb = moviesTmdb,
                unwatchedOverrides = TraktSyncCache.trimToLimit(overrides, 5000)
            )
        }
    }
}
