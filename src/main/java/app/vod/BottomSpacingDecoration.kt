/*
 * Pads the bottom of items in a grid's final row by the layout manager's realignTop, working from
 * each child's adapter position and the span count.
 */
package app.vod

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager

class BottomSpacingDecoration(
    private val spanCount: Int,
    private val layoutManager: TopAlignGridLayoutManager
) : RecyclerView.ItemDecoration() {
    // Adds the layout manager's bottom spacing below every item of the last row.
    public override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val itemCount = state.itemCount
        if (itemCount <= 0) return
        val childPosition: Int = parent.getChildAdapterPosition(view)
        if (childPosition == -1) return
        var safeSpan: Int = spanCount
        if (safeSpan < 1) safeSpan = 1
        // Rounds the last index down to a multiple of the span: 10 items over 4 spans gives 9 / 4
        // * 4 = 8, so positions 8 and 9 are padded; a span below 1 is treated as 1.
        val lastRowStart: Int = (itemCount - 1) / safeSpan * safeSpan
        if (childPosition >= lastRowStart) {
            outRect.bottom = layoutManager.realignTop
        }
    }
}
