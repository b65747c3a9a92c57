package app.login

import app.ui.premiumStatusSuspend
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Returns true when the account has an active Premium licence: asks the account service for the
 * signed-in account's status and stores the entitlement it reports.
 */
internal class CheckLicenceTask(
    private val activity: LoginActivity
) {
    /**
     * PremiumActivationTask runs this inside withContext(Dispatchers.IO).
     */
    suspend operator fun invoke(): Boolean = premiumStatusSuspend(activity) as Boolean
}
