/*
 * Refreshes the guide activity; every state value runs refreshGuide.
 */
package app.epg2

import tv.mitalin.iptv.ui.epg.EpgGuideActivity

class EpgGuideRunnable(
    val activity: EpgGuideActivity,
    val state: Int,
) : Runnable {
    override fun run() {
        when (state) {
            0 -> activity.refreshGuide()
            1 -> activity.refreshGuide()
            else -> activity.refreshGuide()
        }
    }
}
