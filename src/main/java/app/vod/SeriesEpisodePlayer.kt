/*
 * Records an episode's watched or unwatched state: it saves the state to the database on the IO
 * dispatcher, updates WatchedEpisodes with a favourite-episode item built from the series, then
 * refreshes the screen and requests an account sync.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tracking.WatchedEpisodes
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import util.favEpisodeOf

class SeriesEpisodePlayer(
    private val contentId: String,
    private val episode: SeriesEpisode,
    private val activity: SeriesDetailActivity,
    private val watched: Boolean,
) {
    suspend fun play() {
        // The save finishes before the rest runs, because withContext suspends until its block
        // completes.
        withContext(Dispatchers.IO) {
            WatchedEpisodeSaver(contentId, episode, activity, watched).save()
        }
        val series = activity.seriesItem
        val initialProviderId = activity.playlist?.id ?: 0L
        // Example: playlist id 7, series 42, season 2 and episode 5 give "series:7:42:2:5";
        // without a playlist the id part is 0.
        val key = "series:$initialProviderId:${episode.seriesId}:${episode.season}:${episode.episodeNum}"
        // Zero or negative tmdb ids are passed as null.
        val episodeItem = favEpisodeOf(
            key,
            series?.name ?: episode.title,
            true,
            episode.season,
            episode.episodeNum,
            episode.title,
            series?.year,
            series?.imdbId,
            series?.tmdbId?.takeIf { it > 0 },
        )
        if (watched) WatchedEpisodes.markWatched(activity, episodeItem) else WatchedEpisodes.markUnwatched(activity, episodeItem)
        SeriesDetailActivity.refreshWatchedState(activity)
        AccountSyncManager.requestSync(activity)
        activity.refreshEpisode(episode.episodeNum)
    }
}
