/*
 * Runs one deferred focus or scroll step on the home activity, selected by action. Actions 0 and
 * any unknown value focus a category position, 1 sets the EPG scroll controller to the position,
 * and 2 focuses the bound category row or falls back to the adapter.
 */
package app.home.channels

import tv.mitalin.iptv.ui.home.TvHomeActivity

/** Defers a focus / window-restore action that should run after a list frame. */
class HomeDeferredRunnable(
    val activity: TvHomeActivity,
    val target: Int,
    val action: Int
) : Runnable {

    override fun run() {
        val position = target
        val host = activity
        when (action) {
            0 -> {
                host.categoryAdapter.focusPosition(position, 0)
            }
            1 -> {
                host.epgScrollController.setValue(position, "rollWindowForwardIfNeeded(restore)", false)
            }
            2 -> {
                // A null view holder means that row is not laid out yet, so the adapter handles
                // the focusing instead.
                val focused = host.recyclerCategories.findViewHolderForAdapterPosition(position)
                if (focused != null) focused.itemView.requestFocus()
                else host.categoryAdapter.focusPosition(position, 0)
            }
            else -> {
                host.categoryAdapter.focusPosition(position, 0)
            }
        }
    }
}
