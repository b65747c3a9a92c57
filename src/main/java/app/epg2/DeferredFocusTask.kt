/*
 * Runs posted focus work for the EPG guide dialog's day rail and channel lists, and for the search
 * results list. The EPG kinds first check that the dialog is showing, that the adapter's
 * generation still matches the one stored here, and that the target list is the active one. They
 * then focus the row at childIndex, or scroll toward it and repost a copy with the next attempt
 * number on the next animation frame, up to a retry limit. The search kind scrolls to a stored
 * position, then focuses a result row directly or through the activity.
 */
package app.epg2

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.search.SearchRow
import tv.mitalin.iptv.ui.search.SearchActivity

internal class DeferredFocusTask : Runnable {
    /**
     * 0 selects day rail focus, 1 channel list focus, any other value search result focus; the
     * search constructor always sets 2.
     */
    private val kind: Int
    private val owner: Any
    /**
     * For EPG kinds, the adapter generation captured when the task was built; for search, the
     * position to scroll to.
     */
    private val index: Int
    /**
     * For EPG kinds, the adapter position to focus; for search, the offset passed to
     * scrollToPositionWithOffset.
     */
    private val childIndex: Int
    /**
     * For EPG kinds, the retry count; for search, a fallback row position used when the row cannot
     * be found.
     */
    private val attempt: Int
    /**
     * The adapter for EPG kinds, or the possibly null SearchRow to refocus for search.
     */
    private val extra: Any?

    constructor(owner: EpgGuideDialog, index: Int, extra: RecyclerView.Adapter<*>, childIndex: Int, attempt: Int, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.index = index
        this.childIndex = childIndex
        this.attempt = attempt
        this.extra = extra
    }

    constructor(owner: SearchActivity, index: Int, childIndex: Int, extra: SearchRow?, attempt: Int) {
        this.kind = 2
        this.owner = owner
        this.index = index
        this.childIndex = childIndex
        this.attempt = attempt
        this.extra = extra
    }

    override fun run() {
        when (kind) {
            0 -> {
                val dialog = this.owner as EpgGuideDialog
                val targetCategory = this.extra as DayRailAdapter
                // A dismissed dialog or a changed adapter generation means this request is stale,
                // so it stops without touching focus.
                if (!dialog.dialog.isShowing || index != targetCategory.generation) return
                val list = dialog.activeList
                val railList = dialog.dayRailList
                if (list !== railList) return
                val childIndex = this.childIndex
                val child = railList.findViewHolderForAdapterPosition(childIndex)?.itemView
                if (child != null) {
                    child.requestFocus()
                } else if (attempt < RETRY_LIMIT) {
                    dialog.scrollToCentre(railList, childIndex)
                    railList.postOnAnimation(DeferredFocusTask(dialog, index, targetCategory, childIndex, attempt + 1, 0))
                }
            }
            1 -> {
                val dialog = this.owner as EpgGuideDialog
                val adapter = this.extra as ChannelListAdapter
                if (!dialog.dialog.isShowing || index != adapter.generation) return
                val list = adapter.recyclerView
                if (dialog.activeList !== list) return
                val childIndex = this.childIndex
                // Only the channel list is re-centred on every run, even when its holder already
                // exists.
                if (list === dialog.channelList) {
                    dialog.scrollToCentre(list, childIndex)
                }
                val child = list.findViewHolderForAdapterPosition(childIndex)?.itemView
                if (child != null) {
                    child.requestFocus()
                } else if (this.attempt < RETRY_LIMIT) {
                    dialog.scrollToCentre(list, childIndex)
                    list.postOnAnimation(DeferredFocusTask(dialog, index, adapter, childIndex, this.attempt + 1, 1))
                }
            }
            else -> {
                val activity = this.owner as SearchActivity
                // A finishing or destroyed activity ends the task before any view is touched.
                if (activity.isFinishing || activity.isDestroyed) return
                val layoutManager = activity.resultsRecycler.layoutManager as? LinearLayoutManager
                if (layoutManager != null) {
                    val i = index
                    // An out-of-range position skips the scroll, but focusing still goes ahead.
                    if (i >= 0 && i < activity.resultsAdapter.itemCount) {
                        layoutManager.scrollToPositionWithOffset(i, childIndex)
                    }
                }
                // Prefer the row's current position, else fall back to the stored index
                val row = this.extra as SearchRow?
                val i = row?.let { activity.resultsAdapter.indexOfRow(it) }?.takeIf { it >= 0 }
                    ?: attempt.takeIf { it >= 0 && it < activity.resultsAdapter.itemCount } ?: return
                val holder = activity.resultsRecycler.findViewHolderForAdapterPosition(i)
                if (holder != null && holder.itemView.isFocusable) {
                    holder.itemView.requestFocus()
                } else {
                    // With no holder, or one that cannot take focus, focusing is handed to the
                    // activity.
                    activity.focusResultRow(i)
                }
            }
        }
    }

    companion object {
        private const val RETRY_LIMIT = 8
    }
}
