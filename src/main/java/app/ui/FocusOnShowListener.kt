/*
 * When the dialog shows, focus moves to the given view unless owner is a touch device; both modes
 * behave the same.
 */
package app.ui

import android.content.DialogInterface
import android.widget.TextView

class FocusOnShowListener(
    val owner: UpdateBanner,
    val listener: TextView,
    val mode: Int,
) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        when (mode) {
            0 -> { if (!owner.isTouchDevice) listener.requestFocus() }
            else -> { if (!owner.isTouchDevice) listener.requestFocus() }
        }
    }
}
