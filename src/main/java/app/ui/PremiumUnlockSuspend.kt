/*
 * Refreshes premium status on the IO dispatcher. On success it shows a toast, closes the dialog
 * and runs the optional callback. Otherwise a toast names the session email, or "your account"
 * when the email is blank.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.MitalinSession

suspend fun `premiumUnlockSuspend`(
    activity: Activity,
    dialog: Dialog,
    callback: (() -> Unit)?,
    item: MitalinSession,
) {
    val unlocked = withContext(Dispatchers.IO) { `premiumStatusSuspend`(activity) }
    if (!(unlocked as Boolean)) {
        Toast.makeText(activity, "No active Premium licence found on ${item.email.takeUnless { it.isBlank()
        } ?: "your account"} yet.", 1).show()
    } else {
        Toast.makeText(activity, "Nimbus Premium unlocked!", 1).show()
        dialog.dismiss()
        callback?.invoke()
    }
}
