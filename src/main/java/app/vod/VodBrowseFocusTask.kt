package app.vod

import tv.mitalin.iptv.ui.vod.VodBrowseActivity

// Mode 0 focuses the grid holder at the position; any other mode focuses the item before it.
class VodBrowseFocusTask(
    val vodBrowseActivity: VodBrowseActivity,
    val position: Int,
    val mody: Int
): Runnable {
    override fun run() {
        when (mody) {
            0 -> {
                val recyclerFullGrid = vodBrowseActivity.recyclerFullGrid
                // If no holder is bound at this position, nothing takes focus.
                val viewHodler = recyclerFullGrid.findViewHolderForAdapterPosition(position)
                val view = viewHodler?.itemView

                view?.requestFocus()
            }

            else -> {
                // Position 0 passes -1 to focusGridItem.
                vodBrowseActivity.focusGridItem(position - 1)
            }
        }
    }
}
