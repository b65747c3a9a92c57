/*
 * Runs one layout or focus action on a RecyclerView, chosen by mode. Modes 1 and 2 focus adapter
 * position 0 and mode 4 focuses position 1; 0 and any unknown mode redo decorations and layout.
 */
package app.addon.ui

import androidx.recyclerview.widget.RecyclerView

class RecyclerFocusTask(private val recycler: RecyclerView, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                recycler.invalidateItemDecorations()
                recycler.requestLayout()
            }
            // Nothing happens if that position has no laid-out holder yet.
            1 -> recycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            2 -> recycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            // This is the first attached child, which after scrolling need not be adapter position
            // 0.
            3 -> recycler.getChildAt(0)?.requestFocus()
            4 -> recycler.findViewHolderForAdapterPosition(1)?.itemView?.requestFocus()
            else -> {
                recycler.invalidateItemDecorations()
                recycler.requestLayout()
            }
        }
    }
}
