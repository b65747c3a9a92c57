/*
 * Converts a seconds value, relative to the activity's windowStartUnix, into pixels and passes it
 * to timelineScroller.
 */
package app.epg2

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

/** Scrolls the guide grid to the pixel offset of a timeline position given in seconds. */
public class EpgGuideSeekHandler(public val activity: EpgGuideActivity, public val epgPixelsPerMinute: Float) : Lambda<Any>(1), (Any?) -> Any {
    override fun invoke(value: Any?): Any {
        val w = value as Number
        val ws = w.toLong()
        with(activity) {
            val anchor = windowStartUnix
            if (anchor > 0 && epgPixelsPerMinute > 0f) {
                // For example, 5400 s after the anchor is 90 minutes; at 4 px per minute that
                // gives 360 px. Times before the anchor clamp to 0.
                val minutes = ((ws - anchor) / 60f * epgPixelsPerMinute).toInt().coerceAtLeast(0)
                // Animation follows the channel-scrolling appearance setting.
                timelineScroller.setValue(minutes, "guide-shift", AppearanceSettings(activity).isAnimatedChannelScrolling())
            }
        }
        return Unit
    }
}
