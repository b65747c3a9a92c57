/*
 * Performs deferred focus and scroll actions for many screens; caseIndex picks the branch that
 * casts target to a specific type and acts on position. Most branches look up the view for
 * position and request focus, doing nothing if no view exists for it yet. Some branches instead
 * fall back to a first item, clamp position into range, scroll rather than focus, or delegate to a
 * method on the target. A target whose type does not match its case throws ClassCastException when
 * run.
 */
package app.addon.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import app.epg2.EpgChannelViewHolder
import app.epg2.EpgGuideDialog
import app.settings.FocusAwareRecyclerView
import app.sports.hub.LeagueRail
import app.sports.hub.SportsRailView
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

/** Deferred focus/scroll actions on various screens; [caseIndex] selects the action for [target]. */
class PositionFocusRunnable(
    val target: Any,
    val position: Int,
    val caseIndex: Int,
) : Runnable {
    /**
     * This constructor fixes caseIndex to 10, the FrameLayout to ScrollView to column branch, so
     * callers pass only the index and the frame.
     */
    constructor(position: Int, target: FrameLayout) : this(
        target,
        position,
        10,
    )

    override fun run() {
        // Case 14 and any index above 15 match no branch, so run does nothing for them.
        when (caseIndex) {
            0 -> {
                val controller = target as DiscoverFilterBar
                val grid = controller.grid
                // Tries the requested item first, then adapter position 0, then the first attached
                // child; each successful focus returns, so the later fallbacks are skipped.
                grid.findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.let {
                        it.requestFocus()
                        return
                    }

                grid.findViewHolderForAdapterPosition(0)
                    ?.itemView
                    ?.let {
                        it.requestFocus()
                        return
                    }

                // Child 0 is the first attached view, which after scrolling may not be adapter
                // position 0.
                grid.getChildAt(0)?.requestFocus()
            }

            1 -> {
                // If the layout manager is not a LinearLayoutManager, the as? cast yields null and
                // nothing is focused.
                val activity = target as AddonStreamsActivity
                (activity.recyclerStreams.layoutManager as? LinearLayoutManager)
                    ?.findViewByPosition(position)
                    ?.requestFocus()
            }

            2 -> {
                val manager = target as LinearLayoutManager
                manager.findViewByPosition(position)?.requestFocus()
            }

            3 -> {
                val activity = target as AddonsBrowseActivity
                // This case has only one fallback, the first attached child, and does not try
                // adapter position 0.
                activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.let {
                        it.requestFocus()
                        return
                    }

                activity.recyclerCategoryGrid.getChildAt(0)?.requestFocus()
            }

            4 -> {
                val guide = target as EpgGuideDialog
                // Skips focusing once the dialog is no longer showing; a negative position is
                // raised to 0, and the second argument is always 0.
                if (guide.dialog.isShowing) {
                    guide.groupAdapter.focusPosition(position.coerceAtLeast(0), 0)
                }
            }

            5 -> {
                val holder = target as EpgChannelViewHolder
                holder.scrollRunnable = null
                // Clears the holder's stored runnable before scrolling, and passes position + 1,
                // so position 2 calls scrollTitle(3).
                holder.scrollTitle(position + 1)
            }

            6 -> {
                val activity = target as AddonPlayerActivity
                activity.episodeAdapter.scrollToEpisode(position)
            }

            7 -> {
                val row = target as LinearLayout
                // Because maxIndex is at least 0, coerceIn never receives an empty range. With no
                // children, getChildAt(0) returns null and nothing happens. With 3 children,
                // position 7 focuses child 2.
                val maxIndex = (row.childCount - 1).coerceAtLeast(0)
                row.getChildAt(position.coerceIn(0, maxIndex))?.requestFocus()
            }

            8 -> {
                val activity = target as SearchActivity
                activity.focusResultRow(position)
            }

            9 -> {
                val recycler = target as FocusAwareRecyclerView
                recycler
                    .findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
            }

            10 -> {
                val frame = target as FrameLayout
                // Expects the frame's first child to be a ScrollView whose first child is the
                // column; if either is missing, nothing is focused.
                val scroll = frame.getChildAt(0) as? ScrollView
                val column = scroll?.getChildAt(0) as? LinearLayout
                if (column != null && column.childCount != 0) {
                    // Clamps into range, so -1 focuses the first row and 9 with 4 rows focuses the
                    // last; the childCount check above keeps the range non-empty.
                    val idx = position.coerceIn(0, column.childCount - 1)
                    column.getChildAt(idx)?.requestFocus()
                }
            }

            11 -> {
                val hsv = target as HorizontalScrollView
                // Here position is a horizontal scroll offset in pixels, not an item index.
                hsv.scrollTo(position, 0)
            }

            12 -> {
                val rail = target as LeagueRail
                rail.findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
            }

            13 -> {
                val recycler = target as SportsRailView
                // When focus restore is not allowed, the pending scroll is dropped. Otherwise it
                // is cleared only once the item is found, so it stays set while the item has no
                // view holder.
                if (!recycler.allowFocusRestore()) {
                    recycler.pendingScrollPosition = null
                } else {
                    recycler
                        .findViewHolderForAdapterPosition(position)
                        ?.itemView
                        ?.let {
                            recycler.pendingScrollPosition = null
                            it.requestFocus()
                        }
                }
            }

            15 -> {
                val activity = target as VodLibraryActivity
                activity.recycler
                    .findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
            }

        }
    }

}
