/*
 * On show, stretches the dialog to full screen and copies the activity's system UI visibility
 * flags onto the dialog window. Unless focus is suppressed, it then focuses the first focusable
 * view.
 */
package app.epg2

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.TextView

internal class PopupShowListener(
    private val dialog: CenterKeyDialog,
    private val owner: ChannelMenu,
    private val suppressFocus: Boolean,
    private val focusables: ArrayList<TextView>,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // The dialog fills the screen.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The dialog window has its own decor view, so without this copy it would keep its own
        // system bar flags.
        dialog.window?.decorView?.systemUiVisibility = owner.activity.window.decorView.systemUiVisibility
        if (!suppressFocus) {
            focusables.firstOrNull()?.requestFocus()
        }
    }
}
