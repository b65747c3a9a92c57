/*
 * A two-argument callback whose kind picks an action on the fullscreen guide overlay. Kind 0 opens
 * the channel menu for the focused row's selected programme. Kinds 1 and 2 start catch-up playback
 * at a given time. Any other kind reloads catch-up programmes for a 48-hour window moved later.
 * Arguments arrive untyped and are cast for each kind.
 */
package app.epg2

import android.view.View
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgTimelineRowView
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

internal class GuideOverlayCallback(private val kind: Int, private val overlay: FullscreenGuideOverlay) : Lambda<Any?>(2), Function2<Any?, Any?, Any?> {
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        when (kind) {
            0 -> {
                val channel = arg1 as Channel
                val anchor = arg2 as View
                val epgRow = anchor.findViewById<EpgTimelineRowView>(R.id.epg_row)
                val menu = overlay.categoryFetcher
                // Without a menu the call does nothing.
                if (menu != null) {
                    // If the anchor has no row view, the programme is null and both times fall
                    // back to 0.
                    val segment = epgRow?.let { row ->
                        row.segments.getOrNull(row.selectedIndex)
                    }
                    menu.showChannelMenu(
                        channel,
                        segment?.programme,
                        epgRow?.selectedStart() ?: 0L,
                        epgRow?.selectedEnd() ?: 0L,
                        anchor,
                        false
                    )
                }
            }

            1 -> {
                val channel = arg1 as Channel
                // Any Number type is accepted for the start time.
                val startUnix = (arg2 as Number).toLong()
                FullscreenGuideOverlay.startCatchupPlayback(overlay, channel, startUnix)
            }

            2 -> {
                val channel = arg1 as Channel
                val startUnix = (arg2 as Number).toLong()
                FullscreenGuideOverlay.startCatchupPlayback(overlay, channel, startUnix)
            }

            else -> {
                val channelObj = arg1 as Channel
                val nowUnixValue = (arg2 as Number).toLong()
                // Does nothing while catch-up is already active or when no catch-up hours are set.
                if (overlay.catchupActive || overlay.catchupHours <= 0) {
                    return Unit
                }
                val catCategory = overlay.selectedCategory ?: return Unit
                // Step the window 24 hours later, a 48-hour window
                val laterWindowHours = overlay.catchupHours - 24
                val normalizedWindowHours = if (laterWindowHours < 0) 0 else laterWindowHours
                val anchorNow = FullscreenGuideOverlay.currentHalfHourUnix()
                val effectiveHours = if (normalizedWindowHours < 0) 0 else normalizedWindowHours
                val windowStart = anchorNow - effectiveHours * 3600L
                val windowEndSeconds = windowStart + 172800L
                val newTimeRange = WindowBounds(windowStart, windowEndSeconds, normalizedWindowHours)
                // The anchor is one second past the given time, clamped to the window's first and
                // last second. A time before the window anchors at windowStart.
                val anchorUnix = nowUnixValue + 1L
                val minTime = windowStart
                val maxTime = windowStart + 172799L
                val clampedAnchor = anchorUnix.coerceIn(minTime, maxTime)
                overlay.loadCatchupPrograms(
                    catCategory,
                    newTimeRange,
                    channelObj,
                    clampedAnchor,
                    "overlaySlideLater",
                    false
                )
            }
        }
        // Every branch that completes yields Unit.
        return Unit
    }
}
