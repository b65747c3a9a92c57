package app.epg2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

/**
 * Loads the guide's deferred rows in chunks of 64 off the main thread and
 * hands each chunk to the row adapter, as long as the guide still shows the
 * same window and row set.
 */
internal class RowLoaderCoroutine(
    private val activity: EpgGuideActivity,
    private val request: WindowBuildResult,
    private val result: WindowBounds,
    private val rowKey: String,
    private val channels: ArrayList<Channel>,
    private val lookup: ChannelOffsetLookup,
    private val callbacks: EpgGuideCallbacks,
) {
    suspend fun run(): Unit {
        val windowStart = result.startUnix
        // An empty deferredKeys skips the loop; the last chunk may hold fewer than 64 keys.
        for (chunk in request.deferredKeys.chunked(64)) {
            // Stop if the guide was closed, the window changed, or the adapter shows other rows
            if (activity.isFinishing || activity.isDestroyed) break
            if (activity.windowStartUnix != windowStart) break
            if (activity.rowAdapter.categoryKey != rowKey) break

            // Loading runs on Default, and the adapter is updated back on the caller's dispatcher.
            val updates = withContext(Dispatchers.Default) {
                GuideDataLoader(
                    activity, chunk, result.startUnix, result.endUnix, channels,
                    request.programmesByKey, lookup, callbacks,
                ).load()
            }
            // The state is checked again because the guide may have closed or changed while the
            // chunk loaded; a stale chunk is discarded, and the next check ends the loop.
            if (!activity.isFinishing && !activity.isDestroyed && activity.windowStartUnix == windowStart &&
                activity.rowAdapter.categoryKey == rowKey
            ) {
                activity.rowAdapter.replaceChannelRows(rowKey, updates)
            }
        }
    }
}
