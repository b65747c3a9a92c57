/*
 * Lays out a vertical grid so that, on TV devices, the focused card's top sits at the top padding
 * edge. During layout it re-anchors on the first position of the topmost row, focus rectangle
 * requests jump or smooth-scroll the card to the top, and after each layout the focused card is
 * checked again and corrective tasks are posted. The scroll-to-position overrides set
 * alignPending, which skips the row re-anchoring for the next real layout pass. needsRealign
 * carries a request that could not be measured from requestChildRectangleOnScreen into
 * onLayoutCompleted.
 */
package tv.mitalin.iptv.ui.vod

import app.addon.ui.RecyclerFocusTask
import app.vod.BottomSpacingDecoration
import app.vod.FocusScrollRunnable
import android.view.animation.DecelerateInterpolator

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.os.SystemClock
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.max

/** Keeps grid rows top-aligned while navigating on TV */
class TopAlignGridLayoutManager(
    val context: Context,
    spanCount: Int
) : GridLayoutManager(context, spanCount) {

    val alignScrollListener = BottomSpacingDecoration(spanCount, this)
    /**
     * Set by both scroll-to-position overrides so that the next non-prelayout onLayoutChildren
     * keeps the requested position instead of re-anchoring on the current top row.
     */
    var alignPending = false

    override fun scrollToPosition(position: Int) {
        alignPending = true
        super.scrollToPosition(position)
    }

    /**
     * Free height left below the last item: the inner viewport height minus that item's height and
     * margins, floored at 0. A change in this value posts a RecyclerFocusTask.
     */
    var realignTop: Int = 0
    val smoothScrollInterpolator = DecelerateInterpolator()
    /**
     * Uptime of the last scroll made by requestChildRectangleOnScreen; a request arriving within
     * 150 ms of it counts as continuous and jumps instead of animating.
     */
    var lastScrollTime: Long = 0

    /** Set when a child rectangle request arrives before the child can be aligned. */
    var needsRealign = false

    /**
     * Extra space is the larger of half the height and 260dp, with twice that amount on the end
     * side. Example: height 1080 at density 2 gives max(540, 520) = 540 before the first item and
     * 1080 after the last.
     */
    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        super.calculateExtraLayoutSpace(state, extraLayoutSpace)
        val smallItems = (260 * context.resources.displayMetrics.density).toInt()
        val extra = max(height / 2, smallItems)
        extraLayoutSpace[0] = max(extraLayoutSpace[0], extra)
        extraLayoutSpace[1] = max(extraLayoutSpace[1], extra * 2)
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        if (!isTelevision(view.context)) return
        // The decoration is only attached on TV; onDetachedFromWindow removes it whether or not it
        // was added.
        view.addItemDecoration(alignScrollListener)
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        view.removeItemDecoration(alignScrollListener)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Picks, among children whose bottom reaches more than 20px below the top padding, the one
        // with the smallest margin-adjusted top. It is skipped when a scroll request is pending,
        // during prelayout or a smooth scroll, or when nothing is laid out.
        if (!alignPending && orientation == RecyclerView.VERTICAL && childCount > 0 && !state.isPreLayout && !isSmoothScrolling) {
            val toppiest = (0 until childCount)
                .mapNotNull { getChildAt(it) }
                .filter { getDecoratedBottom(it) + (it.layoutParams as RecyclerView.LayoutParams).bottomMargin > paddingTop + 20 }
                .minByOrNull { getDecoratedTop(it) - (it.layoutParams as RecyclerView.LayoutParams).topMargin }
            if (toppiest != null) {
                val top = getPosition(toppiest)
                if (top != -1) {
                    // Example: spanCount 4 and topmost position 10 give column 2, so the anchor is
                    // position 8 at the child's current offset; max(1, …) keeps a zero span from
                    // dividing by zero.
                    val columnIndex = top % max(1, spanCount)
                    // This calls super directly because the override would set alignPending and
                    // suppress the next re-anchoring.
                    super.scrollToPositionWithOffset(
                        top - columnIndex,
                        getDecoratedTop(toppiest) - (toppiest.layoutParams as RecyclerView.LayoutParams).topMargin - paddingTop
                    )
                }
            }
        }
        super.onLayoutChildren(recycler, state)
        // alignPending is only consumed by a real pass, so a predictive-animation prelayout leaves
        // the pending request intact.
        if (state.isPreLayout) return
        alignPending = false
    }

    override fun onLayoutCompleted(state: RecyclerView.State) {
        super.onLayoutCompleted(state)

        val itemView = getChildAt(0) ?: return
        val recyclerView = itemView.parent as? RecyclerView ?: return
        if (!isTelevision(recyclerView.context)) return

        // The last adapter item is measured when it is laid out; otherwise the first child stands
        // in.
        val lastChild = findViewByPosition(itemCount - 1)
        val child = lastChild ?: itemView
        val layoutParams = child.layoutParams as? RecyclerView.LayoutParams
        val realignBottom = child.height + (layoutParams?.topMargin ?: 0) + (layoutParams?.bottomMargin ?: 0)
        // Example: height 1000, paddings 40 and 60, item 300 tall with 10px margins gives 1000 -
        // 100 - 320 = 580.
        val newAlignTop = max(0, height - paddingTop - paddingBottom - realignBottom)

        if (realignTop != newAlignTop || (findViewByPosition(itemCount - 1) != null && getBottomDecorationHeight(child) != newAlignTop)) {
            realignTop = newAlignTop
            recyclerView.post(RecyclerFocusTask(recyclerView, 5))
        }

        recyclerView.findFocus()
            ?.let(recyclerView::findContainingItemView)
            ?.let(recyclerView::getChildViewHolder)
            ?.itemView
            ?.let { focused -> (focused.layoutParams as? RecyclerView.LayoutParams)?.let { Pair(focused, it) } }
            ?.let { (focused, layoutParams) ->
                val focusedItemDelta = getDecoratedTop(focused) - layoutParams.topMargin - paddingTop

                // A request deferred by requestChildRectangleOnScreen realigns even while the list
                // is still scrolling.
                if (needsRealign) {
                    needsRealign = false
                    if (Math.abs(focusedItemDelta) > 1) {
                        recyclerView.post(FocusScrollRunnable(focused, this, recyclerView))
                    }
                } else if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE
                    && Math.abs(focusedItemDelta) > 1
                ) {
                    recyclerView.post(FocusScrollRunnable(focused, recyclerView, this))
                }
            }
    }

    override fun scrollToPositionWithOffset(position: Int, offset: Int) {
        alignPending = true
        super.scrollToPositionWithOffset(position, offset)
    }

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        val context = parent.context
        // On non-TV devices the default superclass scrolling is used.
        if (!isTelevision(context)) {
            return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        }
        // The child cannot be measured during layout or before it has height, so alignment is left
        // to onLayoutCompleted and false reports that no scroll happened.
        if (parent.isComputingLayout || child.height <= 0) {
            needsRealign = true
            return false
        }
        val params = child.layoutParams as RecyclerView.LayoutParams
        var itemDelta = getDecoratedTop(child) - params.topMargin - paddingTop
        if (Math.abs(itemDelta) > 1) {
            val uptime = SystemClock.uptimeMillis()
            val timeSinceLastScroll = uptime - lastScrollTime
            val continuousScrolling = timeSinceLastScroll < 150L
            lastScrollTime = uptime
            // The list jumps when the request is immediate, keys repeat within 150 ms, the
            // RecyclerView lacks focus or a scroll is already running; otherwise it animates over
            // 175 ms with deceleration.
            if (immediate || continuousScrolling || !parent.hasFocus() || parent.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                parent.stopScroll()
                parent.scrollBy(0, itemDelta)
            } else {
                parent.smoothScrollBy(0, itemDelta, smoothScrollInterpolator, 175)
            }
            return true
        }
        return false
    }

    /** True on TV-mode or leanback/television devices. */
    private fun isTelevision(context: Context): Boolean {
        // UI mode is checked first; the leanback and television features also count for devices
        // not currently reporting TV mode.
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (manager != null && manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        val packageManager = context.packageManager
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }
}
