/*
 * A posted task that shows the detail screen's episode list and moves focus into it. Both modes do
 * nothing once the activity is finishing or destroyed. Mode 0 maps position through indexOfEpisode
 * and leaves focus alone when it is already inside the list. Other modes use position as the
 * adapter index directly, and only on television devices.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.res.Configuration
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class DetailFocusRunnable(
    private val activity: AddonDetailActivity,
    private val position: Int,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                activity.setEpisodesVisible(true)
                val currentFocus = activity.currentFocus
                // Leave focus alone when it already sits inside the episode list
                if (currentFocus != null && currentFocus != activity.recyclerEpisodes &&
                    AddonDetailActivity.isDescendantOf(currentFocus, activity.recyclerEpisodes)
                ) {
                    return
                }
                // A negative index means no match and leaves focus unchanged.
                val index = activity.episodeAdapter.indexOfEpisode(position)
                if (index >= 0) {
                    activity.episodeAdapter.focusItem(index)
                }
            }

            else -> {
                if (activity.isFinishing || activity.isDestroyed) {
                    return
                }
                activity.setEpisodesVisible(true)
                // Only move focus on TV devices
                val manager = activity.getSystemService("uimode") as? UiModeManager
                // The device counts as TV when the UI mode is television or the package manager
                // reports the leanback or television feature. Otherwise the task returns after
                // showing the list.
                if (manager == null || manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                    val packageManager = activity.packageManager
                    if (!packageManager.hasSystemFeature("android.software.leanback")) {
                        if (!packageManager.hasSystemFeature("android.hardware.type.television")) {
                            return
                        }
                    }
                }
                activity.episodeAdapter.focusItem(position)
            }
        }
    }
}
