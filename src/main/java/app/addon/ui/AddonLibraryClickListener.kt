/*
 * Routes clicks on the addon library screen by kind: 0 closes the activity, 1 and 2 apply the all
 * and movie filters, and any other kind applies the series filter.
 */
package app.addon.ui

import android.view.View
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

class AddonLibraryClickListener(
    val activity: AddonLibraryActivity,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(it: View) {
        when (kind) {
            0 -> activity.finish()
            1 -> activity.setFilter("all", true)
            2 -> activity.setFilter("movie", true)
            else -> activity.setFilter("series", true)
        }
    }

}
