/*
 * Opens or collapses one settings section on click, records its open state per provider, then
 * posts a follow-up task.
 */
package app.addon.ui

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.cast.DispatchTask
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

class ToggleClickListener(private val content: LinearLayout, private val activity: AddonSettingsActivity, private val sectionKey: String, private val root: LinearLayout, private val header: TextView, private val activeValue: Int, private val inactiveValue: Int, private val arrow: ImageView) : View.OnClickListener {
    override fun onClick(view: View) {
        // y is true when the section is hidden now, so this click opens it.
        val y = content.visibility != View.VISIBLE
        AddonSettingsActivity.railItems(content, header, activeValue, inactiveValue, arrow, y)
        // The provider's set of open sections is created on first use. sectionKey is added when
        // the section opens and removed when it closes.
        activity.providerSettings.getOrPut(activity.providerKey) { mutableSetOf() }.apply { if (y) add(sectionKey) else remove(sectionKey) }
        root.post(DispatchTask(activity, 11, root))
    }
}
