/*
 * Runs as a suspend function of a CoroutineScope that it never uses. The startup object's signIn
 * result feeds both the stored session and the saved entitlement, and its premium flag picks the
 * branch. Only the premium branch navigates on. The free branch and the error path each clear
 * loginInProgress and the loading state so the screen can be used again.
 */
package app.login

import android.util.Log
import android.widget.Toast
import app.compat.StreamHelper
import app.kotlin.SupportUtils
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.ui.login.LoginActivity

/**
 * Signs the user in, stores the session and entitlement, then either shows the
 * free-mode dialog or pulls the account data and navigates on.
 * Errors are shown in a Toast.
 */
internal class SignInTask(
    private val activity: LoginActivity,
    private val email: String,
    private val password: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val authData = activity.startupLazy.value.signIn(email, password)
            activity.account.storeSession(
                token            = authData.token,
                email            = authData.email,
                refreshToken     = authData.refreshToken,
                expiresAt        = authData.tokenExpiresAt,
                cachedAt         = authData.serverNow
            )
            val isPremium = authData.isPremium
            EntitlementManager(activity).saveEntitlement(
                plan                       = authData.plan,
                token                      = authData.token,
                expiresAtHeader            = authData.entitlementExpiresAt,
                entitlementExpiresAtHeader = authData.serverNow,
                entitled                   = isPremium
            )
            // Free accounts stop here with the session and entitlement already stored, so the
            // free-mode dialog gets the fresh token and email.
            if (!isPremium) {
                activity.loginInProgress = false
                activity.setLoadingState(false)
                LoginActivity.showFreeModeDialog(activity, authData.token, authData.email)
                return
            }
            SupportUtils.initialized = false
            // A failed pull is only logged, so a signed-in premium user still reaches the next
            // screen without synced account data.
            runCatching { AccountSyncManager.pullOnly(activity, authData.token) }
                .onFailure { Log.w("LoginActivity", "Initial pullOnly after sign-in failed, continuing to home", it) }
            activity.navigateNext()
        } catch (e: Exception) {
            // Catches failures from signIn, from storing the session or entitlement, and from
            // navigation, but not from the pull, which runCatching already absorbs.
            Toast.makeText(activity, StreamHelper.describeError(activity, e), Toast.LENGTH_LONG).show()
            activity.loginInProgress = false
            activity.setLoadingState(false)
        }
    }
}
