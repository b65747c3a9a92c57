/*
 * Works as a coroutine body that re-resolves one channel's programmes for a time window. It then
 * applies the result to the FullscreenGuideOverlay only if the overlay still shows that window and
 * category. After updating the row, it scrolls the timeline so the programme covering targetUnix
 * starts at the left edge.
 */
package app.epg2

import android.view.View
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

class ProgrammePositionSync(
        private val overlay: FullscreenGuideOverlay,
        private val channel: Channel,
        private val row: EpgRowData,
        private val range: WindowBounds,
        private val fromUnix: Long,
        private val offsetProvider: ChannelOffsetLookup,
        private val categoryKey: String,
        private val targetUnix: Long,
        private val pixelsPerMinute: Float,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Re-resolves the channel row for [range]; if the overlay is still visible on the same range
     * and category, updates the row and scrolls to the programme covering [targetUnix].
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val repair = EpgChannelUtils.launchResolve(overlay.context, channel, row, range.startUnix, range.endUnix, fromUnix, offsetProvider(channel), unlockedCategories = overlay::unlockedCategories)
        // The result is discarded if the overlay was hidden, or its range or category changed
        // while the resolve ran.
        if (repair == null || overlay.visibility != View.VISIBLE || overlay.rangeStartMs != range.startUnix ||
            overlay.epgRowAdapter.categoryKey != categoryKey
        ) return

        // A segment covers targetUnix when start <= target < end, so a programme ending exactly at
        // the target is skipped.
        val focused = repair.segments.firstOrNull { targetUnix < it.endUnix && it.startUnix <= targetUnix }
        val anchor = focused?.startUnix ?: targetUnix
        overlay.epgRowAdapter.updateProgramme(channel.playlistId, channel.streamId, repair, targetUnix)
        // For example, an anchor 5400 s after range start at 4 px per minute gives 90 × 4 = 360
        // px. Negative results become 0, and a non-positive scale gives 0.
        val offset = if (pixelsPerMinute <= 0f) 0 else (((anchor - range.startUnix) / 60f) * pixelsPerMinute).toInt().coerceAtLeast(0)
        overlay.progressModel.setValue(offset, "overlayXtreamPast", false)
    }
}
