/*
 * A Runnable that the browse activity can post to act on its preview title or on grid focus, with
 * the action picked by the integer given at construction.
 */
package app.vod

import android.view.View
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/** Mode 0 shows the preview title while the logo is hidden; any other mode refocuses the focused grid item. */
class VodBrowsePreviewTask(
    val vodBrowseActivity: VodBrowseActivity,
    val body: Int
): Runnable {
    override fun run() {
        when (body) {
            0 -> {
                val imagePreviewLogo = vodBrowseActivity.imagePreviewLogo
                if (imagePreviewLogo.visibility != View.VISIBLE) {
                    val textPreviewTitle = vodBrowseActivity.textPreviewTitle
                    textPreviewTitle.visibility = View.VISIBLE
                }
            }

            else -> {
                val recyclerFullGrid = vodBrowseActivity.recyclerFullGrid
                // The holder is looked up by focusIndex when the task runs, not when it was built;
                // if that row is not laid out, the lookup gives null and focus stays where it is.
                val findViewHolder =
                    recyclerFullGrid.findViewHolderForAdapterPosition(vodBrowseActivity.focusIndex)
                val itemView = findViewHolder?.itemView
                itemView?.requestFocus()
            }
        }
    }
}
