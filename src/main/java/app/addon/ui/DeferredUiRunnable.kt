package app.addon.ui

import android.view.View
import android.app.Activity
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * Kind 0 targets AddonDetailActivity, anything else SeriesDetailActivity; run
 * casts target, so a mismatched kind throws ClassCastException.
 */
class DeferredUiRunnable : Runnable {
    val kind: Int
    val flag: Boolean
    val target: Any

    constructor(kind: Int, activity: Activity, flag: Boolean) {
        this.kind = kind
        this.flag = flag
        this.target = activity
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
            else -> {
                val activity = target as SeriesDetailActivity
                if (!value) {
                    activity.recyclerEpisodes.visibility = View.INVISIBLE
                }
            }
        }
    }
}
