/*
 * One-shot layout listener that puts focus on the recent-channel item at a given position once the
 * row has been laid out, then clears the activity's focusMoved flag.
 */
package app.player

import android.view.View
import tv.mitalin.iptv.ui.player.PlayerActivity

/** Focuses the recent channel at [position] after the next layout pass. */
class RecentChannelFocusListener(
    private val activity: PlayerActivity,
    private val position: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed first so it fires once, whichever path follows.
        v.removeOnLayoutChangeListener(this)
        if (activity.isFinishing || activity.isDestroyed) {
            activity.focusMoved = false
            return
        }
        val controlVisible = activity.playerView.isControllerFullyVisible
        if (controlVisible && !activity.guideVisible && !activity.controllerShown) {
            val target = activity.focusedView
            // Focus moves only when nothing is focused or focus is already in the recent channels;
            // an unbound holder at position leaves focus unchanged.
            if (target == null || activity.isInRecentChannels(target)) {
                activity.recyclerRecentChannels.findViewHolderForAdapterPosition(position)
                    ?.itemView
                    ?.requestFocus()
            }
        }
        activity.focusMoved = false
    }
}
