/*
 * Zero-argument callback that runs one settings-hub click action on the given activity, selected
 * by index when invoked. Most cases navigate: they open a hub page focused on a row key, start a
 * separate activity, or show a choice dialog. For those dialogs, the preselected row is computed
 * from the current stored setting, and the callback maps the picked row back to a value. A few
 * cases act directly, running watchTimeClearCoroutine or clearing image caches and logo sources,
 * and case 27 builds the sidebar-sections page inline from toggle rows. Case 15 hands case 14 to
 * its dialog as a follow-up, so indices must stay stable.
 */
package app.settings

import android.content.Intent
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.ui.addon.AddonManagerActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.AppUpdateManager

class SettingsHubClickAction(
    val activity: SettingsHubActivity,
    val index: Int,
) : () -> Unit {
    override fun invoke() {
        when (index) {
            0 -> {
                SettingsHubActivity.showAddProfileDialog(activity)
            }
            1 -> {
                // Cases 1 and 2 both reopen the profiles page on the add row.
                activity.showProfiles("profiles:add")
            }
            2 -> {
                activity.showProfiles("profiles:add")
            }
            3 -> {
                activity.showAddonSettings("addons:launch")
            }
            4 -> {
                // Cases 4, 5 and 7 each start another activity with an explicit intent and no
                // extras.
                activity.startActivity(
                    Intent(
                        activity,
                        AddonSettingsActivity::class.java
                    )
                )
            }
            5 -> {
                activity.startActivity(
                    Intent(
                        activity,
                        AddonManagerActivity::class.java
                    )
                )
            }
            6 -> {
                activity.showDebridSettings(null)
            }
            7 -> {
                activity.startActivity(
                    Intent(
                        activity,
                        ServerManagerActivity::class.java
                    )
                )
            }
            8 -> {
                activity.buildTrackingSection(null, false)
            }
            9 -> {
                activity.showAbout("about:check_update")
            }
            10 -> {
                // Opens the update page in a checking state, keyed to the recheck row.
                activity.showAppUpdate(
                    null,
                    "Checking lumenplay.example for updates...",
                    "upd:recheck"
                )
            }
            11 -> {
                AppUpdateManager.openUnknownSourcesSettings(activity)
            }
            12 -> {
                // The stored groups sort is used directly as the preselected row: 0 for playlist
                // order and 1 for by name.
                activity.showChoiceDialog("Groups sorting", listOf(
                    "By order in playlist", "By name"
                ), activity.appearanceSettings.getGroupsSort(), null, null, null, SettingsToggleCallback(
                    activity,
                    8
                ))
            }
            13 -> {
                // channels_sort is read straight from the preferences with a default of 0, so an
                // unset value preselects Playlist order.
                activity.showChoiceDialog("Channels sorting", listOf(
                    "Playlist order", "By name"
                ), activity.appearanceSettings.preferences.getInt(
                    "channels_sort",
                    0
                ), null, null, null, SettingsToggleCallback(activity, 14))
            }
            14 -> {
                activity.showAppearanceSettings("appearance:channel_dedup")
            }
            15 -> {
                // Case 14 is the follow-up, reopening appearance settings on the channel dedup
                // row.
                SettingsHubActivity.showDuplicateModeDialog(
                    activity,
                    SettingsHubClickAction(activity, 14)
                )
            }
            16 -> {
                // Runs in the activity's lifecycle scope, so the work is cancelled if the activity
                // is destroyed before it ends.
                activity.lifecycleScope.launch { watchTimeClearCoroutine(activity) }
            }
            17 -> {
                // Cases 17 and 18 open the same affix editor, with the flag true and false
                // respectively.
                SettingsHubActivity.showAffixEditor(activity, true)
            }
            18 -> {
                SettingsHubActivity.showAffixEditor(activity, false)
            }
            19 -> {
                val values = listOf(
                    "off",
                    "slow",
                    "normal",
                    "fast",
                    "very_fast"
                )
                val speedLabels = listOf(
                    "Off",
                    "Slow",
                    "Normal",
                    "Fast",
                    "Very fast"
                )
                // A missing key reads as normal. An unknown stored string gives -1 and falls back
                // to row 2, Normal. values and speedLabels must stay in the same order.
                val currentIdx = values.indexOf(activity.appearanceSettings.preferences.getString("channel_name_scroll_speed", "normal"))
                activity.showChoiceDialog("Channel name scroll speed", speedLabels, if (currentIdx >= 0) currentIdx else 2, null, null, null, SettingsHubCallback(activity, values, 1))
            }
            20 -> {
                val formats = listOf(
                    "system",
                    "12h",
                    "24h"
                )
                // maxOf clamps the -1 from an unknown format to row 0, System default; formats and
                // the labels share positions.
                activity.showChoiceDialog("Clock format", listOf(
                    "System default",
                    "12-hour",
                    "24-hour"
                ), maxOf(formats.indexOf(activity.appearanceSettings.getClockFormat()), 0), null, null, null, SettingsHubCallback(activity, formats, 2))
            }
            21 -> {
                val timeoutLabels = listOf(
                    "1 second",
                    "2 seconds",
                    "4 seconds",
                    "8 seconds",
                    "15 seconds"
                )
                // timeoutValues are milliseconds, matching timeoutLabels position by position.
                val timeoutValues = listOf(
                    1000,
                    2000,
                    4000,
                    8000,
                    15000
                )
                var timeoutIdx = -1
                // Linear search for the stored timeout. 8000 ms selects row 3, 8 seconds. An
                // unlisted 3000 ms leaves -1, which falls back to row 2, 4 seconds.
                for ((variable, current) in timeoutValues.withIndex()) {
                    if (current == activity.playbackSettings.getPanelsTimeoutMs()) {
                        timeoutIdx = variable
                        break
                    }
                }
                if (timeoutIdx < 0) {
                    timeoutIdx = 2
                }
                activity.showChoiceDialog("Panels timeout", timeoutLabels, timeoutIdx, null, null, null, SettingsHubCallback(activity, timeoutValues, 3))
            }
            22 -> {
                activity.showFontsPage(null)
            }
            23 -> {
                val transparencyValues = listOf(
                    0,
                    20,
                    40,
                    60,
                    80
                )
                val transparencyLabels = listOf(
                    "0% (Opaque)",
                    "20%",
                    "40%",
                    "60%",
                    "80%"
                )
                var transparencyIdx = -1
                // Same search for transparency; an unlisted value such as 50 preselects row 0,
                // opaque.
                for ((variable, current) in transparencyValues.withIndex()) {
                    if (current == activity.appearanceSettings.getUiTransparency()) {
                        transparencyIdx = variable
                        break
                    }
                }
                if (transparencyIdx < 0) {
                    transparencyIdx = 0
                }
                activity.showChoiceDialog("User-interface transparency", transparencyLabels, transparencyIdx, null, null, null, SettingsHubCallback(activity, transparencyValues, 4))
            }
            24 -> {
                SettingsHubActivity.addExternalLogo(activity)
            }
            25 -> {
                // launch throws ActivityNotFoundException when no activity can handle the picker;
                // any exception here is shown as a toast instead of ending the settings screen.
                try {
                    activity.openImageLauncher.launch(null)
                } catch (e: Exception) {
                    Toast.makeText(
                        activity,
                        "System folder picker is not available on this device.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            // When the application is not an IptvApplication the clearing block is skipped, yet
            // the toast below still appears.
            26 -> {
                // Clears both image loaders' caches and the downloaded logo sources
                (activity.application as? IptvApplication)?.let { application ->
                    application.imageLoader.value.memoryCache?.clear()
                    // Each loader's memory and disk cache may be absent, and an absent one is
                    // skipped.
                    application.imageLoader.value.diskCache?.clear()
                    application.logoImageLoader.value.memoryCache?.clear()
                    application.logoImageLoader.value.diskCache?.clear()
                    // The downloaded logo sources sit in a folder under the app cache directory,
                    // which is removed only if it exists.
                    val directory = File(
                        application.applicationContext.cacheDir,
                        "external_logo_sources"
                    )
                    if (directory.exists()) {
                        // Deletion errors are swallowed, and a partly deleted folder is left as
                        // is; the toast reports the same either way.
                        runCatching {
                            directory.deleteRecursively()
                        }
                    }
                }
                Toast.makeText(activity, "Logos cache cleared", Toast.LENGTH_SHORT).show()
            }
            27 -> {
                // The callback is stored before the page is opened, and it reopens appearance
                // settings on the sidebar row.
                activity.pendingCallback = { activity.showAppearanceSettings("appearance:sidebar_sections") }
                // The page is shown before createPageLayout, and the rows below are added to that
                // layout.
                activity.showPage(SettingsTab.MULTI_CHOICE, "Sidebar sections")
                val layout = activity.createPageLayout()
                activity.addTextRow(
                    layout,
                    "Choose which sections appear in the sidebar and section switcher.",
                    "Hidden sections are removed from navigation so you only see the parts of Lumenplay you use.",
                    true
                )
                activity.addSectionHeader(layout, "Visible sections")
                // Each toggle gets its own SettingsHubHandler, 9 through 15 in row order. Live TV
                // and the profile rail read their keys with a default of true, and the rest use
                // appearanceSettings getters.
                activity.addToggleRow(
                    layout,
                    "sidebar:live_tv",
                    "Live TV",
                    activity.appearanceSettings.preferences.getBoolean("show_section_live_tv", true),
                    false,
                    SettingsHubHandler(activity, 9)
                )
                activity.addToggleRow(
                    layout,
                    "sidebar:vod",
                    "VOD (Movies & Series)",
                    activity.appearanceSettings.isVodSectionShown(),
                    false,
                    SettingsHubHandler(activity, 10)
                )
                activity.addToggleRow(
                    layout,
                    "sidebar:addons",
                    "Add-ons",
                    activity.appearanceSettings.isAddonsSectionShown(),
                    false,
                    SettingsHubHandler(activity, 11)
                )
                activity.addToggleRow(
                    layout,
                    "sidebar:servers",
                    "Media Servers (Plex, Jellyfin & Emby)",
                    activity.appearanceSettings.isServersSectionShown(),
                    false,
                    SettingsHubHandler(activity, 12)
                )
                activity.addToggleRow(
                    layout,
                    "sidebar:sports",
                    "Sports Hub",
                    activity.appearanceSettings.isSportsSectionShown(),
                    false,
                    SettingsHubHandler(activity, 13)
                )
                activity.addToggleRow(
                    layout,
                    "sidebar:recordings",
                    "Recordings & Downloads",
                    activity.appearanceSettings.isRecordingsSectionShown(),
                    false,
                    SettingsHubHandler(activity, 14)
                )
                activity.addToggleRow(
                    layout,
                    "sidebar:profile_rail",
                    "Profile switcher in sidebar",
                    activity.appearanceSettings.preferences.getBoolean("show_profile_in_rail", true),
                    false,
                    SettingsHubHandler(activity, 15)
                )
                // Focus lands on the first toggle once every row has been added.
                activity.focusRow("sidebar:live_tv")
            }
            28 -> {
                activity.showGeneralPage("general:export")
            }
            else -> {
                // Any index from 29 up opens the backup section on its scope row.
                activity.buildBackupSection("bk:scope")
            }
        }
    }
}
