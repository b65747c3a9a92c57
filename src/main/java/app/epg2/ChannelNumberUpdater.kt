/*
 * Writes 1-based numbers into the bound channel holders from first to last, then scrolls row to
 * scrollPosition.
 */
package app.epg2

import androidx.recyclerview.widget.RecyclerView

/** Refreshes the channel numbers over a visible range, then scrolls the adapter. */
class ChannelNumberUpdater(
    val first: Int,
    val last: Int,
    val recycler: RecyclerView,
    val row: ChannelGuideAdapter,
    val scrollPosition: Int,
    val kind: Int,
) : Runnable {
    override fun run() {
        for (i in first..last) {
            val holder = recycler.findViewHolderForAdapterPosition(i) as? EpgChannelViewHolder ?: continue
            val number = i + 1
            // Skipped when numbers are hidden or the holder already shows this number. For
            // example, position 4 shows 5.
            if (holder.owner.showNumbers && holder.lastRowIndex != number) {
                holder.lastRowIndex = number
                holder.nameView.text = number.toString()
            }
        }
        row.scrollToPosition(scrollPosition, 0)
    }
}
