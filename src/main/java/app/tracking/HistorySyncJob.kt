package app.tracking

private fun historySyncJob(
    context: android.content.Context,
    metaId: String,
    isWatched: Boolean,
    item: TrackingMediaItem,
    meta: TrackingMediaItem,
    metadata: MutableMap<String, kotlin.Any>,
): () -> Unit = {
    // Once a service took the change, the profile's cache is pulled again so it shows the episodes.
    TraktSync.startSync(context, metaId)
}

/**
 * Sends a history change with action "history" when isWatched is true, else "unwatch". The type
 * passed here is always "show".
 */
internal suspend fun ScrobbleSync.syncHistory(
    context: android.content.Context,
    metaId: String,
    isWatched: Boolean,
    item: TrackingMediaItem,
    meta: TrackingMediaItem,
    metadata: MutableMap<String, kotlin.Any>,
) {
    syncWithDefaults(
        context = context,
        metaId = metaId,
        action = if (isWatched) "history" else "unwatch",
        item = item,
        type = "show",
        traktAction = historySyncJob(context, metaId, isWatched, item, meta, metadata),
    )
}
