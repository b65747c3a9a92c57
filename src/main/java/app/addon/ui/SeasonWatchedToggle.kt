package app.addon.ui

import app.tracking.ScrobbleSync
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Marks a whole season as watched or unwatched and shows a toast.
 */
class SeasonWatchedToggle(
    val seasonNumber: Int,
    val episodes: ArrayList<MetaVideo>,
    val activity: AddonDetailActivity,
    val isWatched: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The local update runs on the IO dispatcher and completes before any sync, reload or
        // toast below.
        withContext(Dispatchers.IO) {
            activity.setEpisodesWatched(episodes, isWatched, seasonNumber)
        }

        // Ids recognised by ServerIdCodec skip the WatchedSync push, but account sync and the
        // progress reload still run.
        if (!ServerIdCodec.isServerId(activity.contentId)) {
            // Get episode numbers from the season
            val episodeNumbers = episodes.mapNotNull {
                // Episode falls back to number; missing, zero or negative values are dropped from
                // the list.
                val num = it.episode ?: it.number
                if (num != null && num > 0) num else null
            }

            activity.buildTrackingItem()?.let { target ->
                ScrobbleSync.markSeasonWatched(activity, target, seasonNumber, episodeNumbers, isWatched)
            }
        }

        AccountSyncManager.scheduleSync(activity)

        activity.syncProgress()

        // Show toast
        Toast.makeText(
            activity,
            "Season " + seasonNumber + (if (isWatched) " marked as watched" else " marked as unwatched"),
            Toast.LENGTH_SHORT
        ).show()
    }
}
