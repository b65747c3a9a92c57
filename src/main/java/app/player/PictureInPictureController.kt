/*
 * Builds Android picture-in-picture parameters with a play/pause action and an optional close
 * action, and keeps them current while the host activity is in picture-in-picture mode. The
 * constructor registers a non-exported broadcast receiver for the two action strings and observes
 * the activity lifecycle; onDestroy undoes both. Each call to buildPictureInPictureParams moves
 * the player listener to whatever player the provider returns now. As a result, playback-state and
 * play-when-ready changes call updatePictureInPictureParams, which rebuilds and applies the
 * parameters only while the activity is in picture-in-picture mode and not finishing.
 */
package app.player

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.ui.R
import app.epg2.MultiActionReceiver
import app.host.HostActivity

class PictureInPictureController(
    val activity: HostActivity,
    val playerProvider: () -> Player?,
    val closeEnabledProvider: (() -> Boolean)? = null,
    val titleProvider: (() -> String?)? = null
) : DefaultLifecycleObserver {
    var player: Player? = null
    /**
     * Both action strings include the package name and the activity's simple class name, so
     * controllers in different activity classes register and send distinct actions.
     */
    val toggleAction = activity.packageName + ".PIP_TOGGLE." + activity.javaClass.simpleName
    val closeAction = activity.packageName + ".PIP_CLOSE." + activity.javaClass.simpleName
    val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) = updatePictureInPictureParams()
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = updatePictureInPictureParams()
    }
    val actionReceiver = MultiActionReceiver(1, this)

    init {
        androidx.core.content.ContextCompat.registerReceiver(
            activity, actionReceiver,
            IntentFilter().apply {
                addAction(toggleAction)
                addAction(closeAction)
            },
            androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
        )
        activity.lifecycle.addObserver(this)
    }

    fun buildPictureInPictureParams(sourceRectHint: Rect?): PictureInPictureParams {
        // Throws IllegalStateException below API 26, so callers must check the version first, as
        // updatePictureInPictureParams does.
        check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)

        val currentPlayer = playerProvider()
        // Identity comparison: when the provider returns a different player, the listener moves to
        // it, so only one player is observed at a time. The first call attaches the listener,
        // since player starts null.
        if (player !== currentPlayer) {
            player?.removeListener(playerListener)
            player = currentPlayer
            currentPlayer?.addListener(playerListener)
        }

        // With no player, shouldPlay is false and the action offers Play.
        val shouldPlay = (currentPlayer != null && currentPlayer.playWhenReady == true)
        val stateString = if (shouldPlay) "Pause" else "Play"
        // setPackage limits delivery to this app. Request code 0 here and 1 for close keeps the
        // two PendingIntents distinct, and FLAG_UPDATE_CURRENT reuses an existing one instead of
        // creating duplicates.
        val playPendingIntent = Intent(toggleAction).setPackage(activity.packageName).let {
            PendingIntent.getBroadcast(
                activity, 0, it,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val playOrPauseAction = RemoteAction(
            Icon.createWithResource(
                activity, if (shouldPlay) {
                    R.drawable.exo_icon_pause
                } else {
                    R.drawable.exo_icon_play
                }
            ),
            stateString, stateString, playPendingIntent
        )

        var closeAction: RemoteAction? = null
        val actions = mutableListOf(playOrPauseAction)
        // The close action is added whenever a provider was supplied; the provider itself is not
        // invoked here.
        closeEnabledProvider?.let {
            val closePendingIntent = Intent(this.closeAction).setPackage(activity.packageName).let {
                PendingIntent.getBroadcast(
                    activity, 1, it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            closeAction = RemoteAction(
                Icon.createWithResource(
                    activity,
                    android.R.drawable.ic_menu_close_clear_cancel
                ),
                "Close", "Close", closePendingIntent
            )
            actions.add(closeAction)
        }

        val paramsBuilder = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(16, 9))
            .setActions(actions)
        // setCloseAction and setTitle exist only from API 33. Below that, the close action still
        // appears in the actions list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            closeAction?.let { paramsBuilder.setCloseAction(it) }

            (titleProvider?.invoke())?.trim()?.let {
                // A title that is blank after trimming, such as "  ", is not set.
                if (it.isNotEmpty()) {
                    paramsBuilder.setTitle(it)
                }
            }
        }
        sourceRectHint?.let { paramsBuilder.setSourceRectHint(it) }

        return paramsBuilder.build()
    }

    fun updatePictureInPictureParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Parameters are pushed only while picture-in-picture is showing, and not once the
        // activity is finishing.
        if (activity.isInPictureInPictureMode && !activity.isFinishing) {
            activity.setPictureInPictureParams(buildPictureInPictureParams(null))
        }
    }

    /**
     * Balances init: detaches from the last observed player and unregisters the receiver
     * registered there.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        player?.removeListener(playerListener)
        player = null
        activity.unregisterReceiver(actionReceiver)
    }
}
