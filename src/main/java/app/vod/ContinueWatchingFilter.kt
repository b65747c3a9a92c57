/*
 * Rebuilds the leading rows of the browse screen. When continue watching is off, it drops the
 * "continue_watching" and "up_next" rows. Otherwise it builds fresh progress rows on the IO
 * dispatcher and puts them before the remaining base rows. Either way, the adapter and the shared
 * session cache change only when the new list differs from baseRows, and only while the activity
 * is neither finishing nor destroyed.
 */
package app.vod

import app.addon.ui.BrowseRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

public suspend fun ContinueWatchingFilter(activity: VodBrowseActivity,
                                          baseRows: List<BrowseRow>,
                                          playlistId: String,
                                          snapEpoch: Long) {
    // With continue watching disabled, only strip the continue-watching
    // and up-next rows from the current rows.
    if (!activity.layoutStore.continueWatchingEnabled) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            val filteredRows = baseRows.filterNot { row ->
                row.key == "continue_watching" ||
                    row.key == "up_next"
            }
            // Comparing the lists avoids a redundant adapter refresh when neither row was present.
            if (filteredRows != baseRows) {
                activity.homeAdapter.updateRows(filteredRows)
                VodBrowseActivity.sessionCache =
                    VodBrowseActivity.sessionCache?.withRows(filteredRows)
            }
        }
        return
    }

    // Build the fresh continue-watching rows off the main thread, then
    // publish them with a single update to the adapter.
    val progressRows = withContext(Dispatchers.IO) {
        buildContinueWatchingRows(
            context = activity,
            playlistId = playlistId,
            snapEpoch = snapEpoch,
        )
    }
    // The activity may have closed while the IO work ran, so this is checked again before touching
    // the adapter.
    if (activity.isFinishing || activity.isDestroyed) return
    val filteredBase = baseRows.filterNot { row ->
        row.key == "continue_watching" ||
            row.key == "up_next"
    }
    val finalRows = progressRows + filteredBase
    if (finalRows != baseRows) {
        activity.homeAdapter.updateRows(finalRows)
        VodBrowseActivity.sessionCache =
            VodBrowseActivity.sessionCache?.withRows(finalRows)
    }
}
