package app.settings

import app.prefs.putBooleanPref
import tv.mitalin.iptv.util.AccountPrefs

/**
 * Case 0 and case 2 go through typed properties, and the rest write keys directly. Any unlisted
 * index writes the sync key.
 */
class PreferenceToggleCallback(
    private val settings: AccountPrefs,
    private val caseIndex: Int,
) : Function1<Boolean, Unit> {

    override fun invoke(enabled: Boolean) {
        when (caseIndex) {
            0 -> settings.resumeSettings = enabled
            1 -> settings.prefs.putBooleanPref("open_fullscreen_on_app_open", enabled)
            2 -> settings.startupLiveGroupEveryOpen = enabled
            3 -> settings.prefs.putBooleanPref("confirm_exit_by_back", enabled)
            4 -> settings.prefs.putBooleanPref("auto_start_on_boot", enabled)
            5 -> settings.prefs.putBooleanPref("auto_start_on_wake", enabled)
            6 -> settings.prefs.putBooleanPref("playback_pip_on_home", enabled)
            7 -> settings.prefs.putBooleanPref("playback_pip_from_preview", enabled)
            8 -> settings.prefs.putBooleanPref("playback_background_mobile", enabled)
            9 -> settings.prefs.putBooleanPref("playback_continue_in_search", enabled)
            else -> settings.prefs.putBooleanPref("sync_app_changes_automatically", enabled)
        }
    }
}
