/*
 * Completes a QR sign-in by closing the link dialog. A non-premium account is sent to the
 * free-mode dialog with its token and email. A premium account gets a pull-only account sync under
 * a loading state, and navigation follows whether or not that sync fails, since a failure is only
 * logged.
 */
package app.login

import android.app.Dialog
import android.util.Log
import app.kotlin.SupportUtils
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.AccountSignInResult
import tv.mitalin.iptv.ui.login.LoginActivity

suspend fun LoginActivity.pullOnlyAfterQrLink(
    dialog: Dialog,
    result: AccountSignInResult
) {
    dialog.dismiss()

    if (!result.isPremium) {
        LoginActivity.showFreeModeDialog(this@pullOnlyAfterQrLink, result.token, result.email)
        return
    }

    // Pull-only sync, then navigate even if it failed.
    SupportUtils.initialized = false
    setLoadingState(true)
    try {
        AccountSyncManager.pullOnly(this, result.token)
    } catch (t: Throwable) {
        Log.w("LoginActivity", "Initial pullOnly after QR link failed, continuing to home", t)
    }
    navigateNext()
}
