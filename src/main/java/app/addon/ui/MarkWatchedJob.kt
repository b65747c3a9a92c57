/*
 * Marks one video as watched or unwatched. It saves the status locally on the IO dispatcher, then
 * builds a watch entry from the activity's meta detail. Next it either scrobbles a stop or clears
 * the watched mark in the background, requests an account sync, reloads the activity's playback
 * state and shows a confirming toast.
 */
package app.addon.ui

import android.widget.Toast
import app.kotlin.SyncCoordinator
import app.tracking.ScrobbleSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class MarkWatchedJob(
    private val itemId: String,
    private val videoId: String,
    private val videoName: String,
    private val activity: AddonDetailActivity,
    private val watched: Boolean
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            WatchedStatusSaver(videoId, activity.contentType, activity.contentId, activity, watched).save()
        }
        // The year keeps only its first four characters, so "2019-2021" becomes 2019, and a
        // non-numeric start gives null.
        val watchItem = SyncCoordinator.buildWatchEntry(
            itemId,
            videoName,
            false, null, null, null,
            year = activity.metaDetail?.year?.take(4)?.toIntOrNull(),
            imdbId = activity.metaDetail?.imdbId,
            tmdbId = activity.metaDetail?.tmdbId
        )
        if (watched) {
            ScrobbleSync.scrobbleStopInBackground(activity, watchItem)
        } else {
            ScrobbleSync.clearWatchedInBackground(activity, watchItem)
        }
        AccountSyncManager.requestSync(activity)
        activity.loadPlaybackState()
        
        Toast.makeText(activity, if (watched) "Marked as watched" else "Marked as unwatched", Toast.LENGTH_SHORT).show()
    }
}
