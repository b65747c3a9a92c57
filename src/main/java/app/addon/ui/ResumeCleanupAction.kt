/*
 * Removes saved resume progress for one content item. The local resume rows are always deleted.
 * For ids that ServerIdCodec does not mark as server ids, it also finds the matching Trakt
 * playback item in TraktSyncCache for the active profile and dismisses it in the background.
 * ResumeRefreshAction runs it on Dispatchers.IO.
 */
package app.addon.ui

import app.tracking.ScrobbleSync
import app.tracking.TraktSyncCache
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec

internal class ResumeCleanupAction(
    private val host: ContentMenuBuilder,
    private val contentId: String,
    private val serverId: String,
    private val resumeEntity: ResumePlaybackEntity,
    private val seasonEpisode: Pair<Int, Int>?,
    private val isSeriesContent: Boolean,
    private val metaDetail: MetaDetail?,
) {
    suspend fun run() {
        val db = AppDatabase.getInstance(host.context)
        db.resumeDao().deleteByContentId(contentId)
        if (!ServerIdCodec.isServerId(serverId)) {
            // The active profile name comes from profile_prefs and falls back to Default when
            // unset.
            val profile = host.context
                .getSharedPreferences("profile_prefs", android.content.Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            // The cache is loaded for that profile before the lookup below.
            TraktSyncCache.ensureLoaded(host.context, profile)
            // For series, the entity's own season and episode win and the seasonEpisode pair fills
            // gaps; for example, a null season with the pair (2, 5) gives season 2. Non-series
            // content passes null for both.
            val season = if (isSeriesContent) resumeEntity.season ?: seasonEpisode?.first else null
            val episode = if (isSeriesContent) resumeEntity.episodeNum ?: seasonEpisode?.second else null
            val item = TraktSyncCache.findPlaybackItem(
                host.context,
                profile,
                serverId,
                season,
                episode,
                metaDetail?.imdbId,
                metaDetail?.tmdbId,
            )
            if (item != null) {
                val playbackId = item.playbackId
                // Only positive playback ids are dismissed.
                if (playbackId > 0L) {
                    val applicationContext = host.context.applicationContext
                    // Dismiss the tracked playback entry in the background, so it stays out of
                    // continue watching.
                    ScrobbleSync.scope.launch {
                        // run() returns before this dismissal finishes.
                        TraktSyncCache.dismissPlayback(applicationContext, profile, playbackId)
                    }
                }
            }
        }
    }
}
