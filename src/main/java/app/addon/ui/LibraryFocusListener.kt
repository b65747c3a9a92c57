/*
 * Handles focus in the library screen. In mode 0, gaining focus restores list focus when no
 * recycler child holds it and the adapter has items. In other modes, it records the focused view
 * as the header and clears pendingRestore.
 */
package app.addon.ui

import android.view.View
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

class LibraryFocusListener(
    private val activity: AddonLibraryActivity,
    private val mode: Int
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                if (hasFocus && activity.recycler.focusedChild == null && activity.adapter.items.size > 0) {
                    activity.restoreFocus()
                }
            }
            else -> {
                if (hasFocus) {
                    activity.headerView = view
                    activity.pendingRestore = false
                }
            }
        }
    }
}
