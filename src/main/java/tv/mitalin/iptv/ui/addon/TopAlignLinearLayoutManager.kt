/*
 * Scrolls a vertical list on TV devices so that the focused row's top lands at paddingTop plus
 * topPadding. Focus requests reach requestChildRectangleOnScreen, which computes the scroll
 * distance. It either animates that scroll or jumps, and it records the target position so that
 * repeat requests are ignored while a settle is under way. In stickToTop mode, an item decoration
 * and an attach listener are added when the list attaches. After each layout, onLayoutCompleted
 * recomputes the bottom space the last row needs and posts follow-up tasks when that space
 * changes. onLayoutChildren re-anchors the first row that still reaches below the top inset,
 * unless a scrollToPosition call has set suppressAutoAlign.
 */
package tv.mitalin.iptv.ui.addon

import android.content.res.Configuration
import app.cast.BackgroundTask

import app.addon.ui.RecyclerFocusTask
import app.addon.ui.TopAlignItemDecoration
import app.addon.ui.TopAlignSmoothScroller

import android.app.UiModeManager
import android.content.Context
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class TopAlignLinearLayoutManager(
    val topPadding: Int,
    context: Context,
    val stickToTop: Boolean
) : androidx.recyclerview.widget.LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
    val scrollInterpolator = android.view.animation.PathInterpolator(0.22f, 1f, 0.36f, 1f)
    var userTouchScrolling = false
    var programmaticScrolling = false
    /**
     * Holds the position of a scroll in progress; onScrollStateChanged resets it on idle. While it
     * is set, focus requests for the same position are skipped.
     */
    var pendingScrollPosition = RecyclerView.NO_POSITION
    /**
     * Set by every scrollToPosition variant so the next layout does not override the requested
     * position with its own anchoring.
     */
    var suppressAutoAlign = false
    /**
     * The bottom space computed by the last onLayoutCompleted; 0 means none has been stored yet.
     */
    var lastAnchorOffset = 0
    /**
     * Set when a new anchor offset is stored. The next consistent layout clears it and posts a
     * task for the focused row.
     */
    var needsRealign = false
    /**
     * Only read in non-stickToTop mode, to skip a second request for the child already handled.
     */
    var lastFocusedChild: View? = null
    /**
     * Registered only in stickToTop mode, in onAttachedToWindow.
     */
    val attachStateListener = TopAlignAttachListener(this)
    /** Gives the last row the bottom space [lastAnchorOffset] that onLayoutCompleted checks for. */
    private val anchorDecoration = TopAlignItemDecoration(this)

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: android.graphics.Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        // Alignment only applies on TV devices
        val context = parent.getContext()
        // "uimode" is the UI mode service name; a null or non-UiModeManager result falls through
        // to the feature checks.
        val manager = context.getSystemService("uimode") as? UiModeManager
        // A device that fails the television UI mode check still counts as TV
        // if it has the leanback or television feature.
        if (manager == null || manager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            val packageManager = context.getPackageManager()
            if (!packageManager.hasSystemFeature("android.software.leanback")
                && !packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                // On non-TV devices the request is reported as unhandled and nothing scrolls.
                return false
            }
        }
        if (orientation != VERTICAL) {
            return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        }
        if (parent.isComputingLayout || child.getHeight() <= 0) return false
        val position = getPosition(child)
        // State 2 is settling: a request for a row that is already the target of a running
        // animation would restart it, so it is dropped.
        if (position == pendingScrollPosition && (isSmoothScrolling || parent.getScrollState() == 2)) {
            return false
        }
        if (!stickToTop) {
            if (lastFocusedChild === child) return false
            lastFocusedChild = child
            val lp = child.getLayoutParams() as RecyclerView.LayoutParams
            val childTop = getDecoratedTop(child) - lp.topMargin
            val childBottom = getDecoratedBottom(child) + lp.bottomMargin
            val pinnedBottom = height - paddingBottom
            val atTop = childTop >= paddingTop
            val atBottom = childBottom <= pinnedBottom
            // The child is already fully between the paddings and nothing lies below, so no scroll
            // is needed.
            if (atTop && atBottom && !parent.canScrollVertically(1)) {
                return false
            }
        }
        var lp = child.getLayoutParams() as RecyclerView.LayoutParams
        var childTop = getDecoratedTop(child) - lp.topMargin
        val target = paddingTop + topPadding
        // Example: paddingTop 40, topPadding 60 and a childTop of 400 give target 100 and dy 300,
        // which scrolls content up by 300 px.
        var dy = childTop - target
        if (!stickToTop && dy > 0) {
            // Don't scroll further than needed to show the last item fully
            val lastIndex = itemCount - 1
            val lastView = findViewByPosition(lastIndex)
            if (lastView != null) {
                lp = lastView.getLayoutParams() as RecyclerView.LayoutParams
                val lastBottom = getDecoratedBottom(lastView) + lp.bottomMargin
                // Example: lastBottom = 1100 and o - paddingBottom = 1000 give minDy = 100, so a dy of 300
                // is cut to 100.
                var minDy = lastBottom - (height - paddingBottom)
                if (minDy < 0) {
                    minDy = 0
                }
                if (dy > minDy) {
                    dy = minDy
                }
            }
        }
        if (Math.abs(dy) > 1) {
            // The position is recorded only for the animated branch, which is what the early
            // return on settling above checks against.
            if (!immediate && !userTouchScrolling && !programmaticScrolling && parent.hasFocus()) {
                pendingScrollPosition = position
                parent.smoothScrollBy(0, dy, scrollInterpolator, 190)
            } else {
                parent.scrollBy(0, dy)
            }
            return true
        }
        return false
    }

    override fun scrollToPosition(scrollState: Int) {
        // The parameter is the adapter position passed on to the superclass.
        suppressAutoAlign = true
        super.scrollToPosition(scrollState)
    }

    /** Scrolls the list so that [y] px of it sit above the top padding, at once. */
    fun scrollYToTop(y: Float) {
        suppressAutoAlign = true
        // programmaticScrolling is true only for the duration of this call.
        programmaticScrolling = true
        scrollToPositionWithOffset(0, -y.toInt())
        programmaticScrolling = false
    }

    override fun onScrollStateChanged(state: Int) {
        if (state == RecyclerView.SCROLL_STATE_IDLE) {
            // Clearing on idle lets a later focus request for the same position scroll again.
            pendingScrollPosition = RecyclerView.NO_POSITION
        }
    }

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        // During touch or programmatic scrolling, the list jumps to the position with zero offset
        // instead of animating.
        if (userTouchScrolling || programmaticScrolling) {
            scrollToPositionWithOffset(position, 0)
            return
        }
        pendingScrollPosition = position
        val scroller = TopAlignSmoothScroller(this, recyclerView.getContext())
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        if (!stickToTop) {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace)
            return
        }
        // Example: height 1080 gives 540, capped to 440; height 500 gives 250, raised to 320.
        val space = (height / 2).coerceIn(320, 440)
        extraLayoutSpace[0] = space
        extraLayoutSpace[1] = space
    }

    override fun onAttachedToWindow(view: RecyclerView) {
        if (stickToTop) {
            view.addOnChildAttachStateChangeListener(attachStateListener)
            view.addItemDecoration(anchorDecoration)
        }
    }

    override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
        // Removal runs whatever stickToTop is, although the listener and decoration are added only
        // in stickToTop mode.
        view.removeOnChildAttachStateChangeListener(attachStateListener)
        view.removeItemDecoration(anchorDecoration)
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        if (!stickToTop) return
        val first = getChildAt(0) ?: return
        val recycler = first.getParent() as? androidx.recyclerview.widget.RecyclerView ?: return
        // Alignment only applies on TV devices
        val context = recycler.getContext()
        val manager = context.getSystemService("uimode") as? UiModeManager
        if (manager == null || manager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
            val packageManager = context.getPackageManager()
            if (!packageManager.hasSystemFeature("android.software.leanback")
                && !packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                return
            }
        }
        val childCount = childCount
        var hasFixedItem = false
        // Any row other than the last that still has a bottom decoration marks the layout as
        // inconsistent, which forces the offset to be refreshed below.
        for (i in 0 until childCount) {
            val view = getChildAt(i) ?: continue
            val index = getPosition(view)
            if (index == RecyclerView.NO_POSITION) continue
            val fixed = index == itemCount - 1
            val lp = view.getLayoutParams() as RecyclerView.LayoutParams
            if (!fixed && getBottomDecorationHeight(view) != 0) {
                hasFixedItem = true
                break
            }
        }
        val lastIndex = itemCount - 1
        val lastView = findViewByPosition(lastIndex)
        val rowHeight = lastView?.getHeight() ?: first.getHeight()
        val basePadding = paddingTop + paddingBottom
        // Example: height 1080, paddings 40 and 40 and a last row of 300 give 700 px of space,
        // enough to scroll the last row up to the top.
        var anchorOffset = height - basePadding - rowHeight
        if (anchorOffset < 0) anchorOffset = 0
        // Without the last item laid out, keep the previous offset once one is known
        if (lastView == null && lastAnchorOffset != 0) anchorOffset = lastAnchorOffset
        // True when the laid-out last row's bottom decoration differs from the newly computed
        // offset.
        val lastHasOffset = lastView?.let {
            val lp = it.getLayoutParams() as RecyclerView.LayoutParams
            getBottomDecorationHeight(it) != anchorOffset
        } ?: false
        // If nothing changed, layout is stable. Only a realign still pending from an earlier
        // change is handled, using the item root that holds focus.
        if (!hasFixedItem && lastAnchorOffset == anchorOffset && !lastHasOffset) {
            if (needsRealign) {
                needsRealign = false
                val focused = recycler.findFocus()
                val focusedRoot = focused?.let { recycler.findContainingItemView(it) }?.let { recycler.getChildViewHolder(it) }?.itemView
                if (focusedRoot != null) {
                    recycler.post(BackgroundTask(focusedRoot, recycler, this, 10))
                }
            }
            return
        }
        // Storing the offset before posting means the next layout compares against it and can take
        // the stable branch.
        lastAnchorOffset = anchorOffset
        needsRealign = true
        recycler.post(RecyclerFocusTask(recycler, 0))
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        // Keep the first row reaching below the top inset anchored across relayouts
        if (stickToTop && !suppressAutoAlign && orientation == VERTICAL && childCount > 0 && (state == null || !state.isPreLayout) && !isSmoothScrolling) {
            val candidates = (0 until childCount).mapNotNull { index ->
                getChildAt(index)
            }
            // Keeps views whose bottom lies more than 20px below paddingTop + topPadding; the one with
            // the smallest top becomes the anchor.
            val lastFullyVisible = candidates.filter { view ->
                val lp = view.getLayoutParams() as RecyclerView.LayoutParams
                val bottom = view.getBottom() + lp.bottomMargin
                // Example: paddingTop 40 and topPadding 60 give a threshold of 120, so a row whose
                // bottom is at 110 is not a candidate.
                bottom > this.paddingTop + topPadding + 20
            }
            val target = lastFullyVisible.minByOrNull { view ->
                val lp = view.getLayoutParams() as RecyclerView.LayoutParams
                getDecoratedTop(view) - lp.topMargin
            }
            if (target != null) {
                val position = getPosition(target)
                if (position != RecyclerView.NO_POSITION) {
                    val lp = target.getLayoutParams() as RecyclerView.LayoutParams
                    // The call goes through super so it does not set suppressAutoAlign. The offset
                    // keeps the anchor row where it currently sits relative to paddingTop.
                    super.scrollToPositionWithOffset(position, getDecoratedTop(target) - lp.topMargin - paddingTop)
                }
            }
        }
        super.onLayoutChildren(recycler, state)
        // suppressAutoAlign stays set through passes where state.isPreLayout is true and clears after the
        // next pass where it is false.
        if (!state.isPreLayout) {
            suppressAutoAlign = false
        }
    }

    override fun scrollToPositionWithOffset(position: Int, offset: Int) {
        // Also reached from smoothScrollToPosition's jump branch and scrollYToTop, so those
        // suppress anchoring too.
        suppressAutoAlign = true
        super.scrollToPositionWithOffset(position, offset)
    }
}
