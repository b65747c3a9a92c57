package app.login

import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Returns true when the account has an active Premium licence.
 */
internal class CheckLicenceTask(
    private val activity: LoginActivity
) {
    /**
     * PremiumActivationTask runs this inside withContext(Dispatchers.IO).
     */
    suspend operator fun invoke(): Boolean = AccountApiClient.sharedHelper.checkLicence(activity)
}
