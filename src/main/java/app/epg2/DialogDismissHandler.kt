package app.epg2

import android.content.DialogInterface
import android.view.View
import app.coroutines.CoroutineLauncher

class DialogDismissHandler(
    val dialog: EpgGuideDialog,
    val skipFocusRestore: Boolean,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface) {
        // Scope and observers are torn down before onDismissed runs.
        CoroutineLauncher.cancelScope(dialog.scope)
        dialog.channelFilter.clear()
        dialog.focusObserver?.let { dialog.viewModel.focusedItem.removeObserver(it) }
        dialog.activity.lifecycle.removeObserver(dialog.lifecycleObserver)
        if (!skipFocusRestore) {
            val view: View? = dialog.savedFocus
            // Focus goes back only to a view still attached to a window.
            view?.takeIf { it.isAttachedToWindow }?.requestFocus()
        }
        dialog.onDismissed()
    }
}
