/*
 * Routes a settings control's value to the right preference, chosen by the index fixed at
 * construction. Depending on the case, the argument is cast to Boolean, String or Number, so each
 * index must be paired with a control that delivers that type. Most cases only store a flag. The
 * choice-based cases also call onSettingsChanged and rewrite the row's visible value label, found
 * through navViewsByKey and the R.fraction.row_value_tag tag. Index 4 starts a ping test in the
 * activity's lifecycle scope, and any index not matched falls through to the brightness/volume
 * swipe flag.
 */
package app.settings

import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.util.TextAndPrefUtils
import app.kotlin.AppHelpers
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * index selects the branch taken in invoke, and Lambda<Unit>(1) declares an arity of one to match
 * Function1.
 */
internal class SettingsToggleHandler(private val activity: SettingsHubActivity, private val index: Int) : Lambda<Unit>(1),
    Function1<Any, Unit> {
    override fun invoke(p1: Any) {
        when (index) {
            0 -> {
                // Cases 0 to 3 write parental-lock flags into lockPrefs rather than into the
                // general app prefs.
                activity.putBooleanPref(activity.parentalPrefs.lockPrefs, "unlock_all_session", p1 as Boolean)
            }
            1 -> {
                activity.putBooleanPref(activity.parentalPrefs.lockPrefs, "require_pin_settings", p1 as Boolean)
            }
            2 -> {
                activity.putBooleanPref(activity.parentalPrefs.lockPrefs, "require_pin_playlists", p1 as Boolean)
            }
            3 -> {
                activity.putBooleanPref(activity.parentalPrefs.lockPrefs, "require_pin_epg", p1 as Boolean)
            }
            4 -> {
                val host = p1 as String
                // The toast appears before the coroutine starts. Launching in lifecycleScope means
                // the ping is cancelled if the activity is destroyed.
                Toast.makeText(activity, "Running ping test...", Toast.LENGTH_SHORT).show()
                activity.lifecycleScope.launch { PingHostCoroutine(activity, host).run() }
            }
            5 -> {
                // Cases 5, 6, 27, 28 and the default write through TextAndPrefUtils.putBoolean
                // instead of activity.putBooleanPref.
                TextAndPrefUtils.putBoolean(activity.prefsManager.prefs, "mobile_auto_rotate_preview", p1 as Boolean)
            }
            6 -> {
                TextAndPrefUtils.putBoolean(activity.prefsManager.prefs, "mobile_auto_rotate_exit_to_portrait", p1 as Boolean)
            }
            7 -> {
                // The bounds 0 and 2 line up with the three labels below. The label is read back
                // from getExternalPlayerMode afterwards, so it reflects the stored mode rather
                // than the raw input.
                TextAndPrefUtils.putInt((p1 as Number).toInt(), 0, 2, activity.playbackSettings.prefs.edit(), "external_player_mode")
                activity.onSettingsChanged()
                // Example: a stored mode of 2 shows VOD only, while 0 or any other value shows No.
                val label = when (activity.playbackSettings.getExternalPlayerMode()) {
                    1 -> "Yes"
                    2 -> "VOD only"
                    else -> "No"
                }
                val rowView = activity.navViewsByKey["playback:external_player"]
                // If the row is not registered or its tag is not a TextView, the label update is
                // skipped and only the preference changes; the later cases use the same lookup.
                var valueView = if (rowView != null) rowView.getTag(R.fraction.row_value_tag) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(label)
                }
            }
            8 -> {
                activity.putBooleanPref(activity.playbackSettings.prefs, "show_diagnostics_overlay", p1 as Boolean)
            }
            9 -> {
                activity.putBooleanPref(activity.appearanceSettings.preferences, "always_show_clock_in_player", p1 as Boolean)
            }
            10 -> {
                val bEnabled = p1 as Boolean
                // Resume and Open Addons on launch cannot both be on. Enabling resume while
                // AddonStore.launchToAddons is set only shows a message and stores nothing,
                // whereas disabling resume always goes through.
                if (bEnabled && AddonStore(activity).launchToAddons) {
                    activity.showMessage("Conflicting launch setting",
                        "Please disable \'Open Addons on launch\' in Addons settings before enabling \'Resume last channel on reopen\'.",
                        SettingsHubCallback2(activity, 12))
                } else {
                    activity.prefsManager.setResumeSettings(bEnabled)
                    activity.onSettingsChanged()
                }
            }
            11 -> {
                activity.putBooleanPref(activity.playbackSettings.prefs, "prefer_hls_stream_format", p1 as Boolean)
            }
            12 -> {
                // Index 1 means software, and any other index stores false and labels the row
                // Hardware. Example: selecting 0 writes prefer_software_audio_decoder as false and
                // shows Hardware.
                val selected  = (p1 as Number).toInt()
                activity.putBooleanPref(activity.playbackSettings.prefs, "prefer_software_audio_decoder", selected ==
                        1)
                val rowView = activity.navViewsByKey["playback:audio_decoder"]
                var valueView = if (rowView != null) rowView.getTag(R.fraction.row_value_tag) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(if (selected == 1) "Software" else "Hardware")
                }
            }
            13 -> {
                // Same mapping as case 12, applied to the video decoder preference and row.
                val selected  = (p1 as Number).toInt()
                activity.putBooleanPref(activity.playbackSettings.prefs, "prefer_software_video_decoder", selected ==
                        1)
                val rowView = activity.navViewsByKey["playback:video_decoder"]
                var valueView = if (rowView != null) rowView.getTag(R.fraction.row_value_tag) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(if (selected  == 1) "Software" else "Hardware")
                }
            }
            14 -> {
                activity.putBooleanPref(activity.playbackSettings.prefs, "prefer_hardware_hevc", p1 as Boolean)
            }
            15 -> {
                activity.putBooleanPref(activity.playbackSettings.prefs, "afr_enabled", p1 as Boolean)
            }
            16 -> {
                activity.putBooleanPref(activity.playbackSettings.prefs, "afr_enabled_live", p1 as Boolean)
            }
            17 -> {
                activity.putBooleanPref(activity.playbackSettings.prefs, "prefer_surround_audio", p1 as Boolean)
            }
            18 -> {
                val passthrough = p1 as Boolean
                // Passthrough updates the audio boost row rather than a row of its own. When on,
                // it appends a PCM-only note to the gain label; when off, the plain gain label is
                // shown.
                activity.playbackSettings.setAudioPassthrough(passthrough)
                activity.onSettingsChanged()
                val suffix = if (passthrough) " • PCM only (disable Passthrough for surround)" else ""
                val label = AppHelpers.formatGainLabel(activity.playbackSettings.getAudioBoostDb()) + suffix
                val rowView = activity.navViewsByKey["playback:audio_boost"]
                var valueView = if (rowView != null) rowView.getTag(R.fraction.row_value_tag) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(label)
                }
            }
            19 -> {
                activity.putBooleanPref(activity.prefsManager.prefs, "open_fullscreen_on_app_open", p1 as Boolean)
            }
            20 -> {
                val selected  = (p1 as Number).toInt()
                // The index is a position in languageOptions(), and its second element is the
                // language code that gets stored. The row shows languageLabelForCode of that code,
                // and an index outside the list throws.
                val selected2 = SettingsHubActivity.languageOptions()[selected].second
                activity.playbackSettings.setPreferredAudioLanguage(selected2)
                activity.onSettingsChanged()
                val label = SettingsHubActivity.languageLabelForCode(selected2)
                val rowView = activity.navViewsByKey["playback:audio_preferences"]
                var valueView = if (rowView != null) rowView.getTag(R.fraction.row_value_tag) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(label)
                }
            }
            21 -> {
                val selected = (p1 as Number).toInt()
                // Same lookup as case 20, stored as the preferred subtitle language and shown on
                // the subtitles row.
                val selected3 = SettingsHubActivity.languageOptions()[selected].second
                activity.playbackSettings.setPreferredSubtitleLanguage(selected3)
                activity.onSettingsChanged()
                val label = SettingsHubActivity.languageLabelForCode(selected3)
                val rowView = activity.navViewsByKey["playback:subtitles"]
                var valueView = if (rowView != null) rowView.getTag(R.fraction.row_value_tag) else null
                if (valueView !is TextView) valueView = null
                if (valueView != null) {
                    (valueView as TextView).setText(label)
                }
            }
            22 -> {
                activity.putBooleanPref(activity.playbackSettings.prefs, "show_subtitles_by_default", p1 as Boolean)
            }
            23 -> {
                activity.putBooleanPref(activity.prefsManager.prefs, "playback_pip_on_home", p1 as Boolean)
            }
            24 -> {
                activity.putBooleanPref(activity.prefsManager.prefs, "playback_pip_from_preview", p1 as Boolean)
            }
            25 -> {
                activity.putBooleanPref(activity.prefsManager.prefs, "playback_background_mobile", p1 as Boolean)
            }
            26 -> {
                activity.putBooleanPref(activity.prefsManager.prefs, "playback_continue_in_search", p1 as Boolean)
            }
            27 -> {
                TextAndPrefUtils.putBoolean(activity.prefsManager.prefs, "playback_swipe_controls", p1 as Boolean)
            }
            28 -> {
                TextAndPrefUtils.putBoolean(activity.prefsManager.prefs, "playback_swipe_channels", p1 as Boolean)
            }
            else -> {
                // Any index not matched above, including negatives and values over 28, lands here.
                TextAndPrefUtils.putBoolean(activity.prefsManager.prefs, "playback_swipe_brightness_volume", p1 as Boolean)
            }
        }
    }
}
