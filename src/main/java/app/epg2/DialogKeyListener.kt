/*
 * Maps Back and Escape on the guide dialog either to closing it or to the owner's back handling;
 * other keys stay unhandled.
 */
package app.epg2

import android.content.DialogInterface
import android.view.KeyEvent

class DialogKeyListener(
    private val owner: EpgGuideDialog,
    private val dismissOnBack: Boolean,
) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        if (!dismissOnBack && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
                owner.dismissDialog()
            }
            // Down and cancelled events are consumed too, so the dialog's default Back dismissal
            // never runs in this mode.
            return true
        }
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && event.action == KeyEvent.ACTION_UP) {
            owner.onBack()
            return true
        }
        return false
    }
}
