package tv.mitalin.iptv.ui.addon

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Keeps the focused child horizontally centred while the list can scroll. */
class CenterLinearLayoutManager(context: Context, orientation: Int) : LinearLayoutManager(context, orientation, false) {
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        // If the list cannot scroll either way, nothing moves and false is returned.
        if (!parent.canScrollHorizontally(-1) && !parent.canScrollHorizontally(1)) return false
        // With width 1000 and a 200-wide child, the target is 400, so delta is getDecoratedLeft(child) minus 400.
        val delta = getDecoratedLeft(child) - (width - child.width) / 2
        if (delta != 0) if (immediate) parent.scrollBy(delta, 0) else parent.smoothScrollBy(delta, 0)
        return true
    }
}
