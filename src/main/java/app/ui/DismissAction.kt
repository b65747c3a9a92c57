/*
 * A no-argument function that dismisses the dialog first, then runs the callback and discards its
 * result.
 */
package app.ui

import android.app.Activity
import android.app.Dialog

class DismissAction(private val dialog: Dialog, private val callback: () -> Any?) : () -> Unit {

    constructor(callback: () -> Any?, dialog: Dialog, activity: Activity) : this(dialog, callback)

    override fun invoke() {
        dialog.dismiss()
        callback()
    }
}
