/*
 * Passes a file: Uri of the file to the callback, if there is one, and then dismisses the dialog.
 * Both kind branches do exactly this.
 */
package app.ui

import android.app.Dialog
import android.net.Uri
import java.io.File

class UriDismissAction(private val callback: ((Uri) -> Unit)?, private val file: File, private val dialog: Dialog, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                callback?.invoke(Uri.fromFile(file))
                dialog.dismiss()
            }
            else -> {
                callback?.invoke(Uri.fromFile(file))
                dialog.dismiss()
            }
        }
    }
}
