/*
 * Routes a click on an AddonSearchActivity view by kind: 0 starts voice search, and any other
 * value finishes the activity.
 */
package app.addon.ui

import android.view.View
import tv.mitalin.iptv.ui.addon.AddonSearchActivity

class AddonSearchClickListener(
    private val activity: AddonSearchActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.startVoiceSearch()
            else -> activity.finish()
        }
    }
}
