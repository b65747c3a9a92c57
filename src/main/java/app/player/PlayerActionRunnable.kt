/*
 * A single Runnable type runs one of several player UI actions on the activity, chosen by an index
 * fixed at construction, so one class can be posted with a delay or used as an animation end
 * action. Case 1 fades the warnings overlay and then chains a new instance with index 5 to hide
 * it. Several cases re-check activity flags such as episodesVisible, focusLocked and isFinishing
 * when they run, because the state may have changed since the action was scheduled.
 */
package app.player

import androidx.media3.common.C
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * caseIndex selects the action, and any value outside 0 to 9 falls to the else branch, which acts
 * like case 0.
 */
class PlayerActionRunnable(
    val activity: AddonPlayerActivity,
    val caseIndex: Int
) : Runnable {
    override fun run() {
        when (caseIndex) {
            0 -> {
                // Focus moves to the post-play card only when it is showing and neither the
                // episode list nor a focus lock claims focus.
                if (activity.postPlayShown && !activity.episodesVisible && !activity.focusLocked) {
                    activity.postPlayCard.requestFocus()
                }
            }

            1 -> {
                // The fade lasts 300 ms, and its end action uses index 5 to set the overlay to
                // GONE, so the view leaves the layout only after it is fully transparent.
                activity.warningsOverlay.animate().alpha(0f).setDuration(300L).withEndAction(
                    PlayerActionRunnable(activity, 5)
                ).start()
            }

            2 -> {
                if (activity.episodesVisible) {
                    activity.updateControlsTranslation()
                }
            }

            3 -> activity.closeSpeedPanel()
            4 -> {
                // Nothing happens if the activity is closing or the episode list is open.
                if (!activity.isFinishing && !activity.isDestroyed && !activity.episodesVisible) {
                    // Focus is read before hiding, because once the button is GONE it can no
                    // longer report holding focus.
                    val hadFocus = activity.buttonSkipIntro.hasFocus()
                    activity.autoPlayPending = true
                    activity.hideDelayMs = 0L
                    activity.hideIntroSkip(false)
                    activity.buttonSkipIntro.visibility = android.view.View.GONE
                    if (hadFocus && !activity.episodesVisible && !activity.focusLocked) {
                        // focusCatcher is made focusable first, so the focus taken from the hidden
                        // button has somewhere to land.
                        activity.focusCatcher.isFocusable = true
                        activity.focusCatcher.isFocusableInTouchMode = true
                        activity.focusCatcher.requestFocus()
                    }
                }
            }

            5 -> activity.warningsOverlay.visibility = android.view.View.GONE
            6 -> activity.episodeAdapter.scrollToEpisode(0)
            7 -> {
                // Nothing happens when no player exists.
                val nextTv = activity.player ?: return
                // The fallback is skipped while playback is paused, while controls are pinned, or
                // while the activity is ending.
                if (!nextTv.playWhenReady || activity.controlsPinned ||
                    activity.isFinishing || activity.isDestroyed
                ) {
                    return
                }
                val hasVideoTracks =
                    nextTv.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO }
                // The fallback proceeds only when the current tracks include at least one video
                // group.
                if (nextTv.currentTracks.groups.isEmpty() || !hasVideoTracks) {
                    return
                }
                // If playNextEpisode() returns true or autoPlayEnabled is already set, it stops
                // here, so the restart below runs at most once while the flag stays true.
                if (activity.playNextEpisode() || activity.autoPlayEnabled) {
                    return
                }
                // Release the current player and restart from the same position with a software decoder
                activity.autoPlayEnabled = true
                val safetyTimeMs =
                    if (nextTv.currentPosition >= 0L) nextTv.currentPosition else 0L
                val safetyPlaying = nextTv.playWhenReady
                // The view and the field are cleared before release, so neither keeps a released
                // player.
                activity.playerView.player = null
                activity.player = null
                nextTv.release()
                activity.showLoadingState()
                activity.loadingStep.text = "Trying a compatible software decoder"
                activity.startPlaybackWithMode(activity.params, safetyTimeMs, safetyPlaying, 16)
            }

            8 -> {
                if (!activity.focusLocked) {
                    activity.showOverlay()
                }
            }

            9 -> activity.closeSpeedPanel()

            else -> {
                if (activity.postPlayShown && !activity.episodesVisible && !activity.focusLocked) {
                    activity.postPlayCard.requestFocus()
                }
            }
        }
    }
}
