/*
 * Retries, about every 16 ms, to move focus to one item inside a row of a CardRowAdapter's list,
 * waiting until that row's view holder is bound and no layout pass is running. It stops silently
 * when focus is disabled or when the adapter's loadToken no longer matches the stored position.
 * After the deadline it scrolls the row into view once. After 120 attempts it falls back to the
 * first row holder on screen, or to the list itself.
 */
package app.addon.ui

import android.os.SystemClock
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Posted retry task that moves focus to one item inside a row once that row's view holder is
 * available. Kind 0 serves a CardRowAdapter.
 */
class FocusItemRunnable : Runnable {
    val kind: Int
    val position: Int
    val host: Any
    val offset: Int
    val target: Any

    constructor(host: CardRowAdapter, position: Int, offset: Int, target: BrowseRow) {
        kind = 0
        this.host = host
        this.position = position
        this.offset = offset
        this.target = target
    }

    var attempts = 0
    var scrolled = false

    // Once this time has passed, the target is scrolled into view before further retries.
    val deadline = SystemClock.elapsedRealtime() + 1200L

    override fun run() {
        when (kind) {
            0 -> {
                val adapter = host as CardRowAdapter
                // Position is compared with loadToken, so once a newer load has started this
                // pending retry does nothing.
                if (!adapter.focusEnabled || position != adapter.loadToken) return
                val list = adapter.recyclerView ?: return
                val lm = list.layoutManager as? LinearLayoutManager ?: return
                val key = (target as BrowseRow).key
                // The row is looked up by key rather than by index, so the lookup still works if
                // rows move. A missing key asks the adapter to rebuild its rows and ends the
                // retries without reposting.
                val idx = adapter.rows.indexOfFirst { it.key == key }
                if (idx < 0) {
                    adapter.invalidateRows()
                    return
                }
                val vh = list.findViewHolderForAdapterPosition(idx) as? AddonRowViewHolder
                // Focus is moved only when no layout pass is running; otherwise this run counts as
                // one more attempt.
                if (vh != null && !list.isComputingLayout) {
                    adapter.pendingFocusRowId = null
                    adapter.blockFocus()
                    vh.selectItem(offset)
                    vh.applySelection()
                    vh.focusItem(offset)
                    return
                }
                if (!scrolled && SystemClock.elapsedRealtime() >= deadline) {
                    scrolled = true
                    list.stopScroll()
                    lm.scrollToPositionWithOffset(idx, 0)
                }
                // With 120 attempts at 16 ms, retries last roughly two seconds, with the one-time
                // scroll at about 1.2 s in between.
                if (++attempts < 120) {
                    list.postDelayed(this, 16L)
                } else {
                    adapter.invalidateRows()
                    // If the target row still has no holder, the first AddonRowViewHolder among
                    // the attached children gets the item selection and focus instead.
                    val vh2 = (list.findViewHolderForAdapterPosition(idx) as? AddonRowViewHolder) ?: run {
                        var found: AddonRowViewHolder? = null
                        for (i in 0 until list.childCount) {
                            val child = list.getChildViewHolder(list.getChildAt(i)) as? AddonRowViewHolder
                            if (child != null) { found = child; break }
                        }
                        found
                    }
                    if (vh2 != null) {
                        vh2.selectItem(offset)
                        vh2.focusItem(offset)
                    } else {
                        list.requestFocus()
                    }
                }
            }
        }
    }
}
