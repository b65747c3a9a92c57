/*
 * Clears the owner's stored menu dialog only if it is this same dialog, so a newer dialog stored
 * meanwhile is kept.
 */
package app.epg2

import android.content.DialogInterface
import android.view.View

internal class DialogDismissListener(
    private val owner: ChannelMenu,
    private val dialog: CenterKeyDialog,
    private val restoreFocus: Boolean,
    private val anchorView: View?,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        if (owner.menuDialog === dialog) {
            owner.menuDialog = null
        }
        if (restoreFocus) {
            return
        }
        // Posting defers the focus change until the anchor view's message queue runs.
        anchorView?.post { owner.focusChannelsContent() }
    }
}
