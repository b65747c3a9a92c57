package app.home.channels

import app.epg2.EpgChannelUtils
import app.epg2.EpgRowData
import app.epg2.WindowBounds
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Resolves Xtream catch-up entries for a channel, then scrolls the guide to the position
 * of the programme that contains the target timestamp.
 */
class EpgHistoryScrollJob(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val epgData: EpgRowData,
    private val timeWindow: WindowBounds,
    private val windowStart: Long,
    private val offsetProvider: EpgOffsetLookup,
    private val epgKey: String,
    private val timestamp: Long,
    private val zoomFactor: Float,
) {
    /**
     * Loads Xtream catch-up data for [channel], then scrolls the EPG to the
     * programme targeted by [timestamp]. Guards against stale focus: bails if the activity
     * is going away, or the time window or category changed before the fetch returned.
     */
    suspend fun scrollToTimestamp() {
        // The offset is looked up per channel and passed to launchResolve along with the window
        // bounds.
        val userMinutesOffset = offsetProvider(channel)

        // A null result ends the job with no scroll and no preview update.
        val resolvedData = EpgChannelUtils.launchResolve(
            activity, channel, epgData,
            timeWindow.startUnix, timeWindow.endUnix,
            windowStart, userMinutesOffset
        ) ?: return

        // Bail if the user navigated away or the category changed while we were loading
        if (activity.isFinishing || activity.isDestroyed ||
            activity.lastFocusTime != timeWindow.startUnix ||
            activity.epgRowAdapter.categoryKey != epgKey
        ) return

        // Advance to the programme boundary that contains target; fall back to target itself
        val scrollStart = resolvedData.segments
            .find { timestamp < it.endUnix && it.startUnix <= timestamp }
            ?.startUnix ?: timestamp

        // The adapter gets the resolved segments before scrolling, so the row shows them when the
        // scroll lands.
        activity.epgRowAdapter.updateProgramme(
            channel.playlistId, channel.streamId, resolvedData, timestamp
        )

        // Pixels are minutes from window start times zoomFactor. Example: scrollStart 1800 s after
        // startUnix at zoom 4 gives (1800/60)*4 = 120. Starts before the window clamp to 0, and a
        // non-positive zoom always scrolls to 0.
        val targetScroll = if (zoomFactor <= 0f) 0 else (((scrollStart - timeWindow.startUnix) / 60f) * zoomFactor).toInt().coerceAtLeast(0)
        activity.epgScrollController.setValue(
            targetScroll, "xtreamPastHistory", false
        )

        // This uses the same containment test as scrollStart. If no segment holds timestamp, the
        // preview gets a null programme.
        val finalProg = resolvedData.segments
            .find { timestamp < it.endUnix && it.startUnix <= timestamp }?.programme
        activity.updatePreview(channel, finalProg)
    }
}
