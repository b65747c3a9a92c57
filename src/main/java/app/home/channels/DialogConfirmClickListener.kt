/*
 * Click handler for a dialog's confirm button that runs onConfirm at most once per shared handled
 * flag. Clicks are ignored once handled, while the dialog is hidden or while the activity is
 * finishing; with requiresPin and no verified pin, the premium upsell is shown and the flag stays
 * unset.
 */
package app.home.channels

import android.app.Activity
import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref
import app.ui.DialogHelper

class DialogConfirmClickListener(
    val handled: Ref.BooleanRef,
    val dialog: Dialog,
    val activity: Activity,
    val requiresPin: Boolean,
    val pinVerified: Boolean,
    val message: String,
    val onConfirm: () -> Unit
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (handled.element || !dialog.isShowing || activity.isFinishing) {
            return
        }
        if (requiresPin && !pinVerified) {
            DialogHelper.showPremiumUpsell(activity, message)
            return
        }
        // Setting the flag before dismiss and onConfirm makes a repeated click return early.
        handled.element = true
        dialog.dismiss()
        onConfirm()
    }
}
