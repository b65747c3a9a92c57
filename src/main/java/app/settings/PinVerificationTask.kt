/*
 * Verifies a parental PIN and treats a thrown exception as a failure. It drops the result if the
 * activity is finishing or destroyed, then either opens the PIN settings or shows the failure's
 * message.
 */
package app.settings

import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal suspend fun verifyPinTask(activity: SettingsHubActivity, pin: String) {
    val verifyFailure = runCatching { activity.parentalPrefs.verifyPinAsync(pin) }
        if (activity.isFinishing || activity.isDestroyed) return
        val ok = verifyFailure.getOrDefault(false)
        if (ok) {
            activity.showParentalPinSettings(pin)
        } else {
            val detail = verifyFailure.exceptionOrNull()?.message ?: "Check the PIN or wait before trying again."
            activity.showMessage("Incorrect PIN", detail, SettingsHubAction4(activity, 28))
        }
    }
