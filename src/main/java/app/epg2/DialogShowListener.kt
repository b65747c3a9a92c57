/*
 * Runs when a dialog appears and sets its size and focus according to kind. The owner and view
 * arrive untyped and are cast to the shapes each kind expects, so a wrong pairing throws
 * ClassCastException.
 */
package app.epg2

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.mitalin.iptv.util.DisplayHelper

/**
 * kind 0 sizes and focuses the channel menu; any other kind focuses the text view once the dialog shows.
 */
internal class DialogShowListener(private val dialog: Dialog, private val owner: Any?, private val view: Any?, private val kind: Int) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        when (kind) {
            0 -> {
                val menuDialog = dialog as CenterKeyDialog
                val menu = owner as ChannelMenu
                val menuItems = view as ArrayList<*>
                val dialogWindow = menuDialog.window
                val host = menu.activity
                if (dialogWindow != null) {
                    // On television the menu keeps its 520 dp width. Elsewhere it is capped at the
                    // screen width minus 32 dp, and at least 1 px. For example, if 520 dp is 1040
                    // px and 32 dp is 64 px, a 720 px screen gives 656 px.
                    var menuWidthPx = DisplayHelper.dpToPx(host, 520)
                    if (!DisplayHelper.isTelevision(host)) {
                        var maxWidth = DisplayHelper.getScreenWidth(host) - DisplayHelper.dpToPx(host, 32)
                        if (maxWidth < 1) {
                            maxWidth = 1
                        }
                        if (menuWidthPx > maxWidth) {
                            menuWidthPx = maxWidth
                        }
                    }
                    // The height follows the menu items.
                    dialogWindow.setLayout(menuWidthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
                }
                // Copies the host activity's system UI flags so the dialog shows the same bar
                // state as the screen behind it.
                dialog.window?.decorView?.systemUiVisibility = host.window.decorView.systemUiVisibility
                (menuItems.firstOrNull() as TextView?)?.requestFocus()
            }

            else -> {
                val textView = view as TextView
                // Posting waits until the decor view handles its queued work, so focus is
                // requested after the show finishes.
                dialog.window?.decorView?.post { textView.requestFocus() }
            }
        }
    }
}
