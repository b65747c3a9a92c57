/*
 * A click listener that dismisses the dialog and then runs the callback. Modes 0 and 1 act only
 * while the dialog is showing, so a click after dismissal does nothing. Other modes always dismiss
 * and call back.
 */
package app.addon.ui

import android.app.Dialog
import android.view.View

// mode selects which of the dialog buttons this listener serves
class DialogClickListener(
    private val dialog: Dialog,
    private val callback: () -> Unit,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                if (dialog.isShowing) {
                    dialog.dismiss()
                    callback()
                }
            }

            1 -> {
                if (dialog.isShowing) {
                    dialog.dismiss()
                    callback()
                }
            }

            2 -> {
                dialog.dismiss()
                callback()
            }

            else -> {
                dialog.dismiss()
                callback()
            }
        }
    }
}
