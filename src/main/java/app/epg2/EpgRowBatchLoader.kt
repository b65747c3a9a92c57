/*
 * Loads programmes for a batch of channel IDs and hands them to EpgRowsRefresh to redraw the guide
 * rows. The database query runs on the IO dispatcher and the refresh runs on the main dispatcher,
 * so callers can invoke it from any coroutine context. It returns early with no refresh when the
 * set is empty, when the adapter has switched away from rowTag, or when the query finds no
 * programmes.
 */
package app.epg2

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class EpgRowBatchLoader(
    private val activity: EpgGuideActivity,
    private val rowTag: String,
    private val database: AppDatabase,
    private val startTime: Long,
    private val endTime: Long,
) {
    suspend operator fun invoke(batchKey: Long, channelIds: Set<String>) {
        if (channelIds.isEmpty()) return
        val adapter = activity.rowAdapter
        // Results are dropped if the adapter now shows a category other than the one this loader
        // was built for.
        if (adapter.categoryKey != rowTag) return

        val programmesByChannel = withContext(Dispatchers.IO) {
            // Grouping by channelTvgId keys the map per channel; channels with no programmes in
            // the window get no entry.
            database.epgDao().getTimelineProjectionForChannelsWithFallback(channelIds.toList(), startTime, endTime).groupBy { it.channelTvgId }
        }
        if (programmesByChannel.isEmpty()) return

        val recordingStore = RecordingStore(activity)
        val groupSettings = GroupSettingsStore(activity)
        val um = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val pm = activity.packageManager
        // Any one of the three checks marks the device as a TV, and refresh receives the negation.
        val isTv = (um != null && um.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

        // Main.immediate runs the refresh without another dispatch when the caller is already on
        // the main thread.
        withContext(Dispatchers.Main.immediate) {
            EpgRowsRefresh(activity, rowTag, channelIds, programmesByChannel, !isTv, groupSettings, startTime, endTime, recordingStore).refresh()
        }
    }
}
