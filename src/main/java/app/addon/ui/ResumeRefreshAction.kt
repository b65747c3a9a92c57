/*
 * Clears resume progress for one item on the IO dispatcher. Back in the caller's context, it falls
 * back to onMarkWatched when no onDelete callback is set, then asks AccountSyncManager to refresh
 * watch state.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

internal class ResumeRefreshAction(
    private val host: ContentMenuBuilder,
    private val contentId: String,
    private val serverId: String,
    private val resumeEntity: ResumePlaybackEntity,
    private val seasonEpisode: Pair<Int, Int>?,
    private val isSeriesContent: Boolean,
    private val metaDetail: MetaDetail?,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            ResumeCleanupAction(
                host = host,
                contentId = contentId,
                serverId = serverId,
                resumeEntity = resumeEntity,
                seasonEpisode = seasonEpisode,
                isSeriesContent = isSeriesContent,
                metaDetail = metaDetail,
            ).run()
        }
        if (host.onDelete == null) {
            host.onMarkWatched()
        }
        // Runs after the local deletion completes. The Trakt dismissal launched by the cleanup may
        // still be in progress.
        AccountSyncManager.refreshWatchState(host.context)
    }
}
