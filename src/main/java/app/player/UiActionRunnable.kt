/*
 * Runnable that performs one UI action on PlayerActivity, chosen by its integer type: focus
 * requests, guide scrolling, flag resets, a stream-info refresh or a playback-monitor restart.
 * Several cases return first when the activity is finishing or destroyed, so the action does
 * nothing once the activity is closing.
 */
package app.player

import android.view.View
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.player.PlayerActivity

class UiActionRunnable(
   private val activity: PlayerActivity,
   val type: Int
) : Runnable {
   override fun run() {
      when (this.type) {
         0 -> {
            activity.guideOverlay?.scrollToSelectedCategory()
         }
         1 -> {
            activity.findViewById<View?>(R.id.player_focus_alt1)?.requestFocus()
         }
         2 -> {
            activity.findViewById<View?>(R.id.player_focus_alt2)?.requestFocus()
         }
         3 -> {
            activity.focusMoved = false
         }
         4 -> {
            activity.focusMoved = false
         }
         5 -> {
            if (activity.isFinishing) return
            if (activity.isDestroyed) return
            if (activity.guideVisible) return
            if (activity.isPlayingAddon) return
            // Focus moves to the player view only when no guide, addon playback or fully visible
            // controller is present.
            val controllerVisible = activity.playerView.isControllerFullyVisible()
            if (controllerVisible) return

            activity.playerView.requestFocus()
         }
         6 -> {
            activity.autoHideControls = false
            activity.allowPip = false
         }
         7 -> {
            if (activity.isFinishing) return
            if (activity.isDestroyed) return

            if (activity.currentFocus == null) {
               activity.playerView.requestFocus()
            }
         }
         8 -> {
            if (activity.isFinishing) return
            if (activity.isDestroyed) return

            // Monitoring is cancelled and marked active before the check. It is then either
            // restarted, or reset with lastTickMs set to 0 and marked inactive.
            PlaybackMonitor.cancel(activity)
            activity.setMonitoringActive(true)
            if (activity.shouldMonitorPlayback()) {
               PlaybackMonitor.start(activity)
            } else {
               PlaybackMonitor.lastTickMs = 0L
               activity.setMonitoringActive(false)
            }
         }
         9 -> {
            activity.findViewById<View?>(R.id.player_focus_alt3)?.requestFocus()
         }
         10 -> {
            activity.player?.let { activity.updateStreamInfo(it) }
         }
         11 -> {
            val recentChannelsView = activity.recyclerRecentChannels
            // The first recent-channel row has no holder when it is not laid out; in that case the
            // list itself takes focus.
            val holder = recentChannelsView.findViewHolderForAdapterPosition(0)
            if (holder != null) {
               holder.itemView.requestFocus()
            } else {
               activity.recyclerRecentChannels.requestFocus()
            }
         }
         12 -> {
            if (activity.isFinishing) return
            if (activity.isDestroyed) return

            activity.findViewById<View?>(R.id.player_focus_main)?.requestFocus()
         }
         else -> if (!activity.focusMoved) {
            // Any other type saves the recent-list scroll position, but only if focus has not
            // moved.
            activity.saveRecentScrollPosition()
         }
      }
   }
}
