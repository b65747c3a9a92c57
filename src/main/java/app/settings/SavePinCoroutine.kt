/*
 * Saves the PIN on the IO dispatcher, then updates the shared IptvSettings times and returns to
 * the parental screen. If confirmedPin is null, pin is passed for both arguments. Any exception
 * shows an error message instead.
 */
package app.settings

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChangePinAction
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Saves the parental PIN off the main thread and shows an error message if that fails.
 */
class SavePinCoroutine(
    private val activity: SettingsHubActivity,
    private val pin: String,
    private val confirmedPin: String?
) {
    suspend fun run() {
        try {
            val prefs = activity.parentalPrefs
            withContext(Dispatchers.IO) { ChangePinAction(prefs, confirmedPin ?: pin, pin)() }
            // Both times are set to ten minutes (600000 ms) after the current elapsed time.
            IptvSettings.lastRefreshMillis = SystemClock.elapsedRealtime() + 600000
            IptvSettings.lastWriteMillis = IptvSettings.lastRefreshMillis
            activity.onSettingsChanged()
            activity.showParentalSettings("parental:set_pin")
        } catch (e: Exception) {
            // If the exception has no message, a fixed fallback text is shown.
            activity.showMessage("PIN could not be saved", e.message ?: "Secure storage is unavailable.") { activity.showParentalSettings("parental:set_pin") }
        }
    }
}
