/*
 * Lays out a non-reversed linear list and claims every child-focus and on-screen rectangle request
 * as already handled, so moving focus between items never scrolls the list.
 */
package tv.mitalin.iptv.ui.epg

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class CatchupHistoryLayoutManager(context: Context, orientation: Int) : LinearLayoutManager(context, orientation, false) {
    /**
     * Returning true suppresses RecyclerView's default scroll to the newly focused child.
     */
    override fun onRequestChildFocus(
        parent: RecyclerView,
        state: RecyclerView.State,
        child: View,
        focused: View?
    ): Boolean = true

    override fun requestChildRectangleOnScreen(
        parent: RecyclerView,
        child: View,
        rect: Rect,
        immediate: Boolean,
        focusedChildVisible: Boolean
    ): Boolean = true
}
