/*
 * After a short wait, resolves one channel's guide row for the catch-up range again and pushes the
 * result into the overlay's row adapter. Before and after the resolve it checks four things: the
 * overlay is visible, catchupHours is above 0, the range start is unchanged and the adapter still
 * shows the same category key. If any check fails, the work is dropped. The channel key is added
 * to the overlay's pending set before resolving.
 */
package app.epg2

import android.view.View
import kotlinx.coroutines.delay
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

class EpgRowRefreshCoroutine(
    private val overlay: FullscreenGuideOverlay,
    private val rangeStartMs: Long,
    private val categoryKey: String?,
    private val channelKey: Pair<Long, Int>,
    private val channel: Channel,
    private val row: EpgRowData,
    private val rangeEndMs: Long,
    private val windowStartMs: Long,
    private val windowEndMs: Long,
) {

    suspend operator fun invoke() {
        // The delay is a suspension point, so a cancellation during the 250 ms wait stops the
        // coroutine before any check or resolve runs.
        delay(250L)
        if (overlay.visibility != View.VISIBLE || overlay.catchupHours <= 0 || overlay.rangeStartMs != rangeStartMs) {
            return
        }
        if (overlay.epgRowAdapter.categoryKey != categoryKey) {
            return
        }

        val pending = overlay.pendingChannelIds
        // Keep the set bounded by dropping the oldest entry
        if (pending.size >= 100) {
            val iterator = pending.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
        pending.add(channelKey)

        val context = overlay.context
        val updatedRow = EpgChannelUtils.launchResolve(
            context,
            channel,
            row,
            rangeStartMs,
            rangeEndMs,
            windowStartMs,
            windowEndMs,
            unlockedCategories = overlay::unlockedCategories,
        )

        // The overlay may have moved on while resolving
        if (updatedRow != null && overlay.visibility == View.VISIBLE && overlay.catchupHours > 0 && overlay.rangeStartMs == rangeStartMs) {
            if (overlay.epgRowAdapter.categoryKey == categoryKey) {
                // The update is anchored at the focused programme's start when that is above 0,
                // and otherwise at the range start.
                val focusedStart = overlay.epgRowAdapter.focusedStart.takeIf { it > 0L }
                val anchorMs = focusedStart ?: rangeStartMs
                overlay.epgRowAdapter.updateProgramme(channel.playlistId, channel.streamId, updatedRow, anchorMs)
            }
        }
    }
}
