/*
 * Moves focus to the given view as soon as the dialog it is attached to is shown; both kind
 * branches do the same.
 */
package app.remote

import android.content.DialogInterface
import android.widget.TextView

internal class FocusOnShowListener(private val button: TextView, private val kind: Int) : DialogInterface.OnShowListener {
    override // android.content.DialogInterface.OnShowListener
    fun onShow(di: DialogInterface): Unit {
        when (this.kind) {
            0 -> this.button.requestFocus()
            else -> this.button.requestFocus()
        }
    }
}
