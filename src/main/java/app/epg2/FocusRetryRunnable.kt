/*
 * Retries a focus or scroll step until its target row is ready, reposting itself after a short
 * delay. Kind 0 waits until the guide holder at newPos is bound to its row, then hands it to
 * scrollToHolder. Kind 1 waits for layout to settle before focusing a category row. Kinds 0 and 1
 * stop once the adapter's token no longer matches selectToken, so a newer selection ends older
 * chains. Kind 2 passes attempt + 1 straight back to the home activity's selectChannelRow.
 */
package app.epg2

import androidx.recyclerview.widget.RecyclerView
import app.home.channels.CategoryAdapter
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/** Retries focusing a row; [kind] selects the guide rows, the focus list or the home activity. */
class FocusRetryRunnable : Runnable {
    val kind: Int
    val selectToken: Long
    /**
     * owner and target hold an adapter and a RecyclerView for kinds 0 and 1, or the activity and a
     * Category for kind 2. run casts them by kind.
     */
    val owner: Any
    val target: Any
    val newPos: Int
    val attempt: Int

    constructor(
        selectToken: Long,
        adapter: RecyclerView.Adapter<*>,
        recyclerView: RecyclerView,
        newPos: Int,
        attempt: Int,
        kind: Int,
    ) {
        this.kind = kind
        this.selectToken = selectToken
        this.owner = adapter
        this.target = recyclerView
        this.newPos = newPos
        this.attempt = attempt
    }

    constructor(
        activity: TvHomeActivity,
        selectToken: Long,
        newPos: Int,
        attempt: Int,
        category: Category,
    ) {
        // The activity form is always kind 2.
        this.kind = 2
        this.owner = activity
        this.selectToken = selectToken
        this.newPos = newPos
        this.attempt = attempt
        this.target = category
    }

    override fun run() {
        when (kind) {
            0 -> {
                val adapter = owner as ChannelGuideAdapter
                val recyclerView = target as RecyclerView
                if (selectToken == adapter.scrollSequence) {
                    val holder = recyclerView.findViewHolderForAdapterPosition(newPos) as? EpgChannelViewHolder
                    if (holder != null && holder.isBoundTo(adapter.rows[newPos])) {
                        adapter.scrollToHolder(holder, newPos, selectToken, attempt)
                    } else if (attempt < 40) {
                        recyclerView.postDelayed(FocusRetryRunnable(selectToken, adapter, recyclerView, newPos, attempt + 1, 0), 40L)
                    }
                }
            }
            1 -> {
                val adapter = owner as CategoryAdapter
                val recyclerView = target as RecyclerView
                if (selectToken == adapter.pendingScrollToken && recyclerView.isShown) {
                    // For this kind newPos carries the attempt count and attempt the position.
                    val attempts = newPos
                    val position = attempt
                    // Focus is tried at once on the first pass or when no layout is pending.
                    // Otherwise it waits for the next pass.
                    if (attempts <= 0 || !(recyclerView.isComputingLayout || recyclerView.isLayoutRequested)) {
                        val focused = recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() == true
                        // A failed focus request retries 30 ms later, up to an attempt count of
                        // 15.
                        if (!focused && attempts < 15) {
                            recyclerView.postDelayed(FocusRetryRunnable(selectToken, adapter, recyclerView, attempts + 1, position, 1), 30L)
                        }
                    } else if (attempts < 15) {
                        recyclerView.postDelayed(FocusRetryRunnable(selectToken, adapter, recyclerView, attempts + 1, position, 1), 30L)
                    }
                }
            }
            else -> (owner as TvHomeActivity).selectChannelRow(selectToken, newPos, attempt + 1, target as Category)
        }
    }
}
