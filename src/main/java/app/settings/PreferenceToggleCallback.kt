/*
 * Writes one boolean setting from a switch toggle, chosen by caseIndex. Two cases call
 * AccountPrefs setters. The rest put a named key into settings.prefs through
 * TextAndPrefUtils.putBoolean.
 */
package app.settings

import app.util.TextAndPrefUtils
import tv.mitalin.iptv.util.AccountPrefs

class PreferenceToggleCallback(
    private val settings: AccountPrefs,
    private val caseIndex: Int,
) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {
        when (caseIndex) {
            // Cases 0 and 2 use the AccountPrefs setters rather than writing a raw key.
            0 -> settings.setResumeSettings(enabled)
            1 -> TextAndPrefUtils.putBoolean(settings.prefs, "open_fullscreen_on_app_open", enabled)
            2 -> settings.setStartupLiveGroupEveryOpen(enabled)
            3 -> TextAndPrefUtils.putBoolean(settings.prefs, "confirm_exit_by_back", enabled)
            4 -> TextAndPrefUtils.putBoolean(settings.prefs, "auto_start_on_boot", enabled)
            5 -> TextAndPrefUtils.putBoolean(settings.prefs, "auto_start_on_wake", enabled)
            6 -> TextAndPrefUtils.putBoolean(settings.prefs, "playback_pip_on_home", enabled)
            7 -> TextAndPrefUtils.putBoolean(settings.prefs, "playback_pip_from_preview", enabled)
            8 -> TextAndPrefUtils.putBoolean(settings.prefs, "playback_background_mobile", enabled)
            9 -> TextAndPrefUtils.putBoolean(settings.prefs, "playback_continue_in_search", enabled)
            else -> TextAndPrefUtils.putBoolean(settings.prefs, "sync_app_changes_automatically", enabled)
        }
    }
}
