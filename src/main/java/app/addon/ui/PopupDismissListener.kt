/*
 * When a popup closes, resets the chevron and gives focus back to the anchor.
 */
package app.addon.ui

import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

class PopupDismissListener(
    val chevron: TextView,
    val owner: DiscoverFilterBar,
    val popup: PopupWindow,
    val anchor: LinearLayout,
) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        chevron.text = "\u25be"
        // The field is cleared only if it still points at this popup, so a newer popup already
        // stored there is kept.
        if (owner.dropdownPopup === popup) {
            owner.dropdownPopup = null
        }
        anchor.requestFocus()
    }
}
