/*
 * Scrolls a horizontal row so that the row's focused item ends up with its left edge at the start
 * padding. When the row's adapter is a ContentRowAdapter, a focused position beyond that adapter's
 * computed visible count aligns on the view at that count instead. The move is animated or instant
 * depending on the `immediate` argument, the two scroll flags and whether the parent has focus. A
 * fixed margin of extra layout space is reserved on both sides.
 */
package tv.mitalin.iptv.ui.addon

import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import app.addon.ui.ContentRowAdapter

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class LeftAlignLinearLayoutManager(
    context: Context?
) : androidx.recyclerview.widget.LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
    val smoothScrollInterpolator = FastOutSlowInInterpolator()
    var userScrollActive = false
    var scrollLocked = false

    override fun requestChildRectangleOnScreen(
        parent: androidx.recyclerview.widget.RecyclerView,
        child: View,
        rect: android.graphics.Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        if (orientation != HORIZONTAL) {
            return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        }
        // Decorated positions can be stale while a layout is pending or running, so the request is
        // refused rather than acted on.
        if (parent.isLayoutRequested() || parent.isComputingLayout) return false
        val position = getPosition(child)
        if (position == -1) return false

        val adapter = parent.getAdapter() as? ContentRowAdapter
        // Without a ContentRowAdapter the limit is Int.MAX_VALUE, so no position exceeds it and
        // the child itself is the target.
        val visibleCount = adapter?.computeVisibleCount() ?: Int.MAX_VALUE
        // Positions past the adapter's limit align on the view at that limit
        val target = if (position > visibleCount) {
            findViewByPosition(visibleCount) ?: child
        } else {
            child
        }

        val lp = target.getLayoutParams() as RecyclerView.LayoutParams
        val left = getDecoratedLeft(target) - lp.leftMargin
        val startPadding = paddingStart
        // Example: decorated left 340, left margin 20 and paddingStart 48 give left 320 and delta
        // 272, so the row scrolls 272 px toward the start.
        val delta = left - startPadding
        if (Math.abs(delta) > 1) {
            // Either flag, an immediate request or an unfocused parent makes the row jump by
            // scrollBy instead of animating for 150 ms.
            if (!immediate && !userScrollActive && !scrollLocked && parent.hasFocus()) {
                parent.smoothScrollBy(delta, 0, smoothScrollInterpolator, 150)
            } else {
                parent.scrollBy(delta, 0)
            }
            return true
        }
        return false
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        // Example: width 1920 gives 480, capped to 320; width 600 gives 150, raised to 220.
        val space = (width / 4).coerceIn(220, 320)
        extraLayoutSpace[0] = space
        extraLayoutSpace[1] = space
    }
}
