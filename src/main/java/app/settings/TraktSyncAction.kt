/*
 * Runs a Trakt sync for one profile on the IO dispatcher. If the layout is still attached, it then
 * toasts the counts or the failure message and rebuilds the tracking section.
 */
package app.settings

import android.widget.LinearLayout
import android.widget.Toast
import app.tracking.SyncResult
import app.tracking.TraktSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

final
class TraktSyncAction(private val activity: SettingsHubActivity, private val profileId: String, private val layout: LinearLayout, private val syncNow: Boolean) {

    suspend operator fun invoke() {
        val result: SyncResult = withContext(Dispatchers.IO) {
            TraktSync.syncTraktData(activity, profileId, true)
        }
        // A layout detached during the sync gets neither the toast nor the rebuild.
        if (!layout.isAttachedToWindow) {
            return
        }
        Toast.makeText(
            activity,
            if (result.ok) "Trakt synced: ${result.summary.movies} movies, ${result.summary.episodes} episodes" else result.message,
            Toast.LENGTH_LONG,
        ).show()
        // The rebuild targets the sync-now row key and passes syncNow through unchanged.
        activity.buildTrackingSection("track:trakt:sync_now", syncNow)
    }
}
