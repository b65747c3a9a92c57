/*
 * Runs one of two account actions when called, chosen by which constructor built it. Kind 0 closes
 * the dialog and opens the redeem dialog with the session's token. Kind 1 checks premium status in
 * a coroutine.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.MitalinSession

class DismissAndOpenLambda private constructor(
    private val activity: Activity,
    private val dialog: Dialog,
    private val callback: (() -> Unit)?,
    private val item: MitalinSession,
    private val kind: Int,
) : () -> Unit {

    constructor(activity: Activity, dialog: Dialog, callback: (() -> Unit)?, item: MitalinSession) : this(activity, dialog, callback, item, 1)

    constructor(dialog: Dialog, activity: Activity, item: MitalinSession, callback: (() -> Unit)?) : this(activity, dialog, callback, item, 0)

    override fun invoke() {
        when (kind) {
            0 -> {
                dialog.dismiss()
                DialogHelper.showRedeemDialog(activity, item.token, callback)
            }
            else -> {
                // Without an AppCompatActivity there is no lifecycle scope, so nothing happens;
                // the launched check is cancelled with the activity.
                val hostActivity = activity as? AppCompatActivity ?: return
                hostActivity.lifecycleScope.launch { `premiumUnlockSuspend`(activity, dialog, callback, item) }
            }
        }
    }
}
