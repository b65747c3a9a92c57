/*
 * Turns a watchlist add or remove into a named action for syncWithDefaults, plus a lambda that
 * writes a timestamped override into the Trakt sync cache. Because the job is a lambda, the cache
 * changes only when it is invoked.
 */
package app.tracking

/**
 * With isTv true the keys use series, otherwise movie; the IMDb id falls back to metaId, and a
 * newer override replaces any older one under the same key.
 */
private fun watchlistToggleJob(
    context: android.content.Context,
    metaId: String,
    adding: Boolean,
    item: TrackingMediaItem,
    isTv: Boolean,
    episode: Int?,
    displayName: String,
    runtimeMinutes: Int?,
    servers: String,
    slug: String,
): () -> Unit = {
    val cacheType = if (isTv) "series" else "movie"
    // Anything that is neither "series" nor "show" is stored as a movie.
    val normalizedType =
        if (!cacheType.equals("series", ignoreCase = true) && !cacheType.equals("show", ignoreCase = true)) "movie" else "series"
    // The change shows at once as a watchlist override, until the next sync brings Trakt's list.
    val keys = TraktSyncCache.buildWatchKeys(item.tmdbId, normalizedType, item.normalizedImdbId() ?: metaId)
    val nowSec = System.currentTimeMillis() / 1000L
    TraktSyncCache.applyUpdate(context, metaId) { s ->
        s.copy(watchlistOverrides = s.watchlistOverrides + keys.associateWith { WatchlistOverride(nowSec, adding) })
    }
}

/**
 * The remote action takes show or movie, while the cached keys use series or movie for the same
 * flag.
 */
internal suspend fun ScrobbleSync.syncWatchlist(
    context: android.content.Context,
    metaId: String,
    adding: Boolean,
    item: TrackingMediaItem,
    isTv: Boolean,
    episode: Int?,
    displayName: String,
    runtimeMinutes: Int?,
    servers: String,
    slug: String,
) {
    syncWithDefaults(
        context = context,
        metaId = metaId,
        action = if (adding) "watchlist_add" else "watchlist_remove",
        item = item,
        type = if (isTv) "show" else "movie",
        traktAction = watchlistToggleJob(context, metaId, adding, item, isTv, episode, displayName, runtimeMinutes, servers, slug),
    )
}
