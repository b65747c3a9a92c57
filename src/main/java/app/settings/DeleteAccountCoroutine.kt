/*
 * Wipes local data only after the server reports success, so a refused delete leaves the user
 * signed in on this screen with nothing cleared.
 */
package app.settings

import android.content.Intent
import android.widget.Toast
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.LocalStoreRegistry
import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Deletes the account on the server, clears local data and sends the user back to the
 * login screen. Failures are reported with a toast.
 */
internal suspend fun deleteAccount(activity: SettingsHubActivity, session: MitalinSession, password: String) {
    // The progress toast is shown before the network call, so it appears even if the call later
    // fails or throws.
    Toast.makeText(activity, "Deleting account...", Toast.LENGTH_SHORT).show()
    try {
        val deleted = AccountApiClient().deleteAccountWithPassword(session.token, password)
        // A false result returns here, before anything local is cleared.
        if (!deleted) {
            Toast.makeText(activity, "Could not delete account. Check your password.", Toast.LENGTH_LONG).show()
            return
        }
        LocalStoreRegistry.clearAll(activity)
        Toast.makeText(activity, "Account permanently deleted", Toast.LENGTH_LONG).show()
        val intent = Intent(activity, LoginActivity::class.java)
        intent.putExtra("force_account_login", true)
        // CLEAR_TASK with NEW_TASK drops the existing back stack, so Back cannot return to
        // settings; finish() also ends this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    } catch (e: Exception) {
        // Any exception from the call or the clearing is shown as its message, or a fixed text
        // when it has none, and is not rethrown.
        Toast.makeText(activity, e.message ?: "Deletion failed", Toast.LENGTH_LONG).show()
    }
}
