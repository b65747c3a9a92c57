/*
 * Polls the server every two seconds for the token behind a device link code, while the dialog is
 * showing and the coroutine is active. Most failed polls are retried silently. A 403 ApiException
 * with a non-blank message is shown and toasted, and it ends both polling and the countdown. On
 * success it stores the session and entitlement, cancels the countdown and clears pollJob. It then
 * launches the post-link step.
 */
package app.login

import android.app.Dialog
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ApiException
import tv.mitalin.iptv.data.DeviceLink
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.ui.login.LoginActivity

suspend fun LoginActivity.pollDeviceLink(
    dialog: Dialog,
    poll: DeviceLink,
    errorText: TextView
) {
    while (currentCoroutineContext().isActive && dialog.isShowing) {
        // The delay comes before the request, so the first poll goes out two seconds after polling
        // starts.
        delay(2_000)
        val result = try {
            startupLazy.value.pollDeviceLinkToken(poll.code, poll.secret)
        } catch (e: Exception) {
            if (e is ApiException && e.statusCode == 403) {
                val message = e.message
                if (!message.isNullOrBlank()) {
                    errorText.text = message
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                    countdownJob?.cancel()
                    return
                }
            }
            // Any other failure, including a 403 with a blank message, yields null, and the next
            // line skips to the next round.
            null
        } ?: continue
        errorText.text = getString(R.string.account_signed_in)
        account.storeSession(
            token = result.token,
            email = result.email,
            refreshToken = result.refreshToken,
            expiresAt = result.tokenExpiresAt,
            cachedAt = result.serverNow
        )
        EntitlementManager(this).saveEntitlement(
            plan = result.plan,
            token = result.token,
            expiresAtHeader = result.entitlementExpiresAt,
            entitlementExpiresAtHeader = result.serverNow,
            entitled = result.isPremium
        )
        countdownJob?.cancel()
        pollJob = null
        // This is launched in lifecycleScope rather than in the current coroutine, so it is not a
        // child of this polling coroutine and is not cancelled with it.
        lifecycleScope.launch {
            pullOnlyAfterQrLink(dialog, result)
        }
        return
    }
}
