package app.login

import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import app.ui.DialogHelper
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Covers two LoginActivity dialog actions:
 *
 * kind 0 — launches a coroutine that runs the PremiumActivationTask for the given dialog.
 *
 * kind 1 — dismisses the dialog and opens the redeem dialog.
 */
internal class DialogActionLambda private constructor(
    private val kind: Int,
    private val dialog: Dialog,
    private val activity: LoginActivity,
    private val email: String
) : () -> Unit {

    /** Creates an activation handler. */
    constructor(activity: LoginActivity, dialog: Dialog, email: String) :
        this(kind = 0, dialog, activity, email)

    /** Creates a redeem handler. */
    constructor(dialog: Dialog, activity: LoginActivity, email: String) :
        this(kind = 1, dialog, activity, email)

    override fun invoke() {
        // Argument order alone picks the kind: (activity, dialog, email) gives 0 and (dialog,
        // activity, email) gives 1. Any other value acts like 1.
        when (kind) {
            // Launched in lifecycleScope, so the activation is cancelled when the activity is
            // destroyed.
            0 -> activity.lifecycleScope.launch { PremiumActivationTask(activity, dialog, email)() }
            else -> {
                dialog.dismiss()
                DialogHelper.showRedeemDialog(
                    activity, email
                ) { activity.navigateNext() }
            }
        }
    }
}
