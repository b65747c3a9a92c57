/*
 * Click listener that dismisses the dialog it was given.
 */
package app.server.browse

import android.app.Dialog
import android.view.View

class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View?) { dialog.dismiss() }
    }
