/*
 * Applies the value picked or toggled in a settings-hub row, choosing by kind which setting to
 * write: EPG sync, font sizes and weights, startup, memory saver, user agent, recording folder,
 * search, reminders and parental options. Each branch casts the incoming value to the type its row
 * delivers (Uri, Boolean, Number or String) and writes it through the activity's settings objects
 * or SharedPreferences. Many branches then call onSettingsChanged, reschedule background work or
 * redraw a page. Rows whose summary lives in a tagged TextView get that text rewritten in place
 * after the write.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.util.TextAndPrefUtils
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * kind selects the branch of invoke: 0 to 28 each have their own case, and any other number
 * reaches the PIN input method case.
 */
class SettingsSwitchAction(
    private val activity: SettingsHubActivity,
    private val kind: Int,
) : Lambda<Unit>(1), Function1<Any, Unit> {

    /**
     * Always builds kind 4, the branch that maps a picked index to an update interval, whatever
     * list is passed.
     */
    constructor(activity: SettingsHubActivity, options: List<Int>) : this(activity, 4)

    /**
     * value has no common type, so a value of the wrong type for the kind throws
     * ClassCastException at its cast.
     */
    override fun invoke(value: Any) {
        val activity = activity
        when (kind) {0 -> {
                val uri = value as Uri
                // The import runs in the activity's lifecycleScope, so it is cancelled if the
                // activity is destroyed.
                activity.lifecycleScope.launch { importBackupUriTask(activity, uri) }
            }
            1 -> activity.putBooleanPref(activity.epgSettings.prefs,
                "update_on_playlist_change",
                value as Boolean,
            )

            2 -> {
                val s = activity.epgSettings
                val days = (value as Number).toInt()
                // The picked value is stored plus one, e.g. a pick of 6 keeps 7 past days.
                s.setPastDaysToKeep(days + 1)
                activity.onSettingsChanged()
                // The summary reads the stored value back rather than using days, and 7 is only
                // the fallback when the key is absent.
                val summary = "${activity.epgSettings.prefs.getInt("past_days_to_keep", 7)} days"
                // Rows are looked up by key, and if no view is registered under it nothing is
                // redrawn.
                val row = activity.navViewsByKey["epg:days"] as View?
                if (row != null) {
                    // The row keeps its subtitle view in a tag
                    (row.getTag(R.fraction.row_value_tag) as? TextView)?.setText(summary)
                }
            }
            3 -> activity.epgSettings.setStoreDescriptions(value as Boolean)
                .also { activity.onSettingsChanged() }

            4 -> {
                val s = (value as Number).toInt()
                // s is an index into HOUR_OPTIONS, not an hour count, and an index outside the
                // array throws.
                val hours: Int = ChannelDialogs.HOUR_OPTIONS[s]
                // What is stored is the result of nearestUpdateInterval on the chosen hours, not
                // the raw choice.
                activity.epgSettings.prefs.edit()
                .putInt(
                    "update_interval_hours",
                    IptvSettings.nearestUpdateInterval(hours),
                    ).apply()
                // The worker is rescheduled with the interval read back from settings, so it and
                // the summary below use the same number.
                EpgSyncWorker.schedule(activity.epgSettings.getUpdateIntervalHours(), activity, true)
                activity.onSettingsChanged()
                val summary = "${activity.epgSettings.getUpdateIntervalHours()} hours"
                val row = activity.navViewsByKey["epg:interval"] as View?
                if (row != null) {
                    (row.getTag(R.fraction.row_value_tag) as? TextView)?.setText(summary)
                }
            }

            5 -> activity.putBooleanPref(activity.epgSettings.prefs,
                "update_on_app_start",
                value as Boolean,
            )

            6 -> {
                // Sizes not listed in AUTO_FONT_SIZES are stored as "auto".
                activity.appearanceSettings.preferences
                    .edit()
                    .putString(
                        "epg_guide_font_size",
                        (value as String)
                            .takeIf { it in AppearanceSettings.AUTO_FONT_SIZES }
                            ?: "auto",
                    ).apply()
            }

            7 -> activity.putBooleanPref(activity.appearanceSettings.preferences,
                "epg_guide_font_bold",
                value as Boolean,
            )
            8 -> {
                activity.appearanceSettings.preferences.edit()
                    .putBoolean("apply_fonts_to_settings", value as Boolean)
                    .apply()
                activity.onSettingsChanged()
                // Redraws the fonts page, passing this row's key.
                activity.showFontsPage("fonts:settings_include")
            }

            9 -> {
                // This check uses AUTO_SIZE_OPTIONS, not the AUTO_FONT_SIZES list of the other
                // size rows, and unlisted sizes become "auto".
                activity.appearanceSettings.preferences
                    .edit()
                    .putString(
                        "settings_font_size",
                        (value as String)
                            .takeIf { it in AppearanceSettings.AUTO_SIZE_OPTIONS }
                            ?: "auto",
                    ).apply()
            }

            10 -> {
                activity.appearanceSettings.preferences.edit()
                    .putBoolean("settings_font_bold", value as Boolean)
                    .apply()
                activity.onSettingsChanged()
                activity.showFontsPage("fonts:settings_bold")
            }

            // Unlike kinds 6, 9, 12 and 14, this passes the string to setGuideFontSize unchecked
            // and does not call onSettingsChanged.
            11 -> activity.appearanceSettings.setGuideFontSize(value as String)
            12 -> {
                // Sizes not in AUTO_FONT_SIZES are stored as "auto".
                activity.appearanceSettings.preferences
                    .edit()
                    .putString(
                        "groups_font_size",
                        (value as String)
                            .takeIf { it in AppearanceSettings.AUTO_FONT_SIZES }
                            ?: "auto",
                    ).apply()
            }

            13 -> activity.putBooleanPref(activity.appearanceSettings.preferences,
                "groups_font_bold",
                value as Boolean,
            )
            14 -> {
                // Sizes not in AUTO_FONT_SIZES are stored as "auto".
                activity.appearanceSettings.preferences
                    .edit()
                    .putString(
                        "channels_font_size",
                        (value as String)
                            .takeIf { it in AppearanceSettings.AUTO_FONT_SIZES }
                            ?: "auto",
                    ).apply()
            }

            15 -> activity.putBooleanPref(activity.appearanceSettings.preferences,
                "channels_font_bold",
                value as Boolean,
            )
            16 -> {
                activity.putBooleanPref(activity.prefsManager.prefs, "auto_start_on_boot", value as Boolean)
                // The cast above smart-casts value to Boolean, so it is tested directly, and the
                // permission prompt appears only when the option is turned on.
                if (value) {
                    SettingsHubActivity.showAutoStartPermission(activity)
                }
            }

            17 -> {
                activity.putBooleanPref(activity.prefsManager.prefs,
                    "auto_start_on_wake",
                    value as Boolean,
                )
                if (value) {
                    SettingsHubActivity.showAutoStartPermission(activity)
                }
            }

            18 -> activity.putBooleanPref(activity.prefsManager.prefs, "confirm_exit_by_back", value as Boolean)
            19 -> {
                activity.getSharedPreferences(
                    "memory_saver",
                    Context.MODE_PRIVATE,
                ).edit()
                    .putBoolean("memory_saver_enabled", value as Boolean)
                    .apply()
                // Turning memory saver on clears the channel and catalogue caches, and turning it
                // off leaves them as they are.
                if (value == true) {
                    ChannelCache
                        .getInstance(activity.applicationContext)
                        .clear()
                    CatalogueCache.clearCaches()
                }
                // pendingDrive is set on every change, whether on or off.
                activity.pendingDrive = true
                // setResult is skipped once the activity is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.setResult(Activity.RESULT_OK)
                }
            }

            20 -> {
                // The user agent is trimmed before storing, e.g. " X/1 " becomes "X/1".
                activity.playbackSettings
                    .setDefaultUserAgent(
                        (value as String).trim().toString(),
                    )
                // Fails early when the playlist settings are not initialised yet
                activity.playlistSettings
                // The cached playlist settings are cleared after the user agent changes.
                PlaylistSettingsStore.settingsCache.clear()
                activity.onSettingsChanged()
                activity.showGeneralPage("general:user_agent")
            }

            21 -> {
                // The string is stored exactly as given and echoed in the toast.
                val selectedPath = value as String
                activity.getSettingsRepository()
                    .prefs
                    .edit()
                    .putString("recording_folder_tree_uri", selectedPath)
                    .apply()
                activity.onSettingsChanged()
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast
                    .makeText(
                        activity,
                        "Recording folder set: $selectedPath",
                        0,
                    ).show()
                activity.showOtherSettings(
                    "other:recording_folder",
                )
            }

            22 -> activity.putBooleanPref(activity.appearanceSettings.preferences,
                "prefer_voice_search",
                value as Boolean,
            )

            23 -> activity.putBooleanPref(activity.appearanceSettings.preferences,
                "show_search_history",
                value as Boolean,
            )

            24 -> activity.putBooleanPref(activity.appearanceSettings.preferences, "favourites_first", value as Boolean)
            25 -> {
                TextAndPrefUtils
                    .putClampedInt(
                        (value as Number).toInt(),
                        0,
                        2,
                        activity.getCatalogRepository().prefs.edit(),
                        "reminder_default_action",
                    )
                activity.onSettingsChanged()
                // The stored value is read back and clamped to 0..2 again, so 1 shows "Watch
                // later", 2 shows "Dismiss", and 0 or a missing key shows "Watch".
                val summary = when (
                    activity.getCatalogRepository().prefs.getInt("reminder_default_action", 0)
                        .coerceIn(
                            0,
                            2,
                        )
                ) {
                    1 -> "Watch later"
                    2 -> "Dismiss"
                    else -> "Watch"
                }
                val row = activity.navViewsByKey["other:reminder_action"] as View?
                if (row != null) {
                    (row.getTag(R.fraction.row_value_tag) as? TextView)?.setText(summary)
                }
            }

            26 -> {
                activity.getCatalogRepository()
                    .prefs
                    .edit()
                    .putBoolean("reminder_wake_from_sleep", value as Boolean)
                    .apply()
                activity.onSettingsChanged()
                // Reminders are rescheduled only after the wake-from-sleep flag is written.
                IptvSettings.rescheduleReminders(activity)
            }

            27 -> activity.putBooleanPref(activity.parentalPrefs.lockPrefs, "require_pin_channel_options", value as Boolean)
            28 -> activity.putBooleanPref(activity.parentalPrefs.lockPrefs, "require_pin_group_options", value as Boolean)
            else -> {
                // Any kind not listed above, such as 29, lands here and treats value as the PIN
                // input method number.
                val value2 = (value as Number).toInt()
                TextAndPrefUtils.putClampedInt(value2, 0, 1, activity.parentalPrefs.lockPrefs.edit(), "pin_input_method")
                activity.onSettingsChanged()
                // The summary uses the raw picked number, not the stored one: 0 shows "Picker",
                // and any other number shows "Keyboard".
                val summary = if (value2 == 0) "Picker" else "Keyboard"
                val row = activity.navViewsByKey["parental:pin_method"] as View?
                if (row != null) {
                    (row.getTag(R.fraction.row_value_tag) as? TextView)?.setText(summary)
                }
            }
        }
    }
}
