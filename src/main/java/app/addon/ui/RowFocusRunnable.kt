/*
 * Posts deferred focus, scroll or rebind work for several RecyclerView screens, choosing the
 * action by an integer kind. The meaning of position and viewId changes with the kind: a view id
 * inside a row, a pixel offset, a second adapter position, or a column count. The target is cast
 * to the activity, layout manager or adapter that the kind expects. The activity branches return
 * early once the activity is finishing or destroyed, so a runnable posted late does nothing.
 */
package app.addon.ui

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.sports.hub.LeagueRailAdapter
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonManagerActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity

class RowFocusRunnable(
    val position: Int,
    val viewId: Int,
    val kind: Int,
    val target: Any,
) : Runnable {
    /**
     * For league rails both ints are adapter positions to rebind, not a view id.
     */
    constructor(position: Int, viewId: Int, adapter: LeagueRailAdapter) : this(
        position = position,
        viewId = viewId,
        kind = KIND_LEAGUE_REBIND,
        target = adapter,
    )

    override fun run() {
        when (kind) {
            KIND_MANAGER -> {
                val activityRef = target as AddonManagerActivity
                if (activityRef.isFinishing || activityRef.isDestroyed) return
                val rv = activityRef.recyclerList
                // A row that is not currently laid out has no holder, and the request is then
                // dropped.
                val holder = rv.findViewHolderForAdapterPosition(position) ?: return
                val root = holder.itemView
                val view = root.findViewById<View>(viewId)
                // Fall back to the sibling button, or the row itself, when the requested view can't take focus
                val focusTarget = if (view == null || !view.isFocusable || !view.isEnabled) {
                    val fallback = when (viewId) {
                        R.id.btnMoveUp -> root.findViewById<View>(R.id.btnMoveDown)
                        R.id.btnMoveDown -> root.findViewById<View>(R.id.btnMoveUp)
                        else -> null
                    }
                    if (fallback != null && fallback.isFocusable && fallback.isEnabled) fallback else root
                } else view
                focusTarget.requestFocus()
            }
            KIND_SCROLL -> {
                val manager = target as LinearLayoutManager
                // Here viewId is the pixel offset from the top of the list.
                manager.scrollToPositionWithOffset(position, viewId)
            }
            KIND_LEAGUE_REBIND -> {
                val adapterRef = target as LeagueRailAdapter
                // Rebinding both rows; when the two positions are equal, e.g. 4 and 4, only one
                // notify is sent instead of two.
                if (position != viewId) adapterRef.notifyItemChanged(position)
                adapterRef.notifyItemChanged(viewId)
            }
            else -> {
                // Every kind other than 0, 1 and 2 is treated as the VOD library case.
                val activityRef = target as VodLibraryActivity
                if (!activityRef.loadedOnce || activityRef.isFinishing || activityRef.isDestroyed) return
                val rv = activityRef.recycler
                val holder = rv.findViewHolderForAdapterPosition(position)
                if (holder != null) {
                    // Focus is only requested when the row does not already hold it, so a focused
                    // child inside the row keeps its focus.
                    if (!holder.itemView.hasFocus()) {
                        holder.itemView.requestFocus()
                    }
                } else {
                    // Here viewId is the grid's column count and must be non-zero: position 7 with
                    // 3 columns gives rowStart 6, so the row is scrolled to its top.
                    val rowStart = (position / viewId) * viewId
                    (activityRef.recycler.layoutManager as? GridLayoutManager)
                        ?.scrollToPositionWithOffset(rowStart, 0)
                    // The row was off screen, so focusing is left to a PositionFocusRunnable
                    // posted after the scroll.
                    activityRef.recycler.post(
                        PositionFocusRunnable(activityRef, position, 15),
                    )
                }
            }
        }
    }

    /**
     * Any kind value outside these three selects the VOD library branch.
     */
    private companion object {
        const val KIND_MANAGER = 0
        const val KIND_SCROLL = 1
        const val KIND_LEAGUE_REBIND = 2
    }
}
