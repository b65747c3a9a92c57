/*
 * Gives a pair of flags: first whether the content is saved (in the library or on the watchlist),
 * second whether it counts as watched, from local progress or the sync cache.
 */
package app.addon.ui

import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec

/**
 * Reads whether the content is saved (library or watchlist) and whether it counts as watched.
 */
internal class MetaStateLoader(
    private val host: ContentMenuBuilder,
    private val addonId: String,
    private val contentId: String,
    private val preview: MetaPreview,
    private val detail: MetaDetail?,
    private val skipServerCheck: Boolean
) {
    suspend fun run(): Pair<Boolean, Boolean> {
        val db = AppDatabase.getInstance(host.context)
        // Must run before the isInWatchlist and isWatched lookups below, which read this cache.
        TraktSyncCache.ensureLoaded(host.context, addonId)
        val libraryState = db.addonLibraryDao().contains(contentId)
        // For server ids the watchlist lookup is skipped, so only the library row can mark them
        // saved.
        val watchlistState = !ServerIdCodec.isServerId(preview.id) && TraktSyncCache.isInWatchlist(
            host.context,
            addonId,
            preview.type,
            preview.id,
            detail?.imdbId,
            detail?.tmdbId
        )
        // durationMs above zero guards the division, and integer division truncates. For example,
        // position 5,520,000 over duration 6,000,000 gives 92, which counts as watched, while
        // 91.9% gives 91.
        val resumeEntity = db.resumeDao().getResumePoint(contentId)
        // Watched once at least 92% of the duration was played
        val localWatched = resumeEntity != null &&
            resumeEntity.durationMs > 0L &&
            (resumeEntity.positionMs * 100L / resumeEntity.durationMs) >= 92L
        // With skipServerCheck set, or for a server id, local progress alone decides.
        val remoteWatched = !skipServerCheck &&
            !ServerIdCodec.isServerId(preview.id) &&
            TraktSyncCache.isWatched(
                host.context,
                addonId,
                preview.id,
                detail?.imdbId,
                detail?.tmdbId
            )
        return (libraryState || watchlistState) to (localWatched || remoteWatched)
    }
}
