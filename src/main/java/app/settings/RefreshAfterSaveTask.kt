package app.settings

import android.app.Activity
import app.home.channels.ActivityRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * A null activity counts as alive, so the refresh then depends only on the count.
 */
internal class RefreshAfterSaveTask(
    private val activity: Activity?,
    private val group: ActivityRef,
    private val refresher: TvHomeActivity,
    private val updater: GroupRef,
    private val force: Boolean
) {
    suspend fun run() {
        // The row update runs off the main thread, and its count gates the refresh.
        val intValue = withContext(Dispatchers.IO) {
            // Every channel of the group is hidden ([force]) or shown again; the count is how many
            // channels the group has.
            val playlist = AppDatabase.getInstance(refresher).playlistDao().getById(updater.playlistId)
            val channels = if (playlist == null) emptyList() else ChannelCache.getInstance(refresher).getCategories(playlist, false)[updater.groupId].orEmpty()
            ChannelStateStore(refresher).setHiddenForIds(updater.playlistId, channels.map { it.streamId }, force)
            channels.size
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
