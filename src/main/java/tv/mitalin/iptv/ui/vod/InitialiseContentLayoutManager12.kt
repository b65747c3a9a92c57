/*
 * Scrolls the list so that whichever child asks to be brought on screen ends up horizontally
 * centred. For example, a width of 1000, a child width of 200 and a child left of 600 give an
 * offset of 200. Only a horizontal offset is computed, whatever orientation is passed.
 */
package tv.mitalin.iptv.ui.vod

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class InitialiseContentLayoutManager12(context: Context, orientation: Int) : LinearLayoutManager(context, orientation, false) {
    override fun requestChildRectangleOnScreen(
        parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean
    ): Boolean {
        val itemWidth = child.width
        val recyclerWidth = width

        // Keep the focused child centred horizontally
        val offset = (getDecoratedLeft(child) - (recyclerWidth - itemWidth) / 2)
        if (offset != 0) {
            if (immediate) parent.scrollBy(offset, 0) else parent.smoothScrollBy(offset, 0)
        }
        // Returning true reports the request as handled, so RecyclerView does not apply its own
        // scroll afterwards.
        return true
    }
}
