/*
 * Watches children attaching to a SportsRailView. When the attached child's adapter position
 * equals the rail's pendingScrollPosition, it posts a focus-mode ViewRunnable, which checks the
 * position again later and then focuses that child. Detaching does nothing.
 */
package app.sports.hub

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FocusOnAttachListener(
    private val railView: SportsRailView,
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) {
        val position = railView.getChildAdapterPosition(view)
        val pending = railView.pendingScrollPosition
        if (pending != null && position == pending) {
            railView.post(ViewRunnable(railView, view))
        }
    }

    override fun onChildViewDetachedFromWindow(view: View) {
    }
}
