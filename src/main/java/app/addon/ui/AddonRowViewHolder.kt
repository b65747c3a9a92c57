/*
 * Lays out one horizontal content row (a header plus an inner RecyclerView) and lines a chosen
 * card up with the row's start edge. postScroll, focusItem and scrollToSelected all follow the
 * same path. They clamp the index to the adapter's items and cap it at computeVisibleCount. They
 * then measure the card's offset and scrollBy it, falling back to scrollToPositionWithOffset.
 * setSelectedIndex only stores a clamped index in the adapter, and scrollToSelected reads that
 * index back later.
 */
package app.addon.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class AddonRowViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val headerView: TextView = itemView.findViewById(R.id.row_header)
    val recyclerView: RecyclerView = itemView.findViewById(R.id.row_recycler)
    var adapter: ContentRowAdapter? = null
    var title: String? = null
    /**
     * Each postScroll raises this counter, and applyScroll goes on only while its own request
     * number still equals it.
     */
    var requestCounter = 0

    fun postScroll(index: Int) {
        val request = ++requestCounter
        applyScroll(index, request)
    }

    private fun applyScroll(index: Int, request: Int) {
        if (request != requestCounter) {
            return
        }
        val current = adapter ?: return
        // Clamping example: with 5 items, index 9 becomes 4 and -2 becomes 0, and an empty adapter
        // gives 0.
        val safeIndex = if (current.items.isNotEmpty()) {
            index.coerceIn(0, current.items.size - 1)
        } else {
            0
        }
        val visible = current.computeVisibleCount()
        // Targets past the visible count are capped to it, so with 3 visible and safeIndex 7 the
        // row aims at card 3.
        val targetIndex = if (safeIndex > visible) {
            visible
        } else {
            safeIndex
        }
        // Halting any running fling first keeps the measured positions from moving under the
        // scroll.
        recyclerView.stopScroll()
        val layoutManager = recyclerView.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager
            ?: return
        val targetView = layoutManager.findViewByPosition(targetIndex)
        val targetParams = targetView?.layoutParams as? androidx.recyclerview.widget.RecyclerView.LayoutParams
        // Direct measuring is tried only when the card is attached, has RecyclerView params and no
        // layout is pending, since otherwise its edges may be stale.
        if (targetView != null && targetParams != null && recyclerView.childCount > 0 && !recyclerView.isLayoutRequested) {
            // For example, a decorated left of 150 with a 10 margin and 40 start padding gives a
            // 100 px scroll toward the start.
            val targetLeft = layoutManager.getDecoratedLeft(targetView) - targetParams.leftMargin - recyclerView.paddingStart
            if (targetLeft != 0) {
                recyclerView.scrollBy(targetLeft, 0)
            }
            val targetView2 = layoutManager.findViewByPosition(targetIndex)
            val targetParams2 = targetView2?.layoutParams as? androidx.recyclerview.widget.RecyclerView.LayoutParams
            val targetLeft2 = if (targetView2 != null && targetParams2 != null) {
                layoutManager.getDecoratedLeft(targetView2) - targetParams2.leftMargin - recyclerView.paddingStart
            } else {
                0
            }
            // Stops if the card now sits at the start or the row can't scroll further that way; a
            // card that left the layout falls through to the fallback.
            if (targetView2 != null && (targetLeft2 == 0 || !recyclerView.canScrollHorizontally(targetLeft2))) {
                return
            }
        }
        // Places the target at offset 0 from the layout start, and it's also the route taken
        // whenever the card wasn't measurable.
        layoutManager.scrollToPositionWithOffset(targetIndex, 0)
    }

    fun selectItem(index: Int) = setSelectedIndex(index)

    fun applySelection() = scrollToSelected()

    /** Scrolls card [index] into place and focuses it once it is laid out. */
    fun focusItem(index: Int) {
        val current = adapter ?: return
        postScroll(index)
        val safeIndex = if (current.items.isNotEmpty()) index.coerceIn(0, current.items.size - 1) else 0
        // Clamps again for the runnable, which also gets the adapter's current detachCount.
        ScrollToItemRunnable(current.detachCount, current, recyclerView, safeIndex, 0).run()
    }

    fun setSelectedIndex(index: Int) {
        val current = adapter ?: return
        val safeIndex = if (current.items.isNotEmpty()) {
            index.coerceIn(0, current.items.size - 1)
        } else {
            0
        }
        // The value is kept on the adapter, not the holder, so scrollToSelected can read it back
        // later.
        current.selectedIndex = safeIndex
    }

    /**
     * Same alignment as applyScroll, but it targets the adapter's selectedIndex and skips the
     * request check. It clamps again at read time, so an index beyond the current items still maps
     * to the last card.
     */
    fun scrollToSelected() {
        val current = adapter ?: return
        val safeIndex = if (current.items.isNotEmpty()) {
            current.selectedIndex.coerceIn(0, current.items.size - 1)
        } else {
            0
        }
        val visible = current.computeVisibleCount()
        val targetIndex = if (safeIndex > visible) {
            visible
        } else {
            safeIndex
        }
        recyclerView.stopScroll()
        val layoutManager = recyclerView.layoutManager as? androidx.recyclerview.widget.LinearLayoutManager
            ?: return
        // Re-check the offset after scrolling; fall back to scrollToPositionWithOffset if it could not be applied.
        var targetView = layoutManager.findViewByPosition(targetIndex)
        var targetParams = targetView?.layoutParams as? androidx.recyclerview.widget.RecyclerView.LayoutParams
        if (targetView != null && targetParams != null && recyclerView.childCount > 0 && !recyclerView.isLayoutRequested) {
            val targetLeft = layoutManager.getDecoratedLeft(targetView) - targetParams.leftMargin - recyclerView.paddingStart
            if (targetLeft != 0) {
                recyclerView.scrollBy(targetLeft, 0)
            }
            targetView = layoutManager.findViewByPosition(targetIndex)
            targetParams = targetView?.layoutParams as? androidx.recyclerview.widget.RecyclerView.LayoutParams
            val adjustedLeft = if (targetView != null && targetParams != null) {
                layoutManager.getDecoratedLeft(targetView) - targetParams.leftMargin - recyclerView.paddingStart
            } else {
                0
            }
            if (targetView != null && (adjustedLeft == 0 || !recyclerView.canScrollHorizontally(adjustedLeft))) {
                return
            }
        }
        layoutManager.scrollToPositionWithOffset(targetIndex, 0)
    }
}
