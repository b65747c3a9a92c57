/*
 * Dismiss listener whose kind selects the cleanup to run on its owner: kind 0 calls the owner as a
 * function, 1 clears the home screen's selected channel, 2 cancels and forgets the login polling
 * and countdown jobs, 3 refreshes the server list, and any other kind resets a playlist setup
 * dialog. The owner is cast to the type its kind expects, so a mismatched kind and owner fails
 * with a ClassCastException.
 */
package app.ui

import android.content.DialogInterface
import kotlin.jvm.functions.Function0
import app.settings.PlaylistSetupDialog
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

class DialogDismissHandler(
    val kind: Int,
    val owner: Any,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (kind) {
            0 -> (owner as Function0<Any?>).invoke()
            1 -> {
                (owner as TvHomeActivity).selectChannel(null)
            }
            2 -> {
                val owner = owner as LoginActivity
                owner.pollJob?.cancel(null)
                owner.countdownJob?.cancel(null)
                owner.pollJob = null
                owner.countdownJob = null
                owner.currentDialog = null
                owner.dialogOpen = false
            }
            3 -> {
                val owner = owner as ServersBrowseActivity
                // Refresh only while the activity is alive, no other dialog is active and
                // skipRefresh is unset.
                if (!owner.isFinishing && !owner.isDestroyed && owner.activeDialog == null && !owner.skipRefresh) {
                    owner.refresh()
                }
            }
            else -> {
                val owner = owner as PlaylistSetupDialog
                // Clears all dialog state after the dialog is gone.
                owner.loadJob?.cancel(null)
                owner.onUriPicked = null
                owner.savedFormsByType.clear()
                // A no-op lambda rather than null, so later calls to dismissAction still succeed.
                owner.dismissAction = {}
                owner.dialog = null
            }
        }
    }
}
