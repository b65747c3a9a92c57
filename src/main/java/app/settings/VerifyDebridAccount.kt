/*
 * Checks a Debrid key with the provider and reports the result in a long toast, doing nothing if
 * the activity has gone. On success, it adds a hint when no add-ons beyond the defaults exist. On
 * failure, it still says the key was saved, because DebridKeyLambda stores the key before
 * launching this check.
 */
package app.settings

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.DebridProvider
import tv.mitalin.iptv.addon.DirectDebridResolver
import tv.mitalin.iptv.addon.verifyAccount
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class VerifyDebridAccount(
    private val provider: DebridProvider,
    private val key: String,
    private val activity: SettingsHubActivity,
) : suspend (CoroutineScope) -> Unit {
    // Checks the key against the provider and reports the outcome in a toast.
    override suspend fun invoke(scope: CoroutineScope) {
        val account = DirectDebridResolver.verifyAccount(key, provider)
        // The toasts need a live activity, so the result is dropped once it is finishing or
        // destroyed.
        if (activity.isFinishing || activity.isDestroyed) return
        // The label from a successful check is shown in brackets after the provider name.
        account.onSuccess { accountLabel ->
            val next = if (!AddonStore(activity).hasNonDefaultAddons()) {
                " — add a stream add-on in Add-ons to find sources"
            } else ""
            Toast.makeText(
                activity,
                "${provider.displayName} connected ($accountLabel)$next",
                Toast.LENGTH_LONG,
            ).show()
        }
        account.onFailure { failure ->
            Toast.makeText(
                activity,
                "${provider.displayName} key saved (verify failed: ${failure.message})",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
