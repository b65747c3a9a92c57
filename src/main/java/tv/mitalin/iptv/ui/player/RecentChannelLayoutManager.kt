package tv.mitalin.iptv.ui.player

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Horizontal LinearLayoutManager for the recent channel carousel. It only scrolls a child into view
 * while the RecyclerView has focus and [PlayerActivity.focusMoved] is not set.
 */
class RecentChannelLayoutManager(private val activity: PlayerActivity) : LinearLayoutManager(activity, HORIZONTAL, false) {
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        // Returning false declines the scroll, so the carousel stays put while it lacks focus or
        // while focusMoved is set.
        if (!activity.focusMoved && parent.hasFocus()) return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
        return false
    }
}
