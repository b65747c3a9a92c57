package tv.mitalin.iptv.ui.addon

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SeasonCenterLayoutManager(
    context: Context
) : LinearLayoutManager(context, HORIZONTAL, false) {
    // Keeps the focused child horizontally centred
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean {
        // The scroll distance is the child's offset minus half of what remains after the width minus the
        // child width.
        val childOffset = getDecoratedLeft(child)
        val containerSize = width - child.width
        val halfContainer = containerSize / 2
        val scrollAmount = childOffset - halfContainer
        if (scrollAmount != 0) {
            if (immediate) {
                parent.scrollBy(scrollAmount, 0)
            } else {
                parent.smoothScrollBy(scrollAmount, 0)
            }
        }
        // Returning true in every case tells RecyclerView the request has been handled.
        return true
    }
}
