/*
 * Gives only the adapter's last item a bottom offset equal to the layout manager's
 * lastAnchorOffset and sets zero for all others.
 */
package app.addon.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager

internal class TopAlignItemDecoration(
    private val layoutManager: TopAlignLinearLayoutManager
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The itemCount check stops an empty list from matching -1, the position
        // getChildAdapterPosition reports for views without one.
        if (state.itemCount > 0 && parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.bottom = this.layoutManager.lastAnchorOffset
        } else {
            outRect.bottom = 0
        }
    }
}
