/*
 * For premium users, scrolls this horizontal list so the focused child lines up with the start
 * edge, clamped so the last child never moves in past the end padding; other users get the default
 * focus scrolling. Extra layout space is added on both sides, and smoothScrollDisabled forces
 * instant scrolls.
 */
package app.sports.hub

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class EdgeScrollLayoutManager(private val activity: tv.mitalin.iptv.ui.sports.SportsHubActivity) : LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false) {
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: android.graphics.Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        if (!this.activity.isPremium()) {
            return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        }
        // There is no scroll while a layout is pending or running, or for a child with no adapter
        // position.
        if (parent.isLayoutRequested || parent.isComputingLayout) {
            return false
        }
        if (getPosition(child) == -1) {
            return false
        }
        // Align the focused child with the start edge, but never scroll past the last child
        val p = child.layoutParams as RecyclerView.LayoutParams
        // A positive dx means the child, margin included, sits to the right of the start padding.
        var dx = getDecoratedLeft(child) - p.leftMargin - paddingStart
        if (dx > 0 && childCount > 0) {
            val lastChild = getChildAt(childCount - 1)
            if (lastChild != null) {
                val lp = lastChild.layoutParams as RecyclerView.LayoutParams
                // Example: a last child ending at 1300, with width 1280 and paddingEnd 20, gives
                // maxDx 40, so a dx of 200 is clamped to 40. A negative maxDx allows no leftward
                // scroll at all.
                val maxDx = (getDecoratedRight(lastChild) + lp.rightMargin) - (width - paddingEnd)
                if (maxDx < 0) {
                    val smoothMaxDx = 0
                    if (dx > 0) {
                        dx = smoothMaxDx
                    }
                } else if (dx > maxDx) {
                    dx = maxDx
                }
            }
        }
        if (abs(dx) > 1) {
            // The scroll is instant when asked, when smooth scrolling is off or when the list
            // lacks focus; otherwise it is animated over 140 ms.
            if (immediate || this.smoothScrollDisabled || !parent.hasFocus()) {
                parent.scrollBy(dx, 0)
            } else {
                parent.smoothScrollBy(dx, 0, smoothScroller, 140)
            }
            return true
        }
        return false
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        val extra = this.activity.dpToPx(232)
        extraLayoutSpace[1] = extra
        extraLayoutSpace[0] = extra
    }

    var smoothScrollDisabled = false
    private val smoothScroller = android.view.animation.DecelerateInterpolator()
}
