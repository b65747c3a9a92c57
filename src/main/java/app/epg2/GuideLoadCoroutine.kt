package app.epg2

import android.util.Log
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

/**
 * Builds the guide rows for a time window off the main thread, installs them
 * in the row adapter, scrolls to the cell that spans `nowUnix`, and then
 * starts past-programme loading and the deferred row loader when needed.
 * `activity.loading` is cleared on every way out.
 */
internal class GuideLoadCoroutine(
    private val activity: EpgGuideActivity,
    private val channels: ArrayList<Channel>,
    private val startChannelIndex: Int,
    private val result: WindowBounds,
    private val lookup: ChannelOffsetLookup,
    private val callbacks: EpgGuideCallbacks,
    private val rowKey: String,
    private val nowUnix: Long,
    private val action: String,
    private val pixelsPerMinute: Float,
    private val channel: Channel,
    private val archiveAllowed: Boolean,
) {
    suspend fun run(): Unit {
        try {
            val request = withContext(Dispatchers.Default) {
                EpgCacheBuilder.build(
                    activity, result.startUnix, result.endUnix, channels, callbacks,
                    startChannelIndex, lookup,
                )
            }
            // Stale? drop it. The adapter may have been replaced while we
            // were off the main thread.
            if (activity.isFinishing || activity.isDestroyed || activity.rowAdapter.categoryKey != rowKey) {
                activity.loading = false
                return
            }
            // A row count that differs from channels means this result no longer fits the adapter,
            // so it is dropped.
            if (activity.rowAdapter.rows.size != channels.size) {
                activity.loading = false
                return
            }

            // The window must be set before the header and now-line refreshes and before the row
            // loader starts, since that loader compares windowStartUnix with result.startUnix.
            activity.pastHoursBack = result.pastHoursBack
            activity.windowStartUnix = result.startUnix
            activity.windowEndUnix = result.endUnix
            activity.refreshTimeHeader()
            activity.refreshNowLine()
            val row = request.rows.getOrNull(startChannelIndex)
            // Find the time segment that already spans `nowUnix` so we can
            // focus that exact cell.
            val segment = row?.segments?.firstOrNull {
                nowUnix >= it.startUnix && nowUnix < it.endUnix
            }
            // The floor is taken from the segment's start, not from the epoch: a start of 1000 and
            // now of 8500 give 7200 + 1000 = 8200.
            val focusStartUnix: Long = when {
                segment == null -> nowUnix
                segment.programme != null -> segment.startUnix
                segment.isTrailingBlank ->
                    EpgSegment.snapTrailingStep(
                        segment.startUnix, segment.endUnix, result.startUnix, nowUnix,
                    )
                nowUnix < segment.startUnix -> segment.startUnix
                nowUnix >= segment.endUnix -> segment.endUnix
                // Floor to the hour within the empty segment.
                else -> (nowUnix - segment.startUnix) / 3600 * 3600 + segment.startUnix
            }
            // For a back reset with no past hours, jump directly to offset 0.
            val focusNewOffset = if (result.pastHoursBack != 0 || action != "guideBackReset") {
                // For example, 5400 s past the window start at 4 px per minute gives 90 × 4 = 360;
                // a negative offset clamps to 0.
                if (pixelsPerMinute <= 0f) 0 else ((focusStartUnix - result.startUnix) / 60f * pixelsPerMinute).toInt().coerceAtLeast(0)
            } else {
                0
            }

            // Swap into the UI.
            activity.rowAdapter.setChannelRows(rowKey, request.rows, Pair(channel.playlistId, channel.streamId), nowUnix)
            activity.timelineScroller.setValue(focusNewOffset, action, false)
            // loading is cleared before the follow-up jobs start, so they never hold it.
            activity.loading = false

            // Kick off past-programme enrichment now that the live EPG
            // rows are on-screen.
            if (archiveAllowed && row != null && channel.tvArchive == 1) {
                val elements = Pair(channel.playlistId, channel.streamId)
                val playlist = activity.playlists.firstOrNull { it.id == channel.playlistId }
                val isXtream = playlist != null && playlist.type == 0
                val requestUnix = System.currentTimeMillis() / 1000
                // A pair already in recentPairs is not enriched again while it stays there.
                if (isXtream && !activity.recentPairs.contains(elements)) {
                    // Keep at most 100 recent channels; drop the oldest.
                    if (activity.recentPairs.size >= 100) {
                        // The element dropped is whichever one the iterator yields first.
                        val iterator = activity.recentPairs.iterator()
                        if (iterator.hasNext()) { iterator.next(); iterator.remove() }
                    }
                    activity.recentPairs.add(elements)
                    activity.lastFocusKey = elements
                    // Only the newest job is kept in pastScrollJob.
                    activity.pastScrollJob = activity.lifecycleScope.launch {
                        PastProgrammeScroller(
                            activity, channel, row, result, requestUnix, lookup,
                            callbacks, rowKey, nowUnix, pixelsPerMinute,
                        ).invoke(this)
                    }
                }
            }

            // If a deferred row load is needed, run it now in the background.
            if (request.deferredKeys.isNotEmpty()) {
                activity.rowJob = activity.lifecycleScope.launch {
                    RowLoaderCoroutine(
                        activity, request, result, rowKey, channels,
                        lookup, callbacks,
                    ).run()
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it still propagates after loading is cleared.
            activity.loading = false
            throw e
        } catch (e: Throwable) {
            // Any other failure leaves the current rows in place and is logged.
            Log.e("GuideLoadCoroutine", "Guide rows could not be built or installed", e)
            activity.loading = false
        }
    }
}
