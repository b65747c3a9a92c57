/*
 * Handles a value typed on the Google Drive settings page. With mode 0 the value is stored as the
 * client id and the device-flow page opens. Any other mode saves it as an encrypted access token
 * with an expiry time, shows a toast and opens the token page. Both paths pass refresh on
 * unchanged.
 */
package app.settings

import android.widget.Toast
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class DriveAuthLambda(
    val store: DriveBackupStore,
    val activity: SettingsHubActivity,
    val refresh: Boolean,
    val mode: Int
) : (String) -> Unit {
    override fun invoke(value: String) {
        when (mode) {
            0 -> {
                store.clientId = value
                activity.showGoogleDrivePage("gdrive:device_flow", refresh)
            }
            else -> {
                // Only the token is trimmed; a client id is stored exactly as typed.
                val token = value.trim()
                // The token is stored encrypted and treated as valid for one hour.
                store.prefs.edit()
                    .putString("access_token", SecureStringStore.encrypt(store.appContext, token))
                    .putLong("expires_at_ms", System.currentTimeMillis() + 3_600_000L)
                    .apply()
                Toast.makeText(activity, "Google Drive access token saved", Toast.LENGTH_SHORT).show()
                activity.showGoogleDrivePage("gdrive:token", refresh)
            }
        }
    }
}
