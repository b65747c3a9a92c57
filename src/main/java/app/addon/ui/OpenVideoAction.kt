/*
 * Runs MoveItemAction for one episode on the IO dispatcher, then builds a sync item for the video
 * and updates Trakt scrobble state. When openPlayer is true it sends a background scrobble stop;
 * otherwise it clears the watched mark. It then refreshes watch state, reloads the screen's
 * playback state and scrolls to the season.
 */
package app.addon.ui

import app.kotlin.SyncCoordinator
import app.tracking.ScrobbleSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

internal class OpenVideoAction(
    private val season: Int,
    private val episodeIndex: Int,
    private val contentId: String,
    private val contentType: String,
    private val video: MetaVideo,
    private val detailActivity: AddonDetailActivity,
    private val openPlayer: Boolean
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            // Awaited before anything below, so the sync calls start only after MoveItemAction
            // finishes.
            MoveItemAction(this@OpenVideoAction.episodeIndex, this@OpenVideoAction.season, this@OpenVideoAction.contentId, this@OpenVideoAction.contentType, this@OpenVideoAction.video, this@OpenVideoAction.detailActivity, this@OpenVideoAction.openPlayer).run()
        }
        // Episode falls back to the video's number and then to season. Year takes the first four
        // characters, so "2019-2021" gives 2019 and non-numeric text gives null.
        val syncItem = SyncCoordinator.parseAddonContentId(
            contentId = video.id,
            title = detailActivity.detail?.name ?: this.detailActivity.contentName,
            isSeries = true,
            season = video.season,
            episode = video.episode ?: video.number ?: season,
            episodeTitle = video.displayName,
            year = detailActivity.detail?.year?.take(4)?.toIntOrNull(),
            imdbId = detailActivity.detail?.imdbId,
            tmdbId = detailActivity.detail?.tmdbId
        )
        if (this.openPlayer) {
            ScrobbleSync.scrobbleStopInBackground(
                context = this.detailActivity,
                contentId = syncItem
            )
        } else {
            ScrobbleSync.clearWatchedInBackground(this.detailActivity, syncItem)
        }
        AccountSyncManager.refreshWatchState(this.detailActivity)
        this.detailActivity.loadPlaybackState()
        this.detailActivity.scrollToEpisode(season)
    }
}
