/*
 * Marks the given episodes watched, then updates the detail screen and asks for an account sync.
 * The database writes run on the IO dispatcher and finish before the refresh, sync request and
 * scroll run back on the caller's context.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

internal class MarkSeriesWatched(
    private val activity: SeriesDetailActivity,
    private val episodeAtPosition: SeriesEpisode,
    private val episodes: List<SeriesEpisode>
) {
    suspend fun run() {
        // Seconds since the epoch, taken once so every episode in this call gets the same value.
        val now = System.currentTimeMillis() / 1000
        val dao = AppDatabase.getInstance(activity).watchedEpisodeDao()
        withContext(Dispatchers.IO) {
            MarkEpisodesWatched(episodes, activity, dao, now).run()
        }

        SeriesDetailActivity.refreshNextUp(activity)
        AccountSyncManager.requestSync(activity)

        activity.scrollToEpisode(episodeAtPosition.episodeNum)
    }
}
