/*
 * Runs one deferred action on the addon search screen by mode: focusing the discover type selector
 * if a controller exists, starting voice search, or returning the list to the top and restoring
 * initial focus.
 */
package app.addon.ui

import androidx.recyclerview.widget.LinearLayoutManager
import tv.mitalin.iptv.ui.addon.AddonSearchActivity

class AddonSearchRunnable(
    val activity: AddonSearchActivity,
    val mode: Int,
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> activity.discoverController?.requestTypeFocus()
            1 -> activity.startVoiceSearch()
            else -> {
                (activity.recycler.layoutManager as? LinearLayoutManager)
                    ?.scrollToPositionWithOffset(0, 0)
                activity.homeAdapter.requestInitialFocus()
            }
        }
    }
}
