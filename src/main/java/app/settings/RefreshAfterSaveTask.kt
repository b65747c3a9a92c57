package app.settings

import android.app.Activity
import app.settings.GroupRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * A null activity counts as alive, so the refresh then depends only on the count.
 */
internal class RefreshAfterSaveTask(
    private val activity: Activity?,
    private val group: GroupRef,
    private val refresher: TvHomeActivity,
    private val updater: RowUpdater,
    private val force: Boolean
) {
    suspend fun run() {
        // The row update runs off the main thread, and its count gates the refresh.
        val intValue = withContext(Dispatchers.IO) {
            GuideRowUpdate(refresher, updater, force).run()
        }

        // Only refresh while the activity is still alive and something changed.
        if (
            !(activity?.isFinishing == true ||
                activity?.isDestroyed == true) &&
            intValue > 0) {
            group.refresh()
        }
    }
}
