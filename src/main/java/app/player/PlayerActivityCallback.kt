/*
 * A single function object whose mode picks which PlayerActivity action runs with the argument.
 * The argument is cast to the type that mode expects (a Number, a String or a Channel), so a
 * mismatched argument throws. The modes cover relative seeking, channel switching by index or
 * Channel, stopping with a message, pausing at a position, refreshing state, replaying from an
 * intent, timeshift-aware seeking and focusing the recent-channels list.
 */
package app.player

import android.os.Build
import app.kotlin.AppHelpers
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

class PlayerActivityCallback(private val activity: PlayerActivity, private val mode: Int) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                activity.seekRelative((p1 as Number).toLong())
                // Calls showController again only when the controls already show fully, so a seek
                // does not bring them up otherwise.
                if (activity.playerView.isControllerFullyVisible) {
                    activity.playerView.showController()
                }
            }
            1 -> {
                val index = (p1 as Number).toInt()
                // The picture-in-picture query exists only from API 24, so older devices count as
                // not in PiP. The switch is ignored while locked or in PiP.
                val inPip = Build.VERSION.SDK_INT >= 24 && activity.isInPictureInPictureMode
                if (!activity.isChannelSwitchLocked && !inPip) {
                    activity.playChannelAt(index, true)
                }
            }
            2 -> {
                val message = p1 as String
                // Stops through PlaybackState when the background service owns playback, otherwise
                // stops the activity's own player. The message is shown either way.
                if (activity.usesBackgroundService) {
                    PlaybackState.stop(false)
                } else {
                    activity.player?.stop()
                }
                AppHelpers.showMessage(activity, message)
            }
            3 -> {
                val positionMs = (p1 as Number).toLong()
                activity.cancelPendingPlayback()
                activity.player?.let { player ->
                    player.playWhenReady = false
                    player.pause()
                    // Only a positive position is sought, so 0 keeps the current position after
                    // pausing.
                    if (positionMs > 0L) {
                        player.seekTo(positionMs)
                    }
                }
                // The controls are shown only when no overlay is showing.
                if (!activity.isOverlayShowing()) {
                    activity.playerView.showController()
                }
            }
            4 -> activity.openChannel(p1 as Channel)
            5 -> {
                activity.refreshChannelState()
                activity.updateControls()
            }
            6 -> PlayerActivity.playFromIntent(activity, (p1 as Number).toLong())
            7 -> {
                val deltaMs = (p1 as Number).toLong()
                // timeshiftStartSec is in seconds and is scaled to ms for the lower bound, while
                // the upper bound is wall-clock ms. With a start of 1000 s, any target before
                // 1,000,000 ms is raised to it.
                if (activity.isTimeshiftActive()) {
                    val now = System.currentTimeMillis()
                    // Keep the target between the start of the timeshift window and now.
                    activity.seekToTimeshift(
                        (activity.timeshiftPosition() + deltaMs).coerceIn(1000 * activity.timeshiftStartSec, now),
                    )
                } else {
                    activity.seekRelative(deltaMs)
                }
                activity.playerView.showController()
            }
            8 -> {
                val channel = p1 as Channel
                activity.playerView.showController()
                activity.switchToChannel(channel, TuneSource.PLAYER_RECENT_STRIP, null)
            }
            9 -> {
                val position = (p1 as Number).toInt()
                activity.focusedViewId = R.id.player_recent_list
                activity.focusedPosition = position
                if (!activity.isScrolling) {
                    // Posting defers the focus until the list's pending work is done. The lambda
                    // reads focusedPosition when it runs, so the latest position wins. Nothing is
                    // posted while the list is scrolling.
                    activity.recyclerRecentChannels.post { activity.focusListItem(2, activity.focusedPosition) }
                }
            }
            else -> activity.focusListItem(2, (p1 as Number).toInt())
        }
    }
}
