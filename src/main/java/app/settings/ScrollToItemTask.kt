/*
 * A Runnable that scrolls a settings list to the row whose key matches the tag and then posts a
 * focus request for that row.
 */
package app.settings

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.RecyclerFocusRunnable

class ScrollToItemTask(
    private val tag: String?,
    private val holder: SettingsRowAdapter,
    private val recyclerView: RecyclerView,
    private val density: Float
) : Runnable {
    override fun run() {
        val targetTag = tag
        val items = holder.items
        // If the tag is null or unmatched, the first non-header row is used. For example, [Header,
        // row] gives 1, and an empty list gives -1, which does nothing.
        val matchIndex = targetTag?.let { t ->
            items.indexOfFirst { it.key == t }.let { if (it < 0) null else it }
        } ?: items.indexOfFirst { it !is Header }
        if (matchIndex >= 0) {
            val layoutManager =
                recyclerView.layoutManager as? LinearLayoutManager
            // The offset is 40 dp in pixels, so density 2.0 gives 80 px.
            layoutManager?.scrollToPositionWithOffset(matchIndex, (40f * density).toInt())
            recyclerView.post(RecyclerFocusRunnable(recyclerView, matchIndex, 13))
        }
    }
}
