/*
 * Routes cast events to one of three screens picked by fragment: 0 is the live TV controller, 1
 * the addon player, and any other value the main player. host is cast to that screen's type on
 * every event, so it must match fragment. Status reports reach only the two player screens, and
 * device-list changes reach only the live TV controller.
 */
package app.home.channels

import app.cast.CastDevice
import app.cast.CastListener
import app.cast.CastMediaRequest
import app.cast.CastRemoteStatus
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity

class PlayerCallbacks(
    val fragment: Int,
    val host: Any,
) : CastListener {
    override fun onStatus(device: CastDevice, status: CastRemoteStatus) {
        when (fragment) {
            0 -> {}
            1 -> {
                val activity = host as AddonPlayerActivity
                activity.refreshCastState()
                // Values of zero or less are ignored, so an empty status keeps the last known
                // duration and position.
                if (status.durationMs > 0) activity.knownDurationMs = status.durationMs
                if (status.positionMs > 0) activity.savedPositionMs = status.positionMs
                if (!activity.finishHandled && status.durationMs > 0) {
                    // The seek bar counts whole seconds, capped at one day. For example, a
                    // duration of 5,400,000 ms gives max 5400, and position 2,700,000 ms gives
                    // progress 2700. The bar is not updated after finishHandled is set.
                    val durationSec = (status.durationMs / 1000).coerceIn(1, 60 * 60 * 24).toInt()
                    activity.seekBar.max = durationSec
                    val positionProgress = ((status.positionMs.toDouble() / status.durationMs) * durationSec).toInt().coerceIn(0, durationSec)
                    activity.seekBar.progress = positionProgress
                    activity.textProgress.text = "${AddonPlayerActivity.formatTime(status.positionMs)} / ${AddonPlayerActivity.formatTime(status.durationMs)}"
                }
                // Buffering counts as playing, so the pause icon stays shown while the receiver
                // loads.
                val playing = status.playerState == "PLAYING" || status.playerState == "BUFFERING"
                activity.buttonPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
            }
            else -> {
                val activity = host as PlayerActivity
                activity.refreshCastState()
                activity.updatePlayPauseIcon()
            }
        }
    }

    override fun onUpdate(device: CastDevice, request: CastMediaRequest) {
        when (fragment) {
            0 -> {
                val controller = host as LiveTvController
                controller.resetPreview()
                controller.updateCastIcons()
            }
            1 -> {
                val activity = host as AddonPlayerActivity
                activity.refreshCastState()
            }
            else -> {
                val activity = host as PlayerActivity
                activity.refreshCastState()
                activity.updatePlayPauseIcon()
            }
        }
    }

    override fun onTick(j: Long) {
        when (fragment) {
            0 -> (host as LiveTvController).updateCastIcons()
            1 -> {
                val activity = host as AddonPlayerActivity
                activity.refreshCastState()
                // The tick value j is handed to resumePlayback after the cast state is refreshed.
                AddonPlayerActivity.resumePlayback(activity, j)
            }
            else -> {
                val activity = host as PlayerActivity
                activity.refreshCastState()
                // The tick value j is handed to startPlaybackFromIntent after the cast state is
                // refreshed.
                activity.startPlaybackFromIntent(j)
            }
        }
    }

    override fun onItems(list: List<CastDevice>) {
        when (fragment) {
            0 -> (host as LiveTvController).updateCastIcons()
            else -> {}
        }
    }
}
