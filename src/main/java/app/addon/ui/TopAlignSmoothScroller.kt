/*
 * Smooth-scrolls a target view to the top of the list, offset by the layout manager's top padding,
 * with a fixed speed and a bounded duration.
 */
package app.addon.ui

import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager

class TopAlignSmoothScroller(private val layoutManager: TopAlignLinearLayoutManager, context: Context) : LinearSmoothScroller(context) {
    override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int {
        // With start snapping, adding topPadding leaves that much space above the target instead
        // of placing it flush with the top.
        return super.calculateDyToMakeVisible(view, snapPreference) + layoutManager.topPadding
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Milliseconds per pixel; at 320 dpi this is 42 / 320, about 0.13 ms.
        return 42f / displayMetrics.densityDpi
    }

    /**
     * -1 is SNAP_TO_START on both axes.
     */
    override fun getVerticalSnapPreference(): Int = -1
    override fun getHorizontalSnapPreference(): Int = -1
    override fun calculateTimeForScrolling(dx: Int): Int {
        val duration = super.calculateTimeForScrolling(dx)
        // Example: 400 ms becomes 175 and 20 ms becomes 70.
        return duration.coerceIn(70, 175)
    }
}
