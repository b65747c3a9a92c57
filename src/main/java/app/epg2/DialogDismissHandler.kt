/*
 * On dismissal, releases what an EpgGuideDialog holds (its coroutine scope, channel filter and
 * observers), restores earlier focus unless told to skip it, then calls onDismissed.
 */
package app.epg2

import android.content.DialogInterface
import android.view.View
import kotlinx.coroutines.cancel

class DialogDismissHandler(
    val dialog: EpgGuideDialog,
    val skipFocusRestore: Boolean,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface) {
        dialog.scope.cancel()
        dialog.channelFilter.dismissDialog()
        dialog.dialogOnKeyListener?.let { dialog.viewModel.categories.removeObserver(it) }
        dialog.activity.lifecycle.removeObserver(dialog.lifecycleObserver)
        if (!skipFocusRestore) {
            val view: View? = dialog.savedFocus
            // Skipped if the saved view is null or no longer attached to a window.
            view?.takeIf { it.isAttachedToWindow }?.requestFocus()
        }
        dialog.onDismissed()
    }
}
