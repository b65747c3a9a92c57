/*
 * Applies a watched or unwatched flag to a batch of episodes, then updates the activity. The
 * database writes run on the IO dispatcher. The list refresh, sync and toast run only after every
 * write has finished, back on the caller's context.
 */
package app.vod

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * Marks the given episodes of [season] as watched or unwatched in the local database,
 * then refreshes the watched state and syncs it.
 */
suspend fun SeriesDetailActivity.markSeasonWatched(
    watched: Boolean,
    season: Int,
    episodes: ArrayList<SeriesEpisode>,
    seriesId: Long
) {
    // The DAOs are fetched on the caller's thread; only the reads and writes are moved to IO.
    val watchedDao = AppDatabase.getInstance(this).watchedEpisodeDao()
    val resumeDao = AppDatabase.getInstance(this).resumeDao()
    withContext(Dispatchers.IO) {
        // Every passed episode is changed; season is used only in the toast text, not to filter
        // the list.
        for (ep in episodes) {
            val epId = SeriesDetailActivity.seriesEpisodeKey(ep)
            if (watched) {
                // The watched timestamp is stored in seconds, for example 1700000000123 ms becomes
                // 1700000000.
                watchedDao.upsert(WatchedEpisodeEntity(epId, ep.seriesId, ep.season, ep.episodeNum, true, System.currentTimeMillis() / 1000))
                // A saved resume point is moved to its end so the episode reads as finished;
                // points with a zero duration are left alone.
                resumeDao.getResumePoint(resumeContentId(ep))?.let {
                    if (it.durationMs > 0) {
                        resumeDao.upsert(it.copy(positionMs = it.durationMs))
                    }
                }
            } else {
                // Unwatching removes only the watched row; any resume point stays as it is.
                watchedDao.deleteByContentId(epId)
            }
        }
    }

    // Refresh the episode list so watched indicators update.
    SeriesDetailActivity.refreshNextUp(this)
    episodeAdapter.notifyDataSetChanged()
    updateWatchedButton()

    // Sync runs after the local writes so it sends the updated state.
    AccountSyncManager.syncWatchState(this)

    val seasonLabel = "Season $season"
        val msg = if (watched) "$seasonLabel marked as watched"
              else "$seasonLabel marked as unwatched"
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
