package app.addon.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

// Spacing between grid columns: items in the first span get it on the right,
// all others on the left.
class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Views without GridLayoutManager params get no offset.
        val p = view.layoutParams as? GridLayoutManager.LayoutParams ?: return
        // For example, with two spans and spacing 8, the two columns end up 16 px apart.
        if (p.spanIndex == 0) outRect.right = spacing else outRect.left = spacing
    }
}
