/*
 * Focuses the item view at a stored position unless a newer scroll token exists, the list is
 * hidden or focus lies outside it; a position with no bound holder is ignored.
 */
package app.home.channels

import androidx.recyclerview.widget.RecyclerView

class FocusItemRunnable(
    private val token: Long,
    private val host: CategoryAdapter,
    private val recyclerView: RecyclerView,
    private val position: Int,
) : Runnable {
    override fun run() {
        if (token != host.pendingScrollToken) return
        if (!recyclerView.isShown || CategoryAdapter.isFocusOutside(recyclerView)) return
        recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
    }
}
