package tv.mitalin.iptv.ui.addon

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class EpisodeCenterLayoutManager(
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
        val viewWidth = width - child.width
        val halfWidth = viewWidth / 2
        val scrollDistance = childOffset - halfWidth
        if (scrollDistance != 0) {
            if (immediate) {
                parent.scrollBy(scrollDistance, 0)
            } else {
                parent.smoothScrollBy(scrollDistance, 0)
            }
        }
        // Returning true in every case tells RecyclerView the request has been handled.
        return true
    }
}
