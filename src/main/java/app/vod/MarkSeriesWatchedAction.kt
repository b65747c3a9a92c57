/*
 * Marks or unmarks every given episode of a series as watched, doing the database writes off the
 * main thread and then refreshing next-up, syncing watch state and showing a toast.
 */
package app.vod

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class MarkSeriesWatchedAction(
    private val activity: SeriesDetailActivity,
    private val watched: Boolean,
    private val episodes: List<SeriesEpisode>,
    private val timestamp: Long
) {
    suspend fun run() {
        val resumeDao = AppDatabase.getInstance(activity).resumeDao()
        val watchedEpisodeDao = AppDatabase.getInstance(activity).watchedEpisodeDao()
        
        // The database writes run on the IO dispatcher, and the call suspends until every episode
        // is updated, so the steps below see the new state.
        withContext(Dispatchers.IO) {
            SeriesWatchedUpdater(
                this@MarkSeriesWatchedAction.episodes, 
                activity, 
                watched, 
                resumeDao, 
                watchedEpisodeDao, 
                timestamp
            ).run()
        }
        
        SeriesDetailActivity.refreshNextUp(activity)
        AccountSyncManager.syncWatchState(activity)
        // This runs after withContext has returned to the caller's dispatcher.
        Toast.makeText(
            activity,
            if (watched) "Series marked as watched" else "Series marked as unwatched",
            Toast.LENGTH_SHORT
        ).show()
    }
}
