/*
 * When the dialog closes and the shared flag is still false, this scrolls the detail activity to
 * the stored episode position, unless the activity is finishing or destroyed.
 */
package app.addon.ui

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class ActionDismissListener(
    private val launchedFlag: Ref.BooleanRef,
    private val detailActivity: AddonDetailActivity,
    private val position: Int
) : DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface?) {
        if (!launchedFlag.element && !detailActivity.isFinishing && !detailActivity.isDestroyed) {
            detailActivity.scrollToEpisode(position)
        }
    }
}
