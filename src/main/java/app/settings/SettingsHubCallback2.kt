package app.settings

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.Toast

import app.kotlin.AppHelpers
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ReminderReceiver
import tv.mitalin.iptv.data.ReminderStore
import tv.mitalin.iptv.util.VolumeAudioProcessor
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Runs one settings-hub action chosen by the action code. Every code returns Unit except 25 to 27,
 * which return true.
 */
class SettingsHubCallback2(
    private val activity: SettingsHubActivity,
    private val action: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (action) {
            0 -> {
                SettingsHubActivity.showRecordings(activity)
            }
            1 -> {
                activity.buildTrackingSection(null, true)
            }
            2 -> {
                val choices = listOf("Auto (recommended for low-memory TV boxes)", "On (300 ms delay, EPG search from 3+ characters)", "Off")
                val values = listOf(0, 1, 2)
                val prefs = activity.getSharedPreferences("search_performance", Context.MODE_PRIVATE)
                // The stored mode is clamped to 0..2 before lookup, so any out-of-range value
                // behaves like 0 (Auto).
                val savedSearchMode = (prefs.getInt("light_search_mode", 0)).coerceIn(0, 2)
                val index = values.indexOf(savedSearchMode).takeIf { it >= 0 } ?: 0
                activity.showChoiceDialog(
                    "Lighter search",
                    choices,
                    index,
                    null,
                    null,
                    null,
                    SettingsHubCallback(activity, values, 8)
                )
            }
            3 -> {
                val choices = listOf("At start time", "1 minute before", "5 minutes before", "15 minutes before", "30 minutes before")
                val values = listOf(0, 1, 5, 15, 30)
                val index = values.indexOfFirst {
                    // The lead time is clamped to 0..60 with a default of 5. A stored value that
                    // is not in the list, such as 10, falls back to index 2 ("5 minutes before").
                    it == (activity.reminderPrefs.prefs.getInt("reminder_lead_minutes", 5)).coerceIn(0, 60)
                }.takeIf { it >= 0 } ?: 2
                activity.showChoiceDialog(
                    "Remind before programme starts",
                    choices,
                    index,
                    null,
                    null,
                    null,
                    SettingsHubCallback(activity, values, 9)
                )
            }
            4 -> {
                val choices = listOf("10 seconds", "30 seconds", "1 minute", "2 minutes")
                val values = listOf(10, 30, 60, 120)
                val index = values.indexOfFirst {
                    // The timeout is clamped to 5..300 with a default of 30. An unlisted value,
                    // such as 45, falls back to index 1 ("30 seconds").
                    it == (activity.reminderPrefs.prefs.getInt("reminder_popup_timeout_seconds", 30)).coerceIn(5, 300)
                }.takeIf { it >= 0 } ?: 1
                activity.showChoiceDialog(
                    "Popup timeout",
                    choices,
                    index,
                    null,
                    null,
                    null,
                    SettingsHubCallback(activity, values, 10)
                )
            }
            5 -> {
                val choices = listOf("Watch", "Watch later", "Dismiss")
                // The clamped value is used directly as the index into the three choices, so 0..2
                // always maps to a valid entry.
                val currentAction = (activity.reminderPrefs.prefs.getInt("reminder_default_action", 0)).coerceIn(0, 2)
                val handleResult = SettingsSwitchAction(activity, 25)
                activity.showChoiceDialog("Default reminder action", choices, currentAction, null, null, null, handleResult)
            }
            6 -> {
                // Cancel every scheduled reminder alarm before dropping the stored list
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                for (reminder in ReminderStore(activity).getReminders()) {
                    val requestCode = reminder.id
                    // PendingIntent matching ignores extras and compares the action and target
                    // class. So this intent plus the request code is enough to find the scheduled
                    // alarm, whatever extras it was created with.
                    val intent = Intent(activity, ReminderReceiver::class.java)
                        .setAction("tv.mitalin.iptv.REMIND")
                        .putExtra("extra_reminder_title", reminder.title)
                        .putExtra("extra_reminder_channel", reminder.channelName)
                        .putExtra("extra_reminder_timeout_ms", 0 * 1000L)
                        .putExtra("extra_reminder_action", 0)
                    // The request code is the reminder id converted to Int. It must match the code
                    // used when the alarm was set, or cancel() finds nothing.
                    val pi = PendingIntent.getBroadcast(
                        activity, requestCode.toInt(), intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    alarmManager.cancel(pi)
                }
                // The stored list is removed only after the loop, because the loop reads the
                // reminders from the store. Clearing it first would leave their alarms scheduled.
                ReminderStore(activity).prefs.edit().remove("reminders").apply()
                Toast.makeText(activity, R.string.reminders_cleared, Toast.LENGTH_SHORT).show()
                activity.showOtherSettings("other:reminder_clear")
            }
            7 -> {
                activity.showMainSettings("parental")
            }
            8 -> {
                activity.showParentalPinSettings(null)
            }
            9 -> {
                val choices = listOf("Picker", "Keyboard")
                // The stored value is used directly as the selected index: 0 is Picker, 1 is
                // Keyboard.
                val current = activity.parentalPrefs.lockPrefs.getInt("pin_input_method", 0)
                val handleResult = SettingsSwitchAction(activity, 29)
                activity.showChoiceDialog("PIN input method", choices, current, null, null, null, handleResult)
            }
            10 -> {
                activity.buildPlaybackSection("playback:ping")
            }
            11 -> {
                activity.buildPlaybackSection("playback:ping")
            }
            12 -> {
                activity.buildPlaybackSection("playback:resume_on_reopen")
            }
            13 -> {
                val choices = listOf("No", "Yes", "VOD only")
                val current = activity.playbackSettings.getExternalPlayerMode()
                val handleResult = SettingsToggleHandler(activity, 7)
                activity.showChoiceDialog("Use external player", choices, current, null, null, null, handleResult)
            }
            14 -> {
                val values = listOf(0, 30, 60)
                val labels = listOf("Off", "30 seconds", "60 seconds")
                // A stored rewind length that is not 0, 30 or 60 shows as Off.
                val index = values.indexOf(activity.playbackSettings.getLiveRewindSeconds()).takeIf { it >= 0 } ?: 0
                val handleResult = SettingsHubCallback(activity, values, 11)
                activity.showChoiceDialog("Recent live rewind", labels, index, null, null, null, handleResult)
            }
            15 -> {
                val currentBuffer = activity.playbackSettings.getBufferSizeMs()
                // The current buffer is merged into the presets so a custom value still appears
                // selected. distinct() avoids a duplicate row and sorted() keeps ascending order.
                // For example, 15000 gives [5000, 10000, 15000, 20000, 60000] with index 2, so
                // indexOf never returns -1 here.
                val values = listOf(5_000, 10_000, 20_000, 60_000).plus(currentBuffer).distinct().sorted()
                val labels = values.map { SettingsHubActivity.durationLabel(it) }
                val index = values.indexOf(currentBuffer)
                activity.showChoiceDialog("Buffer size", labels, index, null, null, null, SettingsHubCallback(activity, values, 12))
            }
            16 -> {
                val values = listOf(15, 30, 45, 60, 90, 120, 150, 180, 240, 300)
                val labels = values.map { SettingsHubActivity.formatIntervalWithNinetyDefault(it) }
                // An unlisted lookahead falls back to index 4, which is 90.
                val index = values.indexOfFirst { it == activity.playbackSettings.getCatchupLookaheadSeconds() }.takeIf { it >= 0 } ?: 4
                activity.showChoiceDialog("Catch-up lookahead buffer (post-buffer)", labels, index, null, null, null, SettingsHubCallback(activity, values, 13))
            }
            17 -> {
                val values = listOf(0, 10, 15, 20, 25, 30, 45, 60, 90, 120)
                val labels = values.map { SettingsHubActivity.formatIntervalWithThirtyDefault(it) }
                val index = values.indexOfFirst {
                    // The value is clamped to 0..120 with a default of 30. An unlisted value, such
                    // as 40, falls back to index 5, which is 30.
                    it == (activity.playbackSettings.prefs.getInt("catchup_rewind_cache_seconds", 30)).coerceIn(0, 120)
                }.takeIf { it >= 0 } ?: 5
                activity.showChoiceDialog("Catch-up rewind memory cache (pre-buffer)", labels, index, null, null, null, SettingsHubCallback(activity, values, 14))
            }
            18 -> {
                val choices = listOf("Hardware", "Software")
                // Index 1 means Software, matching the order of choices.
                val current = if (activity.playbackSettings.isPreferSoftwareAudioDecoder()) 1 else 0
                val handleResult = SettingsToggleHandler(activity, 12)
                activity.showChoiceDialog("Audio decoder", choices, current, null, null, null, handleResult)
            }
            19 -> {
                val choices = listOf("Hardware", "Software")
                val current = if (activity.playbackSettings.prefs.getBoolean("prefer_software_video_decoder", false)) 1 else 0
                val handleResult = SettingsToggleHandler(activity, 13)
                activity.showChoiceDialog("Video decoder", choices, current, null, null, null, handleResult)
            }
            20 -> {
                val values = VolumeAudioProcessor.presetLevels
                val labels = values.map { AppHelpers.formatGainLabel(it) }
                // An audio boost that is not one of the preset levels selects the first preset.
                val index = values.indexOf(activity.playbackSettings.getAudioBoostDb()).takeIf { it >= 0 } ?: 0
                activity.showChoiceDialog("Audio boost", labels, index, null, null, null, SettingsHubCallback(values, activity, 15))
            }
            21 -> {
                val displayNames = SettingsHubActivity.languageOptions().map { it.second }
                val currentLanguage = activity.playbackSettings.prefs.getString("preferred_audio_language", "") ?: ""
                activity.showChoiceDialog(
                    "Audio track language",
                    displayNames,
                    SettingsHubActivity.indexOfLanguage(activity, currentLanguage),
                    null,
                    null,
                    null,
                    SettingsToggleHandler(activity, 20)
                )
            }
            22 -> {
                val displayNames = SettingsHubActivity.languageOptions().map { it.second }
                val currentLanguage = activity.playbackSettings.getPreferredSubtitleLanguage()
                activity.showChoiceDialog(
                    "Subtitle language",
                    displayNames,
                    SettingsHubActivity.indexOfLanguage(activity, currentLanguage),
                    null,
                    null,
                    null,
                    SettingsToggleHandler(activity, 21)
                )
            }
            23 -> {
                val labels = listOf("1 second", "5 seconds", "10 seconds", "15 seconds", "30 seconds", "60 seconds")
                val values = listOf(1, 5, 10, 15, 30, 60)
                // An unlisted seek step falls back to index 2, which is 10 seconds.
                val index = values.indexOfFirst { it == activity.playbackSettings.getVodSeekStepSeconds() }.takeIf { it >= 0 } ?: 2
                activity.showChoiceDialog("VOD seek step", labels, index, null, null, null, SettingsHubCallback(activity, values, 16))
            }
            24 -> {
                // Code 11 is passed as the second callback, so it reopens the playback section at
                // the ping row.
                SettingsHubActivity.showInputValue(activity, "Network ping test", "Host", "google.com", "Run", SettingsToggleHandler(activity, 4), SettingsHubCallback2(activity, 11), 64
                )
            }
            25 -> {
                // Codes 25 to 27 only run whatever pending callback the activity holds; nothing
                // runs if it is null.
                activity.pendingCallback?.invoke()
                return true
            }
            26 -> {
                activity.pendingCallback?.invoke()
                return true
            }
            27 -> {
                activity.pendingCallback?.invoke()
                return true
            }
            28 -> {
                activity.showPlaylists("playlist:dedup")
            }
            else -> {
                // Any unknown code asks for confirmation first. Confirming runs code 28, which
                // opens the playlist section at the dedup row.
                SettingsHubActivity.showDuplicateModeDialog(activity, SettingsHubCallback2(activity, 28))
            }
        }
        return Unit
    }
}
