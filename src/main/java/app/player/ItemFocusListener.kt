/*
 * One focus listener serves two adapters, chosen by mode. Mode 0 reports a focused channel tile's
 * position to ChannelStripAdapter.onItemFocused. Any other mode drives VodGridAdapter: it records
 * the focused position and row, switches to thumbnails when focus moves quickly, debounces poster
 * loading by 200 ms, reports the focused item, and shows or hides the poster's focus overlay.
 */
package app.player

import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.vod.PosterLoadRunnable
import app.vod.PosterViewHolder
import app.vod.VodGridAdapter

class ItemFocusListener(
    val holder: RecyclerView.ViewHolder,
    val position: Int,
    val owner: RecyclerView.Adapter<*>,
    val mode: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                val tileHolder = holder as TileViewHolder
                val callback = (owner as ChannelStripAdapter).onItemFocused
                if (hasFocus) {
                    // bindingAdapterPosition is NO_POSITION while the holder is not bound to a
                    // live adapter item. In that case the position given at construction is used.
                    val pos = tileHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: position
                    callback?.invoke(pos)
                }
            }
            else -> {
                val posterHolder = holder as PosterViewHolder
                val fallback = position
                val adapter = owner as VodGridAdapter
                if (hasFocus) {
                    val focusedPos = posterHolder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: fallback
                    adapter.pendingCount = focusedPos
                    val nrows = (adapter.spanCount.coerceAtLeast(1))
                    // Row index of the focused cell. The span count is floored at 1, so a span of
                    // 5 puts position 12 in row 2.
                    adapter.selectedPosition = focusedPos / nrows
                    val now = SystemClock.uptimeMillis()
                    // Focus moving faster than every 150 ms counts as fast scrolling.
                    if (adapter.lastRefreshTime != 0L && (now - adapter.lastRefreshTime) < 150L) {
                        adapter.useThumbnails = true
                    }
                    adapter.lastRefreshTime = now
                    // Cancels the running load and the pending runnable, so only the last focus in
                    // a burst loads. Focus at 0 and 100 ms runs a single load at 300 ms.
                    adapter.loadJob?.cancel()
                    adapter.loadJob = null
                    adapter.pendingRunnable?.let(adapter.mainHandler::removeCallbacks)
                    val loadRunnable = PosterLoadRunnable(adapter, 0)
                    adapter.pendingRunnable = loadRunnable
                    adapter.mainHandler.postDelayed(loadRunnable, 200L)
                    // A position outside the item list skips the callback instead of throwing.
                    adapter.items.getOrNull(focusedPos)?.let { item ->
                        adapter.onItemFocused?.invoke(item)
                    }
                }
                posterHolder.focusOverlay.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
                // Raised Z draws the focused poster above its siblings in the same parent.
                posterHolder.itemView.setZ(if (hasFocus) 1f else 0f)
            }
        }
    }
}
