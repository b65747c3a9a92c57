/*
 * Click handler whose kind picks the action: 1 calls the owner's onBack, and any other value
 * dismisses the dialog.
 */
package app.epg2

import android.view.View

class EpgClickListener(val owner: EpgGuideDialog, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> owner.dismissDialog()
            1 -> owner.onBack()
            else -> owner.dismissDialog()
        }
    }
}
