/*
 * Runs one of three deferred actions chosen by kind, reading target and payload with casts that
 * depend on that kind. Kind 0 moves a preview ExoPlayer into the activity's pip player view, kind
 * 1 runs a search, and any other kind forwards a rendered-first-frame event. A caller pairing the
 * wrong types with a kind gets a ClassCastException when run.
 */
package app.home.channels

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.ui.AspectRatioFrameLayout
import app.compat.StreamHelper
import app.player.TvTaskHelper
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.PlaybackState

class DispatchRunnable(
    kind: Int,
    time: Long,
    target: Any?,
    payload: Any?,
) : Runnable {

    private val kind = kind
    private val time = time
    private val target = target
    private val payload = payload

    /**
     * Builds a kind 0 runnable, with time acting as the tune token checked in run.
     */
    constructor(
        time: Long,
        activity: TvHomeActivity,
        player: ExoPlayer,
    ) : this(0, time, activity, player)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as TvHomeActivity
                // A post is dropped if activity.lastTuneTime no longer equals the captured time,
                // or if the activity is finishing or destroyed.
                if (time != activity.lastTuneTime || activity.isFinishing || activity.isDestroyed) return
                if (activity.lifecycle.currentState < Lifecycle.State.RESUMED) return
                val pip = StreamHelper.getPipActivity()
                // Another live pip activity keeps the player where it is.
                if (pip != null && pip !== activity && !pip.isFinishing) return
                if (activity.isInPipMode) return
                val uiMgr = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val isLeanbackDevice = (uiMgr?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION || activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || activity.packageManager.hasSystemFeature("android.hardware.type.television"))

                // The TV check repeats the one in ChannelTuneJob: UI mode, leanback feature or
                // television feature.
                if (isLeanbackDevice && TvTaskHelper.isPipActive()) return

                val pipView = activity.pipPlayerView
                pipView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                val previewPlayer = payload as ExoPlayer
                val previewView = PlaybackState.playerView
                // Attaches the player to the activity's pip view and PlaybackState's view before
                // rebindPlayback.
                PlaybackState.attachPlayerView(previewPlayer, activity.pipPlayerView, previewView, true)
                activity.rebindPlayback()
            }
            1 -> {
                // time is passed through as the third argument and the constant 2 as the fourth.
                SearchActivity.performSearch(target as SearchActivity, payload as String, time, 2)
            }
            else -> {
                (target as VideoRendererEventListener.EventDispatcher).renderedFirstFrame(payload!!)
            }
        }
    }
}
