/*
 * Loads a Trakt sync summary for a profile on the IO dispatcher and writes its status text into
 * the second child of the detail row.
 */
package app.settings

import android.widget.LinearLayout
import android.widget.TextView
import app.tracking.TraktSyncCache
import app.tracking.TraktSyncSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

final
class ProfileStatsUpdater(private val row: LinearLayout, private val activity: SettingsHubActivity, private val profileId: String, private val detailRow: LinearLayout) {

    suspend operator fun invoke() {
        @Suppress("UNCHECKED_CAST")
        val summary: TraktSyncSummary = withContext(
            Dispatchers.IO,
            PlaylistCacheAction(activity, profileId, null) as suspend CoroutineScope.() -> TraktSyncSummary,
        )
        // Nothing is shown if the row left the window, another profile became active while
        // loading, or the summary has no sync time (zero or less).
        if ((!row.isAttachedToWindow || activity.profileManager.activeProfile != profileId) || summary.lastSyncedAtMs <= 0L) {
            return
        }
        (detailRow.getChildAt(1) as? TextView)?.setText(SettingsHubActivity.describeSyncStatus(activity, summary))
    }
}
