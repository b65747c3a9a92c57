/*
 * When a dialog shows, moves focus to a starting view. Mode 0 focuses the second child of the
 * controller's tertiary layout, and any other mode posts a ViewFocusRunnable for the given view.
 */
package app.addon.ui

import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import app.playlists.PlaylistController
import app.ui.ViewFocusRunnable

class DialogShowListener(
    private val mode: Int,
    private val thiz: Any?
    ) : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        when (mode) {
            0 -> {
                // thiz must match the mode, or this cast throws.
                val controller = thiz as PlaylistController
                (controller.tertiary as LinearLayout).getChildAt(1)?.requestFocus()
            }
            else -> {
                val view = thiz as View?
                view?.post(ViewFocusRunnable(view, 6))
            }
        }
    }
}
