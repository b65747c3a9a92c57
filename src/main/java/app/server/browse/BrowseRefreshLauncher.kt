/*
 * Syncs continue-watching and the account profile off the main thread, then, only if the activity
 * is still alive and resumed, either rebuilds the rows or shows the empty state and loads a page
 * of rows.
 */
package app.server.browse

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Runs the post-connect browse refresh: sync via [ContinueWatchingSyncer], then refresh the rows or show the
 * empty state.
 */
class BrowseRefreshLauncher(
    private val activity: ServersBrowseActivity,
) {

    suspend fun refresh() {
            val mergedCount = Ref.BooleanRef()
            withContext(Dispatchers.IO) {
                ContinueWatchingSyncer(activity, mergedCount).sync()
            }
            // Checked after the sync returns, so no UI work runs on an activity that finished or
            // left the foreground meanwhile.
            if (activity.isFinishing || activity.isDestroyed) return
            if (!activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
            // Set true only when a session exists and the profile check reported an update without
            // throwing; otherwise it stays false.
            if (mergedCount.element) {
                activity.refreshRows()
            } else {
                activity.updateEmptyState()
                activity.loadRowsPage()
            }
    }
}
