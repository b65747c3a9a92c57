/*
 * A Runnable that moves focus to one row of the recent-channels list. The activity's focusMoved
 * flag is set or cleared around the work. When the row isn't laid out yet, it defers to a layout
 * listener.
 */
package app.player

import tv.mitalin.iptv.ui.player.PlayerActivity

internal class RecentChannelFocuser(
    private val activity: PlayerActivity,
    private val position: Int,
    private val mode: Int,
) : Runnable {
    override fun run() {
        // Mode 0 scrolls the recent-channels list before focusing; any other mode only focuses
        if (mode != 0) {
            if (!activity.isFinishing &&
                !activity.isDestroyed &&
                activity.playerView.isControllerFullyVisible &&
                !activity.guideVisible &&
                !activity.controllerShown
            ) {
                val focused = activity.currentFocusedView()
                // Focus is taken only when nothing has focus or focus is already inside the recent
                // list.
                if (focused == null || activity.isInRecentChannels(focused)) {
                    val target = activity.recyclerRecentChannels.findViewHolderForAdapterPosition(position)?.itemView
                    // A row with no view holder has not been laid out yet, so the listener retries
                    // after the next layout pass.
                    if (target == null) {
                        // Don't clear focusMoved — wait for layout then focus
                        activity.recyclerRecentChannels.addOnLayoutChangeListener(
                            RecentChannelFocusListener(activity, position),
                        )
                        activity.recyclerRecentChannels.requestLayout()
                        return
                    }
                    target.requestFocus()
                }
            }
            // Cleared even when the visibility checks fail, so the flag is not left set.
            activity.focusMoved = false
        } else {
            // The flag stays set only during the scroll and focus request, then is cleared.
            activity.focusMoved = true
            // Scrolling happens only with a LinearLayoutManager; other layout managers are
            // skipped.
            activity.recyclerRecentChannels.layoutManager?.run {
                (this as? androidx.recyclerview.widget.LinearLayoutManager)?.scrollToPositionWithOffset(
                    activity.recentScrollIndex, activity.channelIndex,
                )
            }
            activity.recyclerRecentChannels.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
            activity.focusMoved = false
        }
    }
}
