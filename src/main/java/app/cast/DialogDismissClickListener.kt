package app.cast

import android.app.Dialog
import android.view.View
import app.host.HostActivity
import app.remote.RemoteDialogs

/** Listener that dismisses its dialog, then opens the remote (mode 0) or the TV picker. */
class DialogDismissClickListener(
    val dialog: Dialog,
    val activity: HostActivity,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Both branches dismiss before opening the next dialog. Any mode other than 0 opens the TV
        // picker with a null second argument.
        when (mode) {
            0 -> {
                dialog.dismiss()
                RemoteDialogs.showRemoteDialog(activity)
            }
            else -> {
                dialog.dismiss()
                RemoteDialogs.showTvPicker(activity, null)
            }
        }
    }
}
