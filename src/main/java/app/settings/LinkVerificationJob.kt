/*
 * Deletes the account on the server with the session token and the link code and secret; on
 * success it clears local stores, shows a message and opens the login screen in a fresh task.
 */
package app.settings

import android.content.Intent
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.DeviceLink
import tv.mitalin.iptv.data.LocalStoreRegistry
import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Deletes the account once its link code is confirmed, then returns to the login screen. */
class LinkVerificationJob(
    private val session: MitalinSession,
    private val credentials: DeviceLink,
    private val activity: SettingsHubActivity,
) {

suspend fun invokeSuspend() {
    var deleted = false
    try {
        deleted = AccountApiClient().deleteAccountWithLink(
            session.token, credentials.code, credentials.secret
        )
        if (!deleted) {
            Toast.makeText(activity, "Code not yet confirmed on iptv-app.example/link.", Toast.LENGTH_LONG).show()
            // A false result means the code is not confirmed yet; nothing local is cleared, so the
            // job can simply run again.
            return
        }
        LocalStoreRegistry.clearStores(activity)
        Toast.makeText(activity, "Account permanently deleted", Toast.LENGTH_LONG).show()
        openLogin()
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing it as an error.
        if (e is CancellationException) throw e
        // Any other failure shows a message; after deletion the login screen still replaces the task.
        Toast.makeText(activity, e.message ?: "Verification not completed yet", Toast.LENGTH_LONG).show()
        if (deleted) openLogin()
    }
}

private fun openLogin() {
    // NEW_TASK with CLEAR_TASK drops every activity of the task, so back cannot return to
    // settings.
    activity.startActivity(
        Intent(activity, LoginActivity::class.java)
            .putExtra("force_account_login", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    activity.finish()
}
}
