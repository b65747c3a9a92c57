/*
 * Applies a choice made in one of the settings hub's dialogs: the dialog calls invoke with what
 * the user picked, and caseIndex decides which setting that choice changes. In most branches value
 * is an index into items, the list of options the dialog was built from. That entry is written
 * through a preferences editor or a settings object on the activity, onSettingsChanged is called,
 * and the visible row for that setting gets a new label. Case 0 instead receives a typed profile
 * name, and the last branch builds a searchable group page for a startup playlist. Every path
 * returns Unit.
 */
package app.settings

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.text.InputType
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import app.kotlin.AppHelpers
import java.io.File
import kotlinx.coroutines.launch
import app.util.TextAndPrefUtils
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Handles a selection made in one of the settings hub's dialogs; [caseIndex] picks the setting.
 */
class SettingsHubCallback(
    val items: List<Any?>,
    val activity: SettingsHubActivity,
    val caseIndex: Int,
) : Function1<Any?, Any?> {

    /**
     * Takes the same three values with activity first; it only reorders them and delegates to the
     * primary constructor.
     */
    constructor(activity: SettingsHubActivity, items: List<Any?>, caseIndex: Int) :
        this(items, activity, caseIndex)

    /**
     * Every branch except 0 casts value to Number and uses it as a list index, so an index outside
     * items throws there, except in case 15, which checks the range first.
     */
    override fun invoke(value: Any?): Any? {
        when (caseIndex) {
            0 -> {
                // value must be a String in this case; the normalized name is what gets validated,
                // checked for duplicates and passed to addProfile.
                val name = TextAndPrefUtils.normalize(value as String, "value", value)
                if (!activity.profileManager.isValidProfileName(name)) {
                    activity.showMessage(
                        "Profile name",
                        "Use 1 to 64 characters without slashes or control characters.",
                        SettingsHubAction3(activity, 28),
                    )
                    return Unit
                }
                // items holds the existing profile names and the comparison ignores case, so
                // "kids" is refused when "Kids" already exists.
                val duplicate = items.any { (it as String).equals(name, ignoreCase = true) }
                if (duplicate) {
                    activity.showMessage(
                        "Duplicate profile",
                        TextAndPrefUtils.concat("A profile named \"", name, "\" already exists."),
                        SettingsHubAction3(activity, 29),
                    )
                    return Unit
                }
                // With no existing profiles there is nothing to copy from, so the profile is
                // created at once and the profiles page is shown again under "profiles:add".
                if (items.isEmpty()) {
                    activity.profileManager.addProfile(name)
                    activity.onSettingsChanged()
                    activity.showProfiles("profiles:add")
                } else {
                    // Option 0 is the empty profile and option i + 1 is items[i]; with items
                    // ["Main", "Kids"] the options read "Start fresh (empty profile)", "Copy from
                    // Main", "Copy from Kids".
                    val options = listOf("Start fresh (empty profile)") + items.map { "Copy from $it" }
                    // addProfile is called inside the choice callback, before either branch, so
                    // the copy task is launched only after the new name has been passed to
                    // addProfile.
                    activity.showChoiceDialog("Copy settings from",
                        options,
                        0,
                        SettingsHubClickAction(activity, 0),
                        null,
                        null,
                    ) { choice ->
                        activity.profileManager.addProfile(name)
                        // Only choice 0 calls onSettingsChanged and showProfiles inside this
                        // callback; the copy branch does neither here and just launches the task
                        // in the activity's lifecycleScope.
                        if (choice == 0) {
                            activity.onSettingsChanged()
                            activity.showProfiles("profiles:add")
                        } else {
                            // Choice i copies the settings of items[i - 1] into the new profile.
                            activity.lifecycleScope.launch { CopyProfileSettingsTask(activity, items[choice - 1] as String, name).run() }
                        }
                    }
                }
                return Unit
            }

            1 -> {
                // The dialog's index selects the speed string from items.
                val speed = items[(value as Number).toInt()] as String
                // A speed that is not in AppearanceSettings.SCROLL_SPEEDS is stored as "normal",
                // so only listed speeds reach the "channel_name_scroll_speed" preference.
                activity.appearanceSettings.preferences.edit()
                    .putString(
                        "channel_name_scroll_speed",
                        speed.takeIf { it in AppearanceSettings.SCROLL_SPEEDS } ?: "normal",
                    ).apply()
                activity.onSettingsChanged()
                // The row view is looked up in navViewsByKey by its key, and its value TextView is
                // kept as a tag under R.fraction.row_value_tag; the safe calls and the as? cast
                // mean a missing row or tag silently skips the relabel. Later branches repeat this
                // pattern with their own keys.
                val speedLabel = activity.appearanceSettings.getChannelScrollSpeedLabel()
                (activity.navViewsByKey["appearance:channel_name_scroll_speed"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = speedLabel
                return Unit
            }

            2 -> {
                // The chosen format string goes to setClockFormat unchanged; the row label is then
                // rebuilt by clockFormatLabel from the activity rather than from the chosen entry.
                activity.appearanceSettings.setClockFormat(items[(value as Number).toInt()] as String)
                activity.onSettingsChanged()
                val clockLabel = SettingsHubActivity.clockFormatLabel(activity)
                (activity.navViewsByKey["appearance:player_clock"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = clockLabel
                return Unit
            }

            3 -> {
                // The chosen number goes to putIntInRange with bounds 1000 and 30000, the playback
                // preferences editor and the key "panels_timeout_ms"; later putIntInRange calls
                // use the same argument order with their own bounds, editor and key.
                TextAndPrefUtils.putIntInRange(
                    (items[(value as Number).toInt()] as Number).toInt(),
                    1000,
                    30000,
                    activity.playbackSettings.prefs.edit(),
                    "panels_timeout_ms",
                )
                activity.onSettingsChanged()
                // The label comes from formatDelayLabel on the activity, not from the list entry.
                val timeoutLabel = activity.formatDelayLabel()
                (activity.navViewsByKey["appearance:player_panels_timeout"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = timeoutLabel
                return Unit
            }

            4 -> {
                // Transparency uses bounds 0 and 80 under "ui_transparency" in the appearance
                // preferences.
                TextAndPrefUtils.putIntInRange(
                    (items[(value as Number).toInt()] as Number).toInt(),
                    0,
                    80,
                    activity.appearanceSettings.preferences.edit(),
                    "ui_transparency",
                )
                activity.onSettingsChanged()
                val transparencyLabel = SettingsHubActivity.transparencyLabel(activity)
                (activity.navViewsByKey["appearance:transparency"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = transparencyLabel
                return Unit
            }

            5 -> {
                // items holds File objects in this case; the import is launched in the activity's
                // lifecycleScope with a file Uri built from the chosen file, and no settings row
                // is relabelled here.
                val file = items[(value as Number).toInt()] as File
                activity.lifecycleScope.launch { importBackupUriTask(activity, android.net.Uri.fromFile(file)) }
                return Unit
            }

            6 -> {
                // The index is kept so the same entry feeds both the stored value and the label.
                val index = (value as Number).toInt()
                TextAndPrefUtils.putIntInRange(
                    (items[index] as Number).toInt(),
                    0,
                    15,
                    activity.getSettingsRepository().prefs.edit(),
                    "recording_pre_roll_minutes",
                )
                activity.onSettingsChanged()
                // The label is built from the list entry, not read back from preferences: an entry
                // of 5 shows "5 min".
                val minutesLabel = "${items[index]} min"
                (activity.navViewsByKey["other:recording_pre"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = minutesLabel
                return Unit
            }

            7 -> {
                val index = (value as Number).toInt()
                // Post-roll uses bounds 0 and 60 under "recording_post_roll_minutes" and is
                // labelled the same way as pre-roll.
                TextAndPrefUtils.putIntInRange(
                    (items[index] as Number).toInt(),
                    0,
                    60,
                    activity.getSettingsRepository().prefs.edit(),
                    "recording_post_roll_minutes",
                )
                activity.onSettingsChanged()
                val minutesLabel = "${items[index]} min"
                (activity.navViewsByKey["other:recording_post"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = minutesLabel
                return Unit
            }

            8 -> {
                // This branch writes to its own "search_performance" preferences file with bounds
                // 0 and 2, and it refreshes only the row label without calling onSettingsChanged.
                TextAndPrefUtils.putIntInRange(
                    (items[(value as Number).toInt()] as Number).toInt(),
                    0,
                    2,
                    activity.getSharedPreferences("search_performance", Context.MODE_PRIVATE).edit(),
                    "light_search_mode",
                )
                val searchLabel = SettingsHubActivity.describeSearchMode(activity)
                (activity.navViewsByKey["other:light_search"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = searchLabel
                return Unit
            }

            9 -> {
                // Lead minutes go to the catalog repository's preferences with bounds 0 and 60.
                TextAndPrefUtils.putIntInRange(
                    (items[(value as Number).toInt()] as Number).toInt(),
                    0,
                    60,
                    activity.getCatalogRepository().prefs.edit(),
                    "reminder_lead_minutes",
                )
                activity.onSettingsChanged()
                val leadLabel = activity.reminderLeadLabel()
                (activity.navViewsByKey["other:remind_before"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = leadLabel
                // Reminders are rescheduled only after the new lead time has been stored and the
                // row relabelled.
                IptvSettings.rescheduleReminders(activity)
                return Unit
            }

            10 -> {
                val index = (value as Number).toInt()
                TextAndPrefUtils.putIntInRange(
                    (items[index] as Number).toInt(),
                    5,
                    300,
                    activity.getCatalogRepository().prefs.edit(),
                    "reminder_popup_timeout_seconds",
                )
                activity.onSettingsChanged()
                // The label is the raw entry with an "s" suffix, so 30 shows "30s".
                val secondsLabel = "${items[index]}s"
                (activity.navViewsByKey["other:reminder_timeout"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = secondsLabel
                return Unit
            }

            11 -> {
                val index = (value as Number).toInt()
                activity.playbackSettings.setLiveRewindSeconds((items[index] as Number).toInt())
                activity.onSettingsChanged()
                // A zero entry reads "Off"; any other entry reads as seconds, so 10 shows "10
                // seconds".
                val rewindLabel =
                    if ((items[index] as Number).toInt() == 0) {
                        "Off"
                    } else {
                        "${items[index]} seconds"
                    }
                (activity.navViewsByKey["playback:rewind"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = rewindLabel
                return Unit
            }

            12 -> {
                val index = (value as Number).toInt()
                // setBufferSizeMs receives the entry unchanged; durationLabel's result is turned
                // into a String for the row.
                activity.playbackSettings.setBufferSizeMs((items[index] as Number).toInt())
                activity.onSettingsChanged()
                val bufferLabel = SettingsHubActivity.durationLabel((items[index] as Number).toInt())
                    .toString()
                (activity.navViewsByKey["playback:buffer"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = bufferLabel
                return Unit
            }

            13 -> {
                val index = (value as Number).toInt()
                // Lookahead uses bounds 10 and 300, and the label is formatted from the raw entry
                // by formatIntervalWithNinetyDefault.
                TextAndPrefUtils.putIntInRange(
                    (items[index] as Number).toInt(),
                    10,
                    300,
                    activity.playbackSettings.prefs.edit(),
                    "catchup_lookahead_seconds",
                )
                activity.onSettingsChanged()
                val lookaheadLabel =
                    SettingsHubActivity.formatIntervalWithNinetyDefault((items[index] as Number).toInt())
                (activity.navViewsByKey["playback:catchup_lookahead"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = lookaheadLabel
                return Unit
            }

            14 -> {
                val index = (value as Number).toInt()
                // Rewind cache uses bounds 0 and 120, labelled by formatIntervalWithThirtyDefault
                // from the raw entry.
                TextAndPrefUtils.putIntInRange(
                    (items[index] as Number).toInt(),
                    0,
                    120,
                    activity.playbackSettings.prefs.edit(),
                    "catchup_rewind_cache_seconds",
                )
                activity.onSettingsChanged()
                val cacheLabel =
                    SettingsHubActivity.formatIntervalWithThirtyDefault((items[index] as Number).toInt())
                (activity.navViewsByKey["playback:catchup_rewind_cache"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = cacheLabel
                return Unit
            }

            15 -> {
                val selected = (value as Number).toInt()
                val selectedGain = run {
                    // An index outside items falls back to a gain of 0 instead of throwing; with
                    // items [0, 3, 6], index 1 gives 3 and index 5 gives 0.
                    val picked = if (selected in 0..items.lastIndex) items[selected] else 0
                    (picked as Number).toInt()
                }
                activity.playbackSettings.setAudioBoostDb(selectedGain)
                activity.onSettingsChanged()
                // When passthrough is on, the suffix is appended to the gain label, so the row
                // shows the gain followed by " • PCM only (disable Passthrough for surround)".
                val passthroughWarning = if (activity.playbackSettings.isAudioPassthrough()) {
                    " • PCM only (disable Passthrough for surround)"
                } else {
                    ""
                }
                val boostLabel = AppHelpers.formatGainLabel(selectedGain) + passthroughWarning
                (activity.navViewsByKey["playback:audio_boost"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = boostLabel
                return Unit
            }

            16 -> {
                val index = (value as Number).toInt()
                // The step is passed to setVodSeekStepSeconds unchanged and labelled from the
                // entry, so 10 shows "10s".
                activity.playbackSettings.setVodSeekStepSeconds((items[index] as Number).toInt())
                activity.onSettingsChanged()
                val stepLabel = "${items[index]}s"
                (activity.navViewsByKey["playback:vod_skip_steps"]
                    ?.getTag(R.fraction.row_value_tag) as? TextView)?.text = stepLabel
                return Unit
            }

            17 -> {
                // Sort mode uses bounds 0 and 3; instead of relabelling one row, the playlists
                // page is shown again with "playlist:sort".
                TextAndPrefUtils.putIntInRange(
                    (items[(value as Number).toInt()] as Number).toInt(),
                    0,
                    3,
                    activity.playlistSettings.prefs.edit(),
                    "playlist_sort_mode",
                )
                activity.onSettingsChanged()
                activity.showPlaylists("playlist:sort")
                return Unit
            }

            18 -> {
                // This branch only shows the confirmation dialog; what follows a button press is
                // up to ProfileActionLambda, which receives the chosen profile name.
                val profileName = items[(value as Number).toInt()] as String
                ChannelDialogs.showMessageDialog(
                    activity,
                    "Delete profile",
                    "Delete \"$profileName\"? Its favourites, hidden channels and settings will be removed.",
                    "Delete",
                    "Cancel",
                    ProfileActionLambda(activity, profileName, 10),
                ).show()
                return Unit
            }

            19 -> {
                val index = (value as Number).toInt()
                val oldName = items[index] as String
                // The input dialog is prefilled with the old name, and SettingsHubLambda receives
                // the whole items list together with the chosen index.
                SettingsHubActivity.showInputValue(
                    activity,
                    "Rename $oldName",
                    "New profile name",
                    oldName,
                    "Save",
                    SettingsHubLambda(activity, items, index),
                    SettingsHubAction4(activity, 27),
                    192,
                )
                return Unit
            }

            else -> {
                // 0 and 1 are fixed startup choices; later entries open a playlist's group picker.
                val choice = (value as Number).toInt()
                // Choice 0 passes null to setStartupGroup, 1 passes "first", and any higher choice
                // n opens the group page for items[n - 2]; choice 3 therefore opens items[1].
                if (choice != 0) {
                    if (choice != 1) {
                        val index = choice - 2
                        val playlist = items[index] as StartupPlaylist
                        @Suppress("UNCHECKED_CAST")
                        activity.confirmAction = { activity.showGroupPicker(items as List<StartupPlaylist>, index) }
                        activity.showPage(SettingsTab.SUB_CHOICE, playlist.label)
                        // The page is a vertical stack of search field, status text and group
                        // list, added to pageContainer after showPage has set the title to the
                        // playlist's label.
                        val layout = LinearLayout(activity)
                        layout.orientation = LinearLayout.VERTICAL
                        activity.pageContainer.addView(
                            layout,
                            FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT,
                            ),
                        )
                        val searchInput = EditText(activity)
                        searchInput.hint = "Search groups"
                        searchInput.setSingleLine(true)
                        // Suggestions are turned off and the IME action is set to search; that
                        // search action is handled by the editor action listener below.
                        searchInput.inputType =
                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        searchInput.imeOptions = EditorInfo.IME_ACTION_SEARCH
                        searchInput.setTextColor(Color.WHITE)
                        searchInput.setHintTextColor(Color.parseColor("#AAB5BF"))
                        searchInput.background = activity.createCardBackground(false)
                        // The focus listener is given the field itself along with the activity.
                        searchInput.onFocusChangeListener = FocusBackgroundListener(activity, searchInput)
                        searchInput.setPadding(activity.dpToPx(14), 0, activity.dpToPx(14), 0)
                        val inputParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            activity.dpToPx(48),
                        )
                        inputParams.setMargins(activity.dpToPx(12), activity.dpToPx(8), activity.dpToPx(12), activity.dpToPx(4))
                        layout.addView(searchInput, inputParams)
                        val statusView = TextView(activity)
                        statusView.setPadding(activity.dpToPx(26), activity.dpToPx(16), activity.dpToPx(26), 0)
                        statusView.setTextColor(Color.LTGRAY)
                        layout.addView(statusView)
                        val groupList = RecyclerView(activity, null)
                        groupList.layoutManager = LinearLayoutManager(activity)
                        // Without an item animator, list changes made while filtering appear with
                        // no item animations.
                        groupList.itemAnimator = null
                        // With FOCUS_AFTER_DESCENDANTS the RecyclerView takes focus itself only
                        // when none of its rows can.
                        groupList.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
                        // Zero height with weight 1 makes the list fill whatever height the search
                        // field and status text leave.
                        layout.addView(
                            groupList,
                            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f),
                        )
                        searchInput.addTextChangedListener(object : TextWatcher {
                            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                            // Every edit refilters with the current text and false as the last
                            // argument; a null Editable becomes "".
                            override fun afterTextChanged(s: Editable?) {
                                SettingsHubActivity.applyGroupFilter(playlist, statusView, groupList, activity, searchInput, s?.toString().orEmpty(), false)
                            }
                        })
                        // The search key moves focus from the field to the group list.
                        searchInput.setOnEditorActionListener { _, _, _ -> groupList.requestFocus() }
                        // This first call runs with an empty query and true, so the status text
                        // and list are filled before any text is typed.
                        SettingsHubActivity.applyGroupFilter(
                            playlist,
                            statusView,
                            groupList,
                            activity,
                            searchInput,
                            "",
                            true,
                        )
                        // Focus the search field right away only on TV devices.
                        val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                        // Television is detected in two steps: first the UI mode type, then, if
                        // the service is missing or the mode is not television, the leanback and
                        // television system features. Only when all of these checks fail does the
                        // branch return without focusing the field.
                        if (uiModeManager == null ||
                            uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION
                        ) {
                            val packageManager = activity.packageManager
                            if (!packageManager.hasSystemFeature("android.software.leanback") &&
                                !packageManager.hasSystemFeature("android.hardware.type.television")
                            ) {
                                return Unit
                            }
                        }
                        // Focus goes to the search field only after the initial filter call has
                        // filled the list.
                        searchInput.requestFocus()
                    } else {
                        SettingsHubActivity.setStartupGroup(activity, "first")
                    }
                } else {
                    SettingsHubActivity.setStartupGroup(activity, null)
                }
                // Every branch that does not return early ends here with Unit, including the
                // startup-group choices 0 and 1.
                return Unit
            }
        }
    }
}
