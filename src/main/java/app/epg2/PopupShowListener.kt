package app.epg2

import android.content.DialogInterface
import android.widget.TextView

internal class PopupShowListener(
    private val dialog: CenterKeyDialog,
    private val owner: ChannelMenu,
    private val suppressFocus: Boolean,
    private val focusables: ArrayList<TextView>,
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // -1 is MATCH_PARENT for both sides, so the dialog fills the screen.
        dialog.window?.setLayout(-1, -1)
        // Copying the activity's system UI flags keeps bars hidden there from reappearing while
        // the dialog shows.
        dialog.window?.decorView?.systemUiVisibility = owner.activity.window.decorView.systemUiVisibility
        if (!suppressFocus) {
            focusables.firstOrNull()?.requestFocus()
        }
    }
}
