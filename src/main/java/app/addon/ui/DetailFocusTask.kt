/*
 * Runnable posted against the detail screen that, depending on mode, moves focus to the play
 * button or refreshes progress and playback state. Every mode first returns if the activity is
 * finishing or destroyed.
 */
package app.addon.ui

import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

internal class DetailFocusTask(
    private val activity: AddonDetailActivity,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            // Focuses play only when nothing has focus or play already has it, and not once
            // playFocusHandled is set.
            MODE_FOCUS -> {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                if (activity.playFocusHandled) {
                    return
                }
                val currentFocus = activity.currentFocus
                if (currentFocus != null && currentFocus.id != R.id.button_play) {
                    return
                }
                activity.buttonPlay.requestFocus()
            }
            MODE_PROGRESS_FOCUS -> {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                activity.buttonPlay.requestFocus()
            }
            else -> {
                // Any mode other than 0 or 1 also waits for contentLoaded. Progress is synced
                // before playback state is loaded.
                if (activity.isFinishing || activity.isDestroyed || !activity.contentLoaded) {
                    return
                }
                activity.syncProgress()
                activity.loadPlaybackState()
            }
        }
    }

    companion object {
        private val MODE_FOCUS = 0
        private val MODE_PROGRESS_FOCUS = 1
    }
}
