package app.login

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Pulls the account data for [credential] through [AccountSyncManager].
 */
internal class ActivateLicenceTask(
    private val activity: LoginActivity,
    private val credential: String
) {
    suspend operator fun invoke() {
        // Exceptions from pullOnly propagate; PremiumActivationTask wraps this call in
        // runCatching.
        AccountSyncManager.pullOnly(activity, credential)
    }
}
