/*
 * Loads a past-window timeline for one channel and, if the guide has not moved on, puts it into
 * the row adapter and scrolls the timeline toward the programme airing at nowUnix. The checks
 * after the resolve step guard against the activity closing, or the window or category changing,
 * while the lookup ran.
 */
package app.epg2

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

/**
 * Fetches the programme timeline for a channel and, if the guide still shows
 * the same window and category, updates the row and stores a scroll offset
 * for the segment airing at [nowUnix].
 */
internal class PastProgrammeScroller(
    private val activity: EpgGuideActivity,
    private val channel: Channel,
    private val row: EpgRowData,
    private val range: WindowBounds,
    private val windowStart: Long,
    private val streamIdProvider: ChannelOffsetLookup,
    private val labelProvider: EpgGuideCallbacks,
    private val categoryId: String,
    private val nowUnix: Long,
    private val pixelsPerMinute: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val streamId = streamIdProvider.invoke(channel)
        val streamUrl = labelProvider.invoke(channel) as String?
        val pastTimeline = EpgChannelUtils.launchResolve(
            activity,
            channel,
            row,
            range.startUnix,
            range.endUnix,
            windowStart,
            streamId,
            streamUrl,
        ) ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        if (activity.windowStartUnix != range.startUnix) return
        val rowAdapter = activity.rowAdapter
        if (rowAdapter.categoryKey != categoryId) return
        // Segments are treated as half-open, so a segment ending exactly at nowUnix is skipped; if
        // no segment covers nowUnix, the offset is taken from nowUnix itself.
        val center = pastTimeline.segments
            .firstOrNull { it.startUnix <= nowUnix && nowUnix < it.endUnix }
            ?.startUnix
            ?: nowUnix
        rowAdapter.updateProgramme(channel.playlistId, channel.streamId, pastTimeline, nowUnix)
        // A centre 90 minutes after the window start at 4 px per minute gives an offset of 360.
        // Centres before the start clamp to 0, and a non-positive scale gives 0.
        val offset = if (pixelsPerMinute > 0f) {
            (((center - range.startUnix) / 60f) * pixelsPerMinute).toInt().coerceAtLeast(0)
        } else {
            0
        }
        activity.timelineScroller.setValue(offset, "guideXtreamPast", false)
    }
}
