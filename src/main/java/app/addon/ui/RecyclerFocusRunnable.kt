/*
 * Focuses the item at an adapter position in a RecyclerView; the kinds differ only in fallback and
 * retry. When the item has no view holder yet, kinds 1, 10 and 11 post this class again with a
 * follow-up kind. These chains end at kind 2 or 12, which try once and never post again, so the
 * number of attempts is bounded. Kind 0 falls back to the first attached child, while every other
 * kind does nothing when the item is missing.
 */
package app.addon.ui

import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager

/** Moves focus to the item at [position] in [recycler]; [kind] selects fallback and retry behaviour. */
class RecyclerFocusRunnable(
    val recycler: RecyclerView,
    val position: Int,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Returns after focusing, so the first-child fallback runs only when position has
                // no view holder; child 0 is the first attached view, not necessarily adapter
                // position 0.
                recycler.findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.let {
                        it.requestFocus()
                        return
                    }
                recycler.getChildAt(0)?.requestFocus()
            }

            1 -> {
                val holder = recycler.findViewHolderForAdapterPosition(position)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    // Not laid out yet: try once more on the next frame.
                    recycler.post(RecyclerFocusRunnable(
                        recycler,
                        position,
                        2,
                    ))
                }
            }

            // These kinds, along with 6, 12 and the else branch, all run the same single lookup
            // with no fallback or retry.
            2, 3, 4, 5, 7, 8, 9, 13, 14 -> {
                recycler
                    .findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
            }

            6 -> {
                recycler
                    .findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
            }

            10 -> {
                // Only a CentreScrollLinearLayoutManager gets the scroll-to-centre path; with any
                // other layout manager the item is focused at once if it has a view holder, or
                // retried once 30 ms later.
                val scroller = recycler.layoutManager as? CentreScrollLinearLayoutManager
                if (scroller != null) {
                    scroller.scrollToCentre(position)
                    // Focus is attempted in a later pass as kind 11, after scrollToCentre has run,
                    // and kind 11 can add one more try 30 ms after that.
                    recycler.post(RecyclerFocusRunnable(
                        recycler,
                        position,
                        11,
                    ))
                } else {
                    val holder = recycler.findViewHolderForAdapterPosition(position)
                    if (holder != null) {
                        holder.itemView.requestFocus()
                    } else {
                        // Retries once 30 ms later as kind 12, which does not post again, so the
                        // chain ends there.
                        recycler.postDelayed(RecyclerFocusRunnable(
                            recycler,
                            position,
                            12,
                        ), 30L)
                    }
                }
            }

            11 -> {
                val holder = recycler.findViewHolderForAdapterPosition(position)
                if (holder != null) {
                    holder.itemView.requestFocus()
                } else {
                    // This is the last retry of the kind 10 chain: kind 12 makes one lookup and
                    // stops.
                    recycler.postDelayed(RecyclerFocusRunnable(
                        recycler,
                        position,
                        12,
                    ), 30L)
                }
            }

            12 -> {
                recycler
                    .findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
            }

            else -> {
                recycler
                    .findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
            }
        }
    }

}
