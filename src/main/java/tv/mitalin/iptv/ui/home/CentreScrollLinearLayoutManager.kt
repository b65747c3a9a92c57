/*
 * A vertical linear layout manager with two modes. When not centred, it scrolls a focused or
 * requested item to the middle of the viewport. When centred, it suppresses those scrolls; during
 * layout it applies a pending scroll offset and an animated translation to its children instead.
 * Layout records the viewport and item sizes that scrollToCentre falls back on while the view has
 * no height. The children's translationY is shared state: layout sets it, an animation brings it
 * back to zero, and recycling or resetTranslation clears it.
 */
package tv.mitalin.iptv.ui.home

import app.home.channels.AnimatorResetListener
import app.ui.AnimationUpdateListener
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CentreScrollLinearLayoutManager(
    context: Context,
    centreOffset: Int,
    flags: Int
) : LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
    // Bit 8 of flags selects the default centre offset of 0.
    val centreOffset: Int = if ((flags and 8) != 0) 0 else centreOffset
    /**
     * Two centring scrolls within this many milliseconds of each other use an instant scrollBy
     * instead of smoothScrollBy.
     */
    val scrollDebounceMillis = 220L
    var lastScrollTime = 0L
    var animator: ValueAnimator? = null
    /**
     * These hold the last positive viewport height and item height seen in a non-centred,
     * non-pre-layout pass; scrollToCentre uses them when live measurements are zero.
     */
    var lastViewportSize = 0
    var lastChildSize = 0

    /**
     * This is a target vertical scroll offset in pixels, compared in onLayoutChildren with
     * computeVerticalScrollOffset; NO_POSITION (-1) means there is none.
     */
    var pendingPosition = RecyclerView.NO_POSITION
    /**
     * The centred layout's settle animation starts from this many pixels of translation;
     * onLayoutChildren consumes the value and zeroes it.
     */
    var pendingOffset = 0

    /**
     * This translation is applied to every child in centred mode and reapplied after each layout
     * so new children match.
     */
    var translationY = 0f

    /**
     * When true, centring scrolls jump immediately instead of animating.
     */
    var isDragging = false

    /**
     * Translation is cleared before recycling so a reused view does not appear shifted.
     */
    override fun removeAndRecycleView(child: View, recycler: RecyclerView.Recycler) {
        child.translationY = 0f
        super.removeAndRecycleView(child, recycler)
    }

    override fun removeAndRecycleViewAt(position: Int, recycler: RecyclerView.Recycler) {
        val child = getChildAt(position)
        child?.translationY = 0f
        super.removeAndRecycleViewAt(position, recycler)
    }

    fun setChildrenTranslationY(offset: Float) {
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            child.translationY = offset
        }
    }

    /**
     * Cancels any settle animation, drops the pending offset and puts every child back at zero
     * translation.
     */
    fun resetTranslation() {
        pendingOffset = 0
        animator?.cancel()
        animator = null
        if (translationY != 0f) translationY = 0f
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            child.translationY = 0f
        }
    }

    /**
     * Centred mode needs a positive centre offset and vertical orientation, so a flags value with
     * the 8 bit set, which forces offset 0, never enters it.
     */
    fun isCentred(): Boolean = centreOffset > 0 && orientation == VERTICAL

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        // In centred mode the request is claimed as handled without any scrolling.
        if (isCentred()) return true
        val view = child
        val container = parent
        if (orientation != VERTICAL) {
            val parentSize = width - paddingLeft - paddingRight
            val childTop = getDecoratedLeft(view)
            val childHeight = getDecoratedRight(view) - childTop
            // This centres the item horizontally: with 1000 px of usable width and a 200 px item,
            // it should start at 400 px, so an item starting at 700 px is 300 px off.
            val desiredTop = paddingLeft + (parentSize / 2) - (childHeight / 2)
            val itemOffsetIntoParent = childTop - desiredTop
            if (itemOffsetIntoParent != 0) {
                val scrollRange = container.computeHorizontalScrollRange() - container.computeHorizontalScrollExtent()
                val scrollOffset = container.computeHorizontalScrollOffset()
                // The target offset is clamped into 0..scrollRange, so items near either end move
                // only as far as the content allows; a negative range counts as 0.
                val scrollBy = (scrollOffset + itemOffsetIntoParent).coerceIn(
                    0,
                    if (scrollRange < 0) 0 else scrollRange
                ) - scrollOffset
                if (scrollBy != 0) {
                    if (isDragging || immediate) {
                        container.scrollBy(scrollBy, 0)
                    } else {
                        container.smoothScrollBy(scrollBy, 0)
                    }
                }
                return true
            }
            return false
        }

        val parentSize = height - paddingTop - paddingBottom
        val childTop = getDecoratedTop(view)
        val childHeight = getDecoratedBottom(view) - childTop
        // Vertical centring works the same way: if a 200 px item in a 1000 px viewport starts at
        // 700 px, with scroll offset 100 and range 2000, scrollBy is 300.
        val desiredTop = paddingTop + (parentSize / 2) - (childHeight / 2)
        val itemOffsetIntoParent = childTop - desiredTop
        if (itemOffsetIntoParent != 0) {
            val scrollRange = container.computeVerticalScrollRange() - container.computeVerticalScrollExtent()
            val scrollOffset = container.computeVerticalScrollOffset()
            val scrollBy = (scrollOffset + itemOffsetIntoParent).coerceIn(
                0,
                if (scrollRange < 0) 0 else scrollRange
            ) - scrollOffset
            if (scrollBy != 0) {
                // A scroll within 220 ms of the previous one, while dragging, for an immediate
                // request, or while the list is already moving, stops the current scroll and
                // jumps; otherwise it animates.
                val now = SystemClock.uptimeMillis()
                val debounced = (now - lastScrollTime) < scrollDebounceMillis
                lastScrollTime = now
                if (isDragging || immediate || debounced || container.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                    container.stopScroll()
                    container.scrollBy(0, scrollBy)
                } else {
                    container.smoothScrollBy(0, scrollBy)
                }
                return true
            }
            // An item that the clamp keeps from moving still counts as handled.
            return true
        }
        return false
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        val oldPending = pendingPosition

        super.onLayoutChildren(recycler, state)

        // Sizes come only from real layout passes, and the first child with a positive height
        // stands for every item.
        if (!isCentred() && state.isPreLayout.not()) {
            val viewport = height - paddingTop - paddingBottom
            if (viewport > 0) lastViewportSize = viewport

            for (i in 0 until childCount) {
                val child = getChildAt(i) ?: continue
                val size = getDecoratedBottom(child) - getDecoratedTop(child)
                if (size > 0) {
                    lastChildSize = size
                    break
                }
            }
        }

        // Only a non-negative pending value is acted on, and only after the base layout has placed
        // the children.
        if (oldPending >= 0 && isCentred() && state.isPreLayout.not()) {
            val currentPos = computeVerticalScrollOffset(state)
            if (currentPos != oldPending) {
                // Moves by the difference between the pending scroll offset and the current one,
                // for example pending 1200 px at current 900 px gives 300.
                scrollVerticallyBy(oldPending - currentPos, recycler, state)
            }
        }

        if (isCentred() && state.isPreLayout.not()) {
            // A pending offset starts a 160 ms decelerating animation from that many pixels back
            // to zero; the early return skips the plain reapply below.
            if (pendingOffset != 0) {
                val delta = pendingOffset
                pendingOffset = 0

                animator?.cancel()
                translationY = delta.toFloat()
                setChildrenTranslationY(translationY)
                val newAnimator = ValueAnimator.ofFloat(translationY, 0f).apply {
                    duration = 160
                    interpolator = DecelerateInterpolator(1.6f)
                    addUpdateListener(AnimationUpdateListener(3, this@CentreScrollLinearLayoutManager))
                    addListener(AnimatorResetListener(0, this@CentreScrollLinearLayoutManager))
                }
                animator = newAnimator
                newAnimator.start()
                return
            }
            // Reapplies the current translation so children laid out in this pass line up with the
            // others.
            setChildrenTranslationY(translationY)
        }
    }

    override fun onRequestChildFocus(
        parent: RecyclerView,
        state: RecyclerView.State,
        child: View,
        focused: View?
    ): Boolean {
        // Centred mode suppresses the default scroll to the focused child; otherwise the
        // three-argument overload decides.
        if (isCentred()) return true
        return onRequestChildFocus(parent, child, focused)
    }

    /**
     * Places the item so its centre sits at the viewport centre, for example a 1000 px viewport
     * and a 200 px item give offset 400. It falls back to the recorded sizes when nothing is
     * measured, and to offset 0 when sizes are unknown or the item is taller than the viewport.
     */
    fun scrollToCentre(position: Int) {
        if (isCentred()) return
        val viewport = if (isCentred()) 0 else {
            val size = height - paddingTop - paddingBottom
            if (size <= 0) lastViewportSize else size
        }
        if (viewport <= 0) {
            scrollToPositionWithOffset(position, 0)
            return
        }

        val child = if (isCentred()) 0 else {
            var size = 0
            for (i in 0 until childCount) {
                val view = getChildAt(i) ?: continue
                val candidate = getDecoratedBottom(view) - getDecoratedTop(view)
                if (candidate > 0) {
                    size = candidate
                    break
                }
            }
            if (size <= 0) lastChildSize else size
        }
        if (child <= 0) {
            scrollToPositionWithOffset(position, 0)
            return
        }

        val centreViewport = viewport / 2
        val offset = centreViewport - (child / 2)
        if (offset < 0) {
            scrollToPositionWithOffset(position, 0)
        } else {
            scrollToPositionWithOffset(position, offset)
        }
    }

}
