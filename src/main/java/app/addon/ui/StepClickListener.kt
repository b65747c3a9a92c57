/*
 * A click handler that calls AddonSettingsActivity.stepValue on layout, with -1 for kind 0 and +1
 * for any other kind.
 */
package app.addon.ui

import android.view.View
import android.widget.LinearLayout
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

class StepClickListener(
    private val activity: AddonSettingsActivity,
    private val layout: LinearLayout,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> AddonSettingsActivity.stepValue(layout, -1)
            else -> AddonSettingsActivity.stepValue(layout, 1)
        }
    }
}
