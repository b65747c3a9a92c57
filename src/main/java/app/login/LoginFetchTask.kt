/*
 * Loads the account for an email in a way that cancellation cannot interrupt, and always clears
 * profileSwitching afterwards. It then rebuilds the login screen only while the activity is still
 * alive.
 */
package app.login

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.ui.login.LoginActivity

suspend fun LoginActivity.loginFetchTask(repo: ProfileRepository, email: String) {
    try {
        withContext(NonCancellable) {
            repo.loadAccountTask(email)
        }
    } finally {
        // This runs even when the load throws. The exception then propagates, so initLoginScreen
        // is skipped.
        profileSwitching = false
    }
    if (!isFinishing && !isDestroyed) {
        initLoginScreen()
    }
}
