/*
 * Runs one stored action when invoked. For remote keys it finds the activity now in front through
 * PairingController. applyRemoteKey then turns the key name into a key press, a home intent, a
 * RemoteControlHandler call, or a direct call on the media player. Positions, indexes and speeds
 * come from the request body. An unknown key, a missing activity or a missing player gives false.
 */
package app.tracking

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import androidx.media3.common.C
import app.remote.PairingController
import app.remote.RemoteCommandRequest
import app.remote.RemoteControlHandler
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Zero-argument actions of several screens sharing one class; [kind] picks the body:
 * 2 applies a remote key to the screen in front of the TV (first = the RemoteControlHandler,
 * second = the RemoteCommandRequest, third = the key) and returns whether it was applied;
 * 3 runs the callback in [first], when there is one.
 */
class UiActionTask(val kind: Int, val first: Any?, val second: Any?, val third: Any?) : () -> Any? {

    override fun invoke(): Any? {
        // Every kind other than 2, not only 3, takes the else branch.
        when (kind) {
            2 -> {
                // These casts throw when the stored arguments do not match kind 2.
                val handler = first as RemoteControlHandler
                val body = second as RemoteCommandRequest
                val key = third as String
                // With no activity in front, the key is dropped and false is returned.
                val activity = PairingController.activityRef?.get() ?: return false
                return applyRemoteKey(handler, activity, body, key)
            }
            else -> {
                // Whatever the callback returns is discarded; a null first does nothing, and Unit
                // is returned either way.
                @Suppress("UNCHECKED_CAST")
                (first as (() -> Any?)?)?.invoke()
                return Unit
            }
        }
    }

    private fun applyRemoteKey(handler: RemoteControlHandler, activity: Activity, body: RemoteCommandRequest, key: String): Boolean {
        // Player screens supply their own player; any other screen falls back to
        // PlaybackState.player, which may be null.
        val player = when (activity) {
            is PlayerActivity -> activity.player
            is AddonPlayerActivity -> activity.player
            else -> PlaybackState.player
        }
        fun press(keyCode: Int) = RemoteControlHandler.dispatchKeyPress(handler, activity, keyCode)
        // Key names not listed below give false.
        return when (key) {
            "up" -> press(KeyEvent.KEYCODE_DPAD_UP)
            "down" -> press(KeyEvent.KEYCODE_DPAD_DOWN)
            "left" -> press(KeyEvent.KEYCODE_DPAD_LEFT)
            "right" -> press(KeyEvent.KEYCODE_DPAD_RIGHT)
            "ok" -> press(KeyEvent.KEYCODE_DPAD_CENTER)
            "back" -> press(KeyEvent.KEYCODE_BACK)
            "menu" -> press(KeyEvent.KEYCODE_MENU)
            "channel_up" -> press(KeyEvent.KEYCODE_CHANNEL_UP)
            "channel_down" -> press(KeyEvent.KEYCODE_CHANNEL_DOWN)
            "stop" -> press(KeyEvent.KEYCODE_MEDIA_STOP)
            "home" -> {
                // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the app
                // context. CLEAR_TOP with SINGLE_TOP brings back an existing home screen instead
                // of stacking a new one.
                handler.postIntent(
                    Intent(handler.appContext, TvHomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                )
                // True is reported without checking that the launch happened.
                true
            }
            "play_pause" -> RemoteControlHandler.togglePlayback(handler, activity, null)
            "rewind_10" -> RemoteControlHandler.seekBy(handler, activity, -10_000L)
            "forward_30" -> RemoteControlHandler.seekBy(handler, activity, 30_000L)
            "seek_to" -> {
                val exo = player ?: return false
                // Non-seekable media is refused.
                if (!exo.isCurrentMediaItemSeekable) return false
                // A negative position is clamped, so a valueLong of -500 seeks to 0.
                exo.seekTo(body.valueLong.coerceAtLeast(0L))
                true
            }
            "select_audio" -> {
                // A missing player returns false from the whole method; otherwise true is reported
                // whatever the index.
                RemoteControlHandler.selectTrackByIndex(handler, player ?: return false, C.TRACK_TYPE_AUDIO, body.valueInt)
                true
            }
            "select_video" -> {
                RemoteControlHandler.selectTrackByIndex(handler, player ?: return false, C.TRACK_TYPE_VIDEO, body.valueInt)
                true
            }
            "select_subtitle" -> {
                RemoteControlHandler.selectTextTrack(handler, player ?: return false, body.valueInt)
                true
            }
            "subtitle_off" -> {
                // Passing null as the index turns text tracks off.
                RemoteControlHandler.selectTextTrack(handler, player ?: return false, null)
                true
            }
            "set_speed" -> {
                val exo = player ?: return false
                // Zero or negative speeds are refused; 1.5 plays at one and a half times normal
                // speed.
                if (body.valueFloat <= 0f) return false
                exo.setPlaybackSpeed(body.valueFloat)
                true
            }
            "cycle_aspect" -> when (activity) {
                is PlayerActivity -> { activity.cycleAspectRatio(); true }
                is AddonPlayerActivity -> { activity.cycleResizeMode(); true }
                else -> false
            }
            "next_episode" -> (activity as? AddonPlayerActivity)?.playNextEpisode() ?: false
            else -> false
        }
    }
}
