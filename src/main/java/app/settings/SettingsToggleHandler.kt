package app.settings

import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.h_2
import app.util.TextUtils2
import app.util2.AppHelpers
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * One handler serves every settings row, and the index fixed at construction picks the branch. Any
 * index above 28, or below 0, takes the else branch and writes the swipe brightness/volume key.
 */
internal class SettingsToggleHandler(private val activity: SettingsHubActivity, private val index: Int) : Lambda<Unit>(1),
    Function1<Any, Unit> {
    /**
     * The type of p1 depends on the row: Boolean for toggles, Number for choice indices, String
     * for the ping host. A value of the wrong type throws ClassCastException.
     */
    override fun invoke(p1: Any) {
        when (index) {
            0 -> {
                h_2.w(activity.parentalPrefs.lockPrefs, "unlock_all_session", p1 as Boolean, activity)
            }
            1 -> {
                h_2.w(activity.parentalPrefs.lockPrefs, "require_pin_settings", p1 as Boolean, activity)
            }
            2 -> {
                h_2.w(activity.parentalPrefs.lockPrefs, "require_pin_playlists", p1 as Boolean, activity)
            }
            3 -> {
                h_2.w(activity.parentalPrefs.lockPrefs, "require_pin_epg", p1 as Boolean, activity)
            }
            4 -> {
                val host = p1 as String
                // The toast appears at once, before the ping starts. The ping runs in
                // lifecycleScope, so it is cancelled along with the activity.
                Toast.makeText(activity, "Running ping test...", Toast.LENGTH_SHORT).show()
                activity.lifecycleScope.launch(block = PingHostCoroutine(activity, host, null))
            }
            5 -> {
                TextUtils2.putBoolean(activity.prefsManager.prefs, "mobile_auto_rotate_preview", p1 as Boolean)
            }
            6 -> {
                TextUtils2.putBoolean(activity.prefsManager.prefs, "mobile_auto_rotate_exit_to_portrait", p1 as Boolean)
            }
            7 -> {
                // The 0 and 2 passed with the selection span the modes labelled below.
                TextUtils2.putInt((p1 as Number).toInt(), 0, 2, activity.playbackSettings.prefs.edit(), "external_player_mode")
                activity.closeAndReset()
                // The label is read back from the stored setting, not from p1, so the row shows
                // the value that was actually kept: 1 is Yes, 2 is VOD only, anything else is No.
                val label = when (activity.playbackSettings.getExternalPlayerMode()) {
                    1 -> "Yes"
                    2 -> "VOD only"
                    else -> "No"
                }
                val rowView = activity.navViewsByKey["playback:external_player"]
                var valueView = if (rowView != null) rowView.getTag(R.id.inlineValueView) else null
                // If the row is missing, or its tag is not a TextView, the text is left unchanged
                // and nothing fails. The branches below repeat this pattern.
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(label)
                }
            }
            8 -> {
                h_2.w(activity.playbackSettings.prefs, "show_diagnostics_overlay", p1 as Boolean, activity)
            }
            9 -> {
                h_2.w(activity.appearanceSettings.preferences, "always_show_clock_in_player", p1 as Boolean, activity)
            }
            10 -> {
                val bEnabled = p1 as Boolean
                // The conflict is checked only when enabling. On a conflict nothing is saved and a
                // message is shown instead. Turning the setting off always saves.
                if (bEnabled && AddonStore(activity).getLaunchToAddons()) {
                    activity.showMessage("Conflicting launch setting",
                        "Please disable \'Open Addons on launch\' in Addons settings before enabling \'Resume last channel on reopen\'.",
                        SettingsHubCallback2(activity, 12))
                } else {
                    activity.prefsManager.setResumeSettings(bEnabled)
                    activity.closeAndReset()
                }
            }
            11 -> {
                h_2.w(activity.playbackSettings.prefs, "prefer_hls_stream_format", p1 as Boolean, activity)
            }
            12 -> {
                val selected  = (p1 as Number).toInt()
                // Only selection index 1 means software. Every other index stores false and shows
                // Hardware.
                h_2.w(activity.playbackSettings.prefs, "prefer_software_audio_decoder", selected ==
                        1, activity)
                val rowView = activity.navViewsByKey["playback:audio_decoder"]
                var valueView = if (rowView != null) rowView.getTag(R.id.inlineValueView) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(if (selected == 1) "Software" else "Hardware")
                }
            }
            13 -> {
                val selected  = (p1 as Number).toInt()
                // The mapping matches the audio decoder: index 1 is software, anything else is
                // hardware.
                h_2.w(activity.playbackSettings.prefs, "prefer_software_video_decoder", selected ==
                        1, activity)
                val rowView = activity.navViewsByKey["playback:video_decoder"]
                var valueView = if (rowView != null) rowView.getTag(R.id.inlineValueView) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(if (selected  == 1) "Software" else "Hardware")
                }
            }
            14 -> {
                h_2.w(activity.playbackSettings.prefs, "prefer_hardware_hevc", p1 as Boolean, activity)
            }
            15 -> {
                h_2.w(activity.playbackSettings.prefs, "afr_enabled", p1 as Boolean, activity)
            }
            16 -> {
                h_2.w(activity.playbackSettings.prefs, "afr_enabled_live", p1 as Boolean, activity)
            }
            17 -> {
                h_2.w(activity.playbackSettings.prefs, "prefer_surround_audio", p1 as Boolean, activity)
            }
            18 -> {
                val passthrough = p1 as Boolean
                activity.playbackSettings.setAudioPassthrough(passthrough)
                activity.closeAndReset()
                // Passthrough updates the audio boost row, not its own row. The suffix is added to
                // the current gain label and is empty when passthrough is off.
                val suffix = if (passthrough) " • PCM only (disable Passthrough for surround)" else ""
                val label = AppHelpers.formatGainLabel(activity.playbackSettings.getAudioBoostDb()) + suffix
                val rowView = activity.navViewsByKey["playback:audio_boost"]
                var valueView = if (rowView != null) rowView.getTag(R.id.inlineValueView) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(label)
                }
            }
            19 -> {
                h_2.w(activity.prefsManager.prefs, "open_fullscreen_on_app_open", p1 as Boolean, activity)
            }
            20 -> {
                val selected  = (p1 as Number).toInt()
                // The selection indexes languageOptions(), and an index outside that list throws.
                // The pair's second value is the one stored and passed to labelFor.
                val selected2 = SettingsHubActivity.Companion.languageOptions()[selected].second
                activity.playbackSettings.setPreferredAudioLanguage(selected2)
                activity.closeAndReset()
                val label = SettingsHubActivity.Companion.labelFor(selected2)
                val rowView = activity.navViewsByKey["playback:audio_preferences"]
                var valueView = if (rowView != null) rowView.getTag(R.id.inlineValueView) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(label)
                }
            }
            21 -> {
                val selected = (p1 as Number).toInt()
                // This is the same lookup as for audio; an out-of-range index throws here too.
                val selected3 = SettingsHubActivity.Companion.languageOptions()[selected].second
                activity.playbackSettings.setPreferredSubtitleLanguage(selected3)
                activity.closeAndReset()
                val label = SettingsHubActivity.Companion.labelFor(selected3)
                val rowView = activity.navViewsByKey["playback:subtitles"]
                var valueView = if (rowView != null) rowView.getTag(R.id.inlineValueView) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(label)
                }
            }
            22 -> {
                h_2.w(activity.playbackSettings.prefs, "show_subtitles_by_default", p1 as Boolean, activity)
            }
            23 -> {
                h_2.w(activity.prefsManager.prefs, "playback_pip_on_home", p1 as Boolean, activity)
            }
            24 -> {
                h_2.w(activity.prefsManager.prefs, "playback_pip_from_preview", p1 as Boolean, activity)
            }
            25 -> {
                h_2.w(activity.prefsManager.prefs, "playback_background_mobile", p1 as Boolean, activity)
            }
            26 -> {
                h_2.w(activity.prefsManager.prefs, "playback_continue_in_search", p1 as Boolean, activity)
            }
            27 -> {
                TextUtils2.putBoolean(activity.prefsManager.prefs, "playback_swipe_controls", p1 as Boolean)
            }
            28 -> {
                TextUtils2.putBoolean(activity.prefsManager.prefs, "playback_swipe_channels", p1 as Boolean)
            }
            else -> {
                TextUtils2.putBoolean(activity.prefsManager.prefs, "playback_swipe_brightness_volume", p1 as Boolean)
            }
        }
    }
}
