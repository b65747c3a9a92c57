/*
 * Checks a debrid key with DirectDebridResolver.verifyAccount and reports the result in a long
 * toast on the settings activity. Success shows the provider name and returned username, plus a
 * hint when AddonStore reports no non-default add-ons; failure shows the exception message.
 */
package app.addon.ui

import android.widget.Toast
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.DebridProvider
import tv.mitalin.iptv.addon.DirectDebridResolver
import tv.mitalin.iptv.addon.verifyAccount
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

class DebridVerifyCoroutine(
    private val provider: DebridProvider,
    private val key: String,
    private val activity: AddonSettingsActivity,
) {
    suspend fun verify() {
        val result = DirectDebridResolver.verifyAccount(key, provider)
        // The suspend call may return after the activity is finishing or destroyed, and then no
        // toast is shown.
        if (!activity.isFinishing && !activity.isDestroyed) {
            result.onSuccess { username ->
                val addonHint =
                    if (!AddonStore(activity).hasNonDefaultAddons()) {
                        " — add a stream add-on in Add-ons to find sources"
                    } else {
                        ""
                    }
                Toast.makeText(
                    activity,
                    "${provider.displayName} connected: $username$addonHint",
                    Toast.LENGTH_LONG,
                ).show()
            }
            result.onFailure { e ->
                Toast.makeText(
                    activity,
                    "${provider.displayName} key saved (check failed: ${e.message})",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }
}
