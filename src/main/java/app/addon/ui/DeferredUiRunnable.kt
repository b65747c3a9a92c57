package app.addon.ui

import android.view.View
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import app.base.BaseActivity
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * Kind 0 targets AddonDetailActivity, 1 a dispatcher, anything else SeriesDetailActivity; run
 * casts target, so a mismatched kind throws ClassCastException.
 */
class DeferredUiRunnable : Runnable {
    val kind: Int
    val flag: Boolean
    val target: Any

    constructor(kind: Int, activity: BaseActivity, flag: Boolean) {
        this.kind = kind
        this.flag = flag
        this.target = activity
    }

    /**
     * This constructor always sets kind 1.
     */
    constructor(dispatcher: AudioRendererEventListener.EventDispatcher, flag: Boolean) {
        kind = 1
        target = dispatcher
        this.flag = flag
    }

    override fun run() {
        val value = flag
        when (kind) {
            0 -> {
                val activity = target as AddonDetailActivity
                // Hide the episode list when the flag is off
                if (!value) {
                    // INVISIBLE keeps the layout space; a true flag leaves visibility unchanged
                    // rather than showing the list.
                    activity.recyclerEpisodes.visibility = View.INVISIBLE
                }
            }
            1 -> AudioRendererEventListener.EventDispatcher.a(target as AudioRendererEventListener.EventDispatcher, value)
            else -> {
                val activity = target as SeriesDetailActivity
                if (!value) {
                    activity.recyclerEpisodes.visibility = View.INVISIBLE
                }
            }
        }
    }
}
