/*
 * Runnable that restores focus to one grid item on the library screen. The default mode focuses
 * the item if its view holder exists. Otherwise it scrolls the item's row into view and posts a
 * mode-0 copy that focuses the item after the scroll. Both paths clear selectionHeld.
 */
package app.addon.ui

import androidx.recyclerview.widget.GridLayoutManager
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

internal class LibraryScrollTask(
    private val activity: AddonLibraryActivity,
    private val position: Int,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            // Mode 0 clears selectionHeld even when the holder is still missing.
            MODE_FOCUS_RESTORE -> {
                val holder = activity.recycler.findViewHolderForAdapterPosition(position)
                holder?.itemView?.requestFocus()
                activity.selectionHeld = false
            }
            else -> {
                if (!activity.selectionHeld && !activity.pendingRestore) {
                    return
                }
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                val holder = activity.recycler.findViewHolderForAdapterPosition(position)
                if (holder != null) {
                    if (!holder.itemView.hasFocus()) {
                        holder.itemView.requestFocus()
                    }
                    activity.selectionHeld = false
                } else {
                    // Item not laid out yet: scroll its row into view, then focus it on the next pass.
                    val spanCount = activity.adapter.spanCount.takeIf { it >= 1 } ?: 1
                    // Rounds down to the first position of the item's row: spanCount 4 and
                    // position 10 give 8. A span count below 1 is treated as 1.
                    val rowStart = (position / spanCount) * spanCount
                    (activity.recycler.layoutManager as? GridLayoutManager)
                        ?.scrollToPositionWithOffset(rowStart, 0)
                    // This is posted even when the layout manager is not a GridLayoutManager and
                    // no scroll happened.
                    activity.recycler.post(
                        LibraryScrollTask(activity, position, MODE_FOCUS_RESTORE),
                    )
                }
            }
        }
    }

    companion object {
        private val MODE_FOCUS_RESTORE = 0
    }
}
