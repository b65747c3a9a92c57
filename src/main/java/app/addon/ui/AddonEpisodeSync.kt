/*
 * Marks episodes of a series as watched from the detail screen. Resume state is updated on the IO
 * dispatcher first. Scrobbling to ScrobbleSync follows only for ids that are not server ids and
 * that yield a tracking item. Account sync, progress refresh and scrolling to the given episode
 * run last, on every path.
 */
package app.addon.ui

import app.tracking.ScrobbleSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

internal suspend fun AddonDetailActivity.syncEpisodes(
    contentId: String, videos: ArrayList<MetaVideo>, season: Int, episode: Int, video: MetaVideo
) {
    withContext(Dispatchers.IO) {
        syncSeriesResume(videos, contentId, video, season)
    }
    if (!ServerIdCodec.isServerId(contentId)) {
        val target = buildTrackingItem(contentId)
        if (target != null) {
            // Only counts are compared. With 10 season-2 entries in episodes and 10 videos, the
            // season call is made; with 3 videos, three episode calls are made.
            val seasonEpisodes = episodes.filter { (it.season ?: 0) == season }
            // Whole season selected: report it at once, otherwise episode by episode.
            if (seasonEpisodes.isNotEmpty() && videos.size == seasonEpisodes.size) {
                val numbers = ArrayList<Int>()
                for (episodeVideo in videos) {
                    // The episode number falls back to number, and missing or non-positive values
                    // are left out of the list.
                    val number = (episodeVideo.episode ?: episodeVideo.number)?.takeIf { it > 0 }
                    if (number != null) {
                        numbers.add(number)
                    }
                }
                ScrobbleSync.markSeasonWatched(this, target, season, numbers, true)
            } else {
                for (episodeVideo in videos) {
                    // A missing number becomes 0 and is skipped. A video without its own season
                    // inherits the selected one.
                    val number = episodeVideo.episode ?: episodeVideo.number ?: 0
                    if (number > 0) {
                        ScrobbleSync.markEpisodeWatched(
                            this,
                            target.copy(
                                isEpisode = true,
                                season = episodeVideo.season ?: season,
                                episode = number,
                                episodeTitle = episodeVideo.displayName,
                            )
                        )
                    }
                }
            }
        }
    }
    AccountSyncManager.scheduleSync(this)
    syncProgress()
    scrollToEpisode(episode)
}
