/*
 * Moves focus to one row of the activity's poster or category list as a Runnable, with a fallback
 * when that row has no bound view.
 */
package app.vod

import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

class FocusItemRunnable(
    private val activity: SeriesBrowseActivity,
    private val position: Int,
    private val mode: Int
) : Runnable {
    // Mode 0 focuses a poster, any other mode a category
    override fun run() {
        when (mode) {
            0 -> {
                val recyclerPosters = activity.recyclerPosters
                val itemView = recyclerPosters.findViewHolderForAdapterPosition(position)?.itemView
                // No holder means the poster row is not laid out, so focus goes to the first
                // poster instead.
                if (itemView != null) {
                    itemView.requestFocus()
                } else {
                    activity.focusFirstPoster()
                }
            }
            else -> {
                val recyclerCategories = activity.recyclerCategories
                val holder = recyclerCategories.findViewHolderForAdapterPosition(position)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    // An unbound category row is first scrolled into view, then focused on a later
                    // post; if it is still unbound by then, nothing gains focus.
                    recyclerCategories.scrollToPosition(position)
                    recyclerCategories.post { recyclerCategories.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() }
                }
            }
        }
    }
}
