/*
 * Closes a dialog and then passes a fixed index to an action.
 */
package app.ui

import android.app.Dialog
import android.view.View

class DialogDismissClickListener(
    private val dialog: Dialog,
    private val action: (Int) -> Unit,
    private val index: Int,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                // kind 0 dismisses and runs the action on every click, even if the dialog has
                // already closed.
                dialog.dismiss()
                action(index)
            }
            else -> {
                // Other kinds act only while the dialog is showing, so a click after dismissal
                // does nothing.
                if (dialog.isShowing) {
                    dialog.dismiss()
                    action(index)
                }
            }
        }
    }
}
