/*
 * Redeems a code for a plan: it fetches the status on the IO dispatcher, saves the returned
 * entitlement, and either resets the button or runs a second IO task before confirming, closing
 * the dialog and calling onSuccess.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.EntitlementManager

class RedeemCodeContinuation(
    val activity: Activity,
    val code: String,
    val dialog: Dialog,
    val onSuccess: (() -> Unit)?,
    val button: TextView,
    val planId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val status = withContext(Dispatchers.IO) {
                FetchCoroutine(code, planId).invoke()
            }
            // The entitlement is saved even when the plan is not premium.
            EntitlementManager(activity).saveEntitlement(status.plan, code, status.entitlementExpiresAt, status.serverNow, status.isPremium)
            if (!status.isPremium) {
                button.isEnabled = true
                button.text = "Redeem & Unlock"
                Toast.makeText(activity, "Code redeemed, but plan is still Free.", Toast.LENGTH_LONG).show()
                // Returning here keeps the dialog open so the user can try again.
                return
            }
            withContext(Dispatchers.IO) {
                ActivityTaskCoroutine(activity, code).invoke()
            }

            Toast.makeText(activity, "Example Premium activated!", Toast.LENGTH_LONG).show()
            dialog.dismiss()
            // onSuccess runs only after the second IO task has finished and the dialog is
            // dismissed.
            onSuccess?.invoke()
        } catch (exception: Exception) {
            // Any exception from fetching, saving or the second task puts the button back in its
            // redeemable state.
            button.isEnabled = true
            button.text = "Redeem & Unlock"
            Toast.makeText(activity, exception.message ?: "Invalid or expired code", Toast.LENGTH_LONG).show()
        }
    }
}
