/*
 * Scroll view whose behaviour depends on kind. Kind 0 caps its height at 80% of the screen, and
 * kind 1 at 75% with a 160dp floor. Kind 2 instead recentres on focused content when
 * SportsHubActivity enables it. All other cases use ScrollView's defaults.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.ScrollView
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * [ScrollView] whose height cap (kinds 0 and 1) or focus scrolling (kind 2)
 * depends on [kind].
 */
class SizedScrollView(private val hostContext: Context, private val kind: Int) : ScrollView(hostContext) {

    override fun computeScrollDeltaToGetChildRectOnScreen(rect: Rect): Int {
        return when (kind) {
            2 -> {
                // Keeps the focused rect centred vertically, within the scroll range.
                if ((hostContext as SportsHubActivity).isCenterScrollEnabled() && childCount != 0 && height > 0) {
                    // Example: a 2000-tall child, height 800 and no padding give maxScroll 1200. A
                    // rect spanning 1000-1100 centres at 1050, for a target of 650, so with
                    // scrollY 300 the delta is 350.
                    val maxScroll = (getChildAt(0).height - height + paddingTop + paddingBottom).coerceAtLeast(0)
                    ((rect.top + rect.bottom) / 2 - height / 2).coerceIn(0, maxScroll) - scrollY
                } else {
                    super.computeScrollDeltaToGetChildRectOnScreen(rect)
                }
            }
            else -> super.computeScrollDeltaToGetChildRectOnScreen(rect)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (kind) {
            0 -> {
                val cap = (DisplayHelper.getScreenHeight(hostContext) * 0.8f).toInt()
                val size = View.MeasureSpec.getSize(heightMeasureSpec)
                // The smaller of cap and the parent's size is passed as AT_MOST. For example,
                // screen 1000 gives cap 800, and a parent size of 600 passes 600.
                super.onMeasure(
                    widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(if (cap > size) size else cap, View.MeasureSpec.AT_MOST),
                )
            }
            1 -> {
                val activity = hostContext as Activity
                var cap = (DisplayHelper.getScreenHeight(activity) * 0.75f).toInt()
                val minHeight = DisplayHelper.dpToPx(activity, 160)
                if (cap < minHeight) cap = minHeight
                val mode = View.MeasureSpec.getMode(heightMeasureSpec)
                val size = View.MeasureSpec.getSize(heightMeasureSpec)
                // An UNSPECIFIED parent size is ignored. For example, screen 1000 gives cap 750:
                // UNSPECIFIED passes 750, while AT_MOST 600 passes 600.
                val pass = if (mode != View.MeasureSpec.UNSPECIFIED && cap > size) size else cap
                super.onMeasure(
                    widthMeasureSpec,
                    View.MeasureSpec.makeMeasureSpec(pass, View.MeasureSpec.AT_MOST),
                )
            }
            else -> super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
