/*
 * Sends an "unwatch" sync for an item, typed "show" for episodes and "movie" otherwise. On
 * failure, it drops the item's optimistic watch from TraktSyncCache.
 */
package app.tracking

import android.content.Context

internal suspend fun unwatchAction(appContext: Context, imdbId: String, item: TrackingMediaItem) {
    val mediaType = if (item.isEpisode) "show" else "movie"
    ScrobbleSync.syncWithDefaults(
        appContext, imdbId, "unwatch", item, mediaType,
        onFailure = {
            TraktSyncCache.removeOptimisticWatch(
                appContext, imdbId, item.tmdbId, item.season, item.episode
            )
        }
    )
}
