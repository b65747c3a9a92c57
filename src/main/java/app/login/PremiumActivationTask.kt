package app.login

import android.app.Dialog
import android.widget.Toast
import app.kotlin.SupportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Premium activation flow:
 *   1. Check the licence on the IO dispatcher.
 *   2. If none is active, show a Toast and stop.
 *   3. Otherwise dismiss [dialog], pull the account data (failures are ignored)
 *      and navigate on.
 */
internal class PremiumActivationTask(
    private val activity: LoginActivity,
    private val dialog: Dialog,
    private val email: String
) {
    suspend operator fun invoke() {
        // Only the licence check is moved to IO; the Toasts and dismiss run on the caller's
        // dispatcher.
        val isPremium = withContext(Dispatchers.IO) { CheckLicenceTask(activity).invoke() }
        // Without a licence, the dialog is left open.
        if (!isPremium) {
            Toast.makeText(activity, "No active Premium licence found yet.", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(activity, "Lumora Premium activated!", Toast.LENGTH_LONG).show()
        dialog.dismiss()
        SupportUtils.initialized = false
        // A failed pull is swallowed so that navigateNext still runs.
        runCatching { withContext(Dispatchers.IO) { ActivateLicenceTask(activity, email).invoke() } }
        activity.navigateNext()
    }
}
