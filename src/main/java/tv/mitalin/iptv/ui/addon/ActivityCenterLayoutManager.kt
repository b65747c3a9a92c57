package tv.mitalin.iptv.ui.addon

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Centres the focused child horizontally unless the activity has a scroll pending. */
class ActivityCenterLayoutManager(
    private val activity: AddonStreamsActivity
) : LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false) {
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
        // While a scroll is pending, focus changes move nothing and false is returned.
        if (activity.scrollPending) return false
        // With width 1000 and a 200-wide child, delta is getDecoratedLeft(child) minus 400.
        val delta = getDecoratedLeft(child) - (width - child.width) / 2
        if (delta != 0) if (immediate) parent.scrollBy(delta, 0) else parent.smoothScrollBy(delta, 0)
        return true
    }
}
