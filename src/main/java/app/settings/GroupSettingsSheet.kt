/*
 * Builds one page of a per-group settings panel into the supplied container each time the sheet is
 * invoked. The page is picked from the last value in sortModeState: the main list, a sort-mode
 * list, an EPG offset editor, a rename form or a custom-group form. Every page reads the group's
 * stored settings once, creates a scrollable column through SettingsViewFactory, then adds rows
 * whose click handlers are separate callable objects built from the same shared deques, refs and
 * container. Invoke itself never changes that state; it only renders the page it currently names.
 * The companion formats signed h:mm offsets and builds dimmed PRO rows.
 */
package app.settings

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.addon.ui.MultiActionLambda
import app.home.channels.ActivityRef
import app.home.channels.TvHomeCallbacks
import app.player.FlagSetterLambda
import app.remote.SettingsActionHandler
import app.ui.OptionsDialog
import epg.sync.EpgTaskLambda
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.AccountPrefs

/**
 * Callable sheet holding every collaborator its pages and row handlers need. Invoke never
 * reassigns, pushes to or pops from the deques or refs. It reads them and passes the same
 * instances on to the row handlers, so whatever those handlers store there is what the next invoke
 * sees.
 */
internal class GroupSettingsSheet(
    val repository: GroupSettingsStore,
    val group: GroupRef,
    val titleView: TextView,
    val sortModeState: ArrayDeque<Int>,
    val showAdvanced: Boolean,
    val activity: TvHomeActivity,
    val dp: TvHomeCallbacks,
    val container: FrameLayout,
    val visibilityStore: ActivityRef,
    val offsetRef: Ref.ObjectRef<() -> Any?>,
    val offsetState: ArrayDeque<Int>,
    val navigator: ResponsiveDialog,
    val hiddenStore: PlaylistSettingsStore,
    val pageRef: Ref.BooleanRef,
    val startupStore: CoroutineScope,
    val hostActivity: Activity
) : () -> Any? {
    /**
     * Every path returns Unit. The early returns only skip rows, never the title set before
     * the page switch.
     */
    override fun invoke(): Any {
        // The three group fields feed both the settings lookup and the title; providerName is also
        // the starting text and the hint on the rename page.
        val playlistId = group.playlistId
        val groupId = group.groupId
        val providerName = group.providerName
        // Settings are read once per invoke, and the labels and toggle states below are taken from
        // this snapshot when the page is built.
        val settings = repository.getSettings(groupId, playlistId)
        // The title shows the display name resolved from the playlist, the group and the provider
        // name; page 4 overwrites it further down.
        titleView.text = repository.getDisplayName(playlistId, groupId, providerName)
        // The page is the last element of sortModeState, used as the top of a stack. An empty
        // deque yields 0 and so the main page, and any value other than 1 to 4 also falls to the
        // main page.
        when (sortModeState.lastOrNull() ?: 0) {
            1 -> {
                // Every page starts by creating its scrollable column from the container; all the
                // rows of the page are then added to that column.
                val column = SettingsViewFactory.createTvScrollableColumn(activity, container, showAdvanced, dp)
                // finalI is both the row position and the index into sortModeIds, so sortModeIds
                // must have at least as many entries as sortModeLabels or the lookup throws.
                var finalI = 0
                for (mode in SettingsViewFactory.sortModeLabels) {
                    // A label is marked active when its id equals the stored sort mode. For
                    // example, with stored mode 2 only the label whose sortModeIds entry is 2 is
                    // active.
                    val active = settings.sortMode == SettingsViewFactory.sortModeIds[finalI]
                    // Each handler is built with the current value of finalI, so every sort row
                    // carries a distinct index alongside the shared deques and refs.
                    SettingsViewFactory.addIconRow(
                        activity, showAdvanced, dp, column, mode, active, true,
                        PageSwitchAction(
                            repository, group, finalI, visibilityStore, offsetRef, showAdvanced, container,
                            sortModeState, offsetState
                        )
                    )
                    finalI++
                }
                // The extra manual-ordering row is flagged by sortMode == 3, the value the main
                // page labels Manual. Its handler is ActionLambda with code 13, the same one the
                // main page's Reorder channels row uses.
                SettingsViewFactory.addIconRow(
                    activity, showAdvanced, dp, column, "Reorder channels", false,
                    settings.sortMode == 3,
                    ActionLambda(repository, group, navigator, visibilityStore, 13)
                )
            }

            2 -> {
                val column = SettingsViewFactory.createTvScrollableColumn(activity, container, showAdvanced, dp)
                // With showAdvanced the offset is edited as free text; otherwise it is edited
                // through separate Sign, Hours and Minutes rows built further down.
                if (showAdvanced) {
                    val editText = EditText(activity)
                    val totalMinutes = settings.epgOffsetMinutes
                    val prefix = if (totalMinutes < 0) "-" else ""
                    // Formats the minutes as h:mm with an ASCII minus only for negatives and no
                    // plus sign, matching the hint. For example, -90 gives abs 90, 90/60 = 1 and
                    // 90%60 = 30, so "-1:30"; 5 gives "0:05".
                    editText.setText(prefix + abs(totalMinutes) / 60 + ":" + (abs(totalMinutes) % 60).toString().padStart(2, '0'))
                    editText.hint = "Time offset, h:mm"; editText.contentDescription = "Group time offset, h:mm"; editText.setSingleLine(true)
                    OptionsDialog.helper.applyTvStyle(editText)
                    column.addView(
                        editText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                            // Each dp.invoke result is cast to Number and truncated to Int; a
                            // result that is not a Number would throw ClassCastException.
                            leftMargin = (dp.invoke(20) as Number).toInt(); rightMargin = (dp.invoke(20) as Number).toInt(); topMargin = (dp.invoke(8) as Number).toInt()
                        }
                    )
                    // Save hands the EditText itself to ChannelNamer with mode 1, so the handler
                    // holds the field rather than a copy of its current text.
                    SettingsViewFactory.addSubtitledRow(
                        activity, showAdvanced, dp, column, "Save", "Use -1:30 to move programmes 90 minutes earlier.",
                        ChannelNamer(
                            1, editText, repository, group, visibilityStore, sortModeState, offsetRef, offsetState, showAdvanced, container
                        )
                    )
                    // Cancel uses DeferredPageAction with code 4; the rename and create pages pass
                    // 1 and 2 instead.
                    SettingsViewFactory.addSubtitledRow(
                        activity, showAdvanced, dp, column, "Cancel", null,
                        DeferredPageAction(sortModeState, offsetRef, offsetState, showAdvanced, container, 4)
                    )
                    SettingsViewFactory.addSubtitledRow(
                        activity, showAdvanced, dp, column, "Reset to 0:00", null,
                        LogoSourceAction(repository, group, visibilityStore, sortModeState, offsetRef, offsetState, showAdvanced, container)
                    )
                    // Returning here keeps the advanced page from also getting the non-advanced
                    // rows built below.
                    return Unit
                }

                // offset is a mutable working copy of the stored minutes. The same IntRef instance
                // goes to every handler below, so a value written by one is seen by the others.
                val offset = Ref.IntRef()
                offset.element = settings.epgOffsetMinutes
                // The four holders start empty and are filled only as their views are created.
                // Each OffsetStepHandler is constructed before the row it belongs to returns its
                // view, so the handler can only reach that view through the holder.
                val offsetValueText = Ref.ObjectRef<Any?>()
                val signValue = Ref.ObjectRef<Any?>()
                val hoursValue = Ref.ObjectRef<Any?>()
                val minutesValue = Ref.ObjectRef<Any?>()
                val offsetRow = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding((dp.invoke(24) as Number).toInt(), (dp.invoke(12) as Number).toInt(), (dp.invoke(24) as Number).toInt(), (dp.invoke(12) as Number).toInt())
                    minimumHeight = (dp.invoke(52) as Number).toInt()
                }
                offsetRow.addView(
                    TextView(activity).apply { text = "Current offset"; textSize = 15f; setTextColor(Color.WHITE) },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                // The also block stores the value TextView into offsetValueText during this
                // addView call, before any of the setting rows below are built.
                offsetRow.addView(
                    TextView(activity).apply { text = formatOffset(offset.element); textSize = 15f; setTextColor(Color.parseColor("#9CA3AF")) }
                        .also { offsetValueText.element = it }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                )
                column.addView(offsetRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // The result of addSettingRow is stored as the sign view after its handler is
                // built. The sign text follows the same rule as updateOffsetViews, so an offset of
                // zero shows as ahead.
                signValue.element = SettingsViewFactory.addSettingRow(
                    activity, showAdvanced, dp, column, "Sign", if (offset.element < 0) "− (behind)" else "+ (ahead)",
                    OffsetStepHandler(offset, repository, group, visibilityStore, offsetValueText, signValue, hoursValue, minutesValue, 0)
                )
                // Hours and minutes are shown from the absolute offset, so -90 shows 1 and 30
                // while the sign row carries the direction. The OffsetStepHandler codes 0, 1 and 2
                // tell the three rows apart.
                hoursValue.element = SettingsViewFactory.addSettingRow(
                    activity, showAdvanced, dp, column, "Hours", (abs(offset.element) / 60).toString(),
                    OffsetStepHandler(offset, repository, group, visibilityStore, offsetValueText, signValue, hoursValue, minutesValue, 1)
                )
                minutesValue.element = SettingsViewFactory.addSettingRow(
                    activity, showAdvanced, dp, column, "Minutes", (abs(offset.element) % 60).toString().padStart(2, '0'),
                    OffsetStepHandler(offset, repository, group, visibilityStore, offsetValueText, signValue, hoursValue, minutesValue, 2)
                )
                // Reset passes PendingAction, with code 0, the same working offset and the same
                // four holders as the three rows above.
                SettingsViewFactory.addSubtitledRow(
                    activity, showAdvanced, dp, column, "Reset to 0:00", null,
                    PendingAction(offset, repository, group, visibilityStore, offsetValueText, signValue, hoursValue, minutesValue, 0)
                )
            }

            3 -> {
                val column = SettingsViewFactory.createTvScrollableColumn(activity, container, showAdvanced, dp)
                // A stored renamed name wins. With none, the field starts with providerName, which
                // is also the hint, so an emptied field shows the provider name greyed.
                val currentName = settings.renamedName ?: providerName
                val nameInput = EditText(activity).apply {
                    setText(currentName)
                    // Puts the cursor after the last character, so typing extends the current
                    // name.
                    setSelection(currentName.length)
                    hint = providerName
                    setSingleLine(true)
                    setTextColor(Color.WHITE)
                    setHintTextColor(Color.parseColor("#7E8A92"))
                    textSize = 15f
                    setPadding((dp.invoke(14) as Number).toInt(), (dp.invoke(10) as Number).toInt(), (dp.invoke(14) as Number).toInt(), (dp.invoke(10) as Number).toInt())
                }
                // The TV style is applied only with showAdvanced; otherwise the colours, text size
                // and padding set above are all the styling the field gets.
                if (showAdvanced) {
                    OptionsDialog.helper.applyTvStyle(nameInput)
                }
                column.addView(nameInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (dp.invoke(54) as Number).toInt()).apply {
                    leftMargin = (dp.invoke(24) as Number).toInt(); rightMargin = (dp.invoke(24) as Number).toInt(); topMargin = (dp.invoke(8) as Number).toInt()
                })
                // Save gives ApplyInputLambda the EditText itself, together with the deques, refs
                // and container, not the text as it is now.
                SettingsViewFactory.addSubtitledRow(
                    activity, showAdvanced, dp, column, "Save", null,
                    ApplyInputLambda(
                        nameInput, repository, group, activity, visibilityStore, sortModeState, offsetRef, offsetState, showAdvanced, container
                    )
                )
                SettingsViewFactory.addSubtitledRow(
                    activity, showAdvanced, dp, column, "Cancel", null,
                    DeferredPageAction(sortModeState, offsetRef, offsetState, showAdvanced, container, 1)
                )
                // Restore uses ChannelNamer with mode 0 and the activity in place of an EditText,
                // unlike page 2's Save, which passes mode 1 and the edit field.
                SettingsViewFactory.addSubtitledRow(
                    activity, showAdvanced, dp, column, "Restore to default", null,
                    ChannelNamer(
                        0, activity, repository, group, visibilityStore, sortModeState, offsetRef, offsetState, showAdvanced, container
                    )
                )
            }

            4 -> {
                val column = SettingsViewFactory.createTvScrollableColumn(activity, container, showAdvanced, dp)
                // Replaces the group display name that was set at the top of invoke.
                titleView.text = "Create custom group"
                val nameInput = EditText(activity).apply {
                    hint = "Group name (e.g. SKY UHD, PPV)"
                    setSingleLine(true)
                    setTextColor(Color.WHITE)
                    setHintTextColor(Color.parseColor("#7E8A92"))
                    textSize = 15f
                    setPadding((dp.invoke(14) as Number).toInt(), (dp.invoke(10) as Number).toInt(), (dp.invoke(14) as Number).toInt(), (dp.invoke(10) as Number).toInt())
                }
                if (showAdvanced) {
                    OptionsDialog.helper.applyTvStyle(nameInput)
                }
                column.addView(nameInput, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (dp.invoke(54) as Number).toInt()).apply {
                    leftMargin = (dp.invoke(24) as Number).toInt(); rightMargin = (dp.invoke(24) as Number).toInt(); topMargin = (dp.invoke(8) as Number).toInt()
                })
                // showInAll starts from whether the group reference came from All playlists. The
                // toggle and both create actions share this one BooleanRef, so a value
                // FlagSetterLambda writes into it is what the create actions see.
                val showInAll = Ref.BooleanRef().apply { element = group.isFromAllPlaylists }
                SettingsViewFactory.addToggleRow(
                    activity, showAdvanced, dp, column, "Show under All playlists", showInAll.element,
                    FlagSetterLambda(showInAll, 3)
                )
                // Both create rows receive nameInput itself rather than its current text; only
                // this one uses PickerLaunchAction, with code 1.
                SettingsViewFactory.addSubtitledRow(
                    activity, showAdvanced, dp, column, "Create & Add channels",
                    "Create this group and pick channels from any playlist",
                    PickerLaunchAction(nameInput, group, showInAll, repository, activity, visibilityStore, navigator, 1)
                )
                SettingsViewFactory.addSubtitledRow(
                    activity, showAdvanced, dp, column, "Create group only", null,
                    CreateGroupAction(
                        nameInput,
                        group,
                        showInAll,
                        repository,
                        activity,
                        visibilityStore,
                        sortModeState,
                        offsetRef,
                        offsetState,
                        showAdvanced,
                        container
                    )
                )
                SettingsViewFactory.addSubtitledRow(
                    activity, showAdvanced, dp, column, "Cancel", null,
                    DeferredPageAction(sortModeState, offsetRef, offsetState, showAdvanced, container, 2)
                )
            }

            else -> {
                val column = SettingsViewFactory.createTvScrollableColumn(activity, container, showAdvanced, dp)
                // This flag comes from the group reference, not from the stored settings, and it
                // hides several per-playlist rows below.
                val isBrowsingAllPlaylists = group.isFromAllPlaylists
                // Maps the stored sort mode to its label; any value outside 1 to 3, including 0,
                // is shown as the playlist-order default.
                val sortModeName = when (settings.sortMode) { 1 -> "By name"; 2 -> "By watch time"; 3 -> "Manual"; else -> "Default (playlist order)" }
                // Favourites is recognised only by this exact id. It loses the rename,
                // custom-group, favourites-only, add-channels, block and hide rows.
                val isFavouritesGroup = groupId == "__favourites__"
                // Without a valid entitlement, the else branch shows the same settings as dimmed
                // PRO rows instead.
                val hasRealPlaylist = EntitlementManager(activity).isEntitlementValid()
                if (hasRealPlaylist) {
                    // Index of the next row added to the column
                    var rowIndex = 0
                    if (!isFavouritesGroup) {
                        val currentRenamedName = repository.getDisplayName(playlistId, groupId, providerName)
                        SettingsViewFactory.addSubtitledRow(
                            activity, showAdvanced, dp, column, "Rename group", currentRenamedName,
                            DeferredPageAction(offsetState, sortModeState, container, offsetRef, showAdvanced)
                        )
                        rowIndex++
                    }
                    // playlistId > 0 gates every per-playlist row. With 0 or a negative id, only
                    // rename, sorting, favourites-only, external player, startup, EPG offset,
                    // block and hide rows can remain.
                    if (playlistId > 0L) {
                        if (settings.isCustomGroup && !isFavouritesGroup) {
                            val showInAll = settings.showInAllPlaylists
                            SettingsViewFactory.addToggleRow(
                                activity,
                                showAdvanced,
                                dp,
                                column,
                                "Show under All playlists",
                                showInAll,
                                SettingsActionHandler(repository, group, activity, visibilityStore, 8)
                            )
                            SettingsViewFactory.addSubtitledRow(
                                activity,
                                showAdvanced,
                                dp,
                                column,
                                "Assigned playlists",
                                "Choose which playlists show this custom group",
                                GroupAssignDialogLambda(repository, group, navigator, activity, visibilityStore, 0)
                            )
                            // Two rows were added here, so the index advances by two.
                            rowIndex += 2
                        }
                        // Group reordering is offered only without showAdvanced, and only for a
                        // non-favourites group opened outside All playlists.
                        if (!showAdvanced && !isFavouritesGroup && !isBrowsingAllPlaylists) {
                            SettingsViewFactory.addSubtitledRow(
                                activity, showAdvanced, dp, column, "Reorder groups",
                                "Move groups up or down in the sidebar",
                                CategoryClickHandler(navigator, visibilityStore, 0)
                            )
                            rowIndex++
                        }
                        SettingsViewFactory.addSubtitledRow(
                            activity, showAdvanced, dp, column, "Reorder channels",
                            "Move channels up or down in the guide",
                            ActionLambda(repository, group, navigator, visibilityStore, 13)
                        )
                        rowIndex++
                        if (settings.isCustomGroup && !isFavouritesGroup) {
                            SettingsViewFactory.addSubtitledRow(
                                activity, showAdvanced, dp, column, "Manage group channels",
                                "View, reorder or remove channels in this custom group",
                                GroupAssignDialogLambda(repository, group, navigator, activity, visibilityStore, 1)
                            )
                            rowIndex++
                        } else if (!showAdvanced) {
                            if (!isFavouritesGroup && !isBrowsingAllPlaylists) {
                                SettingsViewFactory.addSubtitledRow(
                                    activity, showAdvanced, dp, column, "Manage groups",
                                    "Show, hide or reorder all groups",
                                    CategoryClickHandler(navigator, visibilityStore, 1)
                                )
                                rowIndex++
                            }
                            SettingsViewFactory.addSubtitledRow(
                                activity, showAdvanced, dp, column, "Manage group channels",
                                if (isFavouritesGroup) "Manage or reorder channels in Favourites" else "Show, hide or reorder channels in this group",
                                CategoryClickHandler(navigator, visibilityStore, 2)
                            )
                            rowIndex++
                        }
                        if (!isFavouritesGroup) {
                            SettingsViewFactory.addSubtitledRow(
                                activity, showAdvanced, dp, column, "Add channels to group",
                                if (settings.isCustomGroup) "Browse groups or search across all playlists" else "Browse groups or search across playlist",
                                MultiActionLambda(repository, group, navigator, settings, activity, visibilityStore, 2)
                            )
                            rowIndex++
                        }
                        // rowIndex equals this row's zero-based position among the rows this
                        // branch has added. For example, a non-custom, non-favourites group with
                        // playlistId 5, showAdvanced false and not from All playlists first adds
                        // Rename, Reorder groups, Reorder channels, Manage groups, Manage group
                        // channels and Add channels. This row therefore gets 6 and Channels
                        // sorting gets 7.
                        SettingsViewFactory.addSubtitledRow(
                            activity, showAdvanced, dp, column, "Create custom group", "Mix channels from any playlist",
                            SettingsActionLambda(rowIndex, 0, offsetState, sortModeState, container, offsetRef, showAdvanced)
                        )
                        rowIndex++
                    }
                    SettingsViewFactory.addSubtitledRow(
                        activity, showAdvanced, dp, column, "Channels sorting", sortModeName,
                        SettingsActionLambda(rowIndex, 1, offsetState, sortModeState, container, offsetRef, showAdvanced)
                    )
                    // Every row that comes before EPG time offset must increment rowIndex, or that
                    // row's SettingsActionLambda would receive a wrong position.
                    rowIndex++
                    if (!isFavouritesGroup) {
                        SettingsViewFactory.addToggleRow(
                            activity, showAdvanced, dp, column, "Show favourites only",
                            settings.favouritesOnly,
                            GroupVisibilityToggle(repository, group, visibilityStore, 0)
                        )
                        rowIndex++
                    }
                    SettingsViewFactory.addToggleRow(
                        activity, showAdvanced, dp, column, "Use external player",
                        settings.externalPlayer,
                        GroupVisibilityToggle(repository, group, visibilityStore, 1)
                    )
                    rowIndex++
                    if (playlistId > 0L && !isFavouritesGroup) {
                        // insertIdx is the column's child count taken just before this row is
                        // added. It is handed to ShowChannelNamesDialog along with the container.
                        val insertIdx = column.childCount
                        // Two stored flags give three labels. If the first is off, the label is
                        // Off whatever the second says; only when both are on is it All channels.
                        val nameModeLabel = when {
                            !settings.showChannelNamesInGuide -> "Off"
                            settings.showChannelNamesInGuideAll -> "All channels in group"
                            else -> "Channels without EPG only"
                        }
                        SettingsViewFactory.addSubtitledRow(
                            activity, showAdvanced, dp, column, "Show channel names in the guide", nameModeLabel,
                            ShowChannelNamesDialog(repository, group, activity, visibilityStore, offsetRef, insertIdx, showAdvanced, container)
                        )
                        rowIndex++
                    }
                    // Startup rows appear only when the group carries a destination id. Their
                    // state is read from an AccountPrefs created here, not from the group
                    // settings.
                    group.startupDestinationId?.let { destId ->
                        val startupPrefs = AccountPrefs(activity)
                        val startupInsertIdx = column.childCount
                        val isOnStartup = startupPrefs.getStartupLiveGroup() == destId
                        SettingsViewFactory.addToggleRow(
                            activity, showAdvanced, dp, column, "Open this channel group on startup", isOnStartup,
                            StartupGroupApplier(startupPrefs, destId, offsetRef, startupInsertIdx, showAdvanced, container)
                        )
                        rowIndex++
                        if (startupPrefs.getStartupLiveGroup() == destId) {
                            SettingsViewFactory.addToggleRow(
                                activity, showAdvanced, dp, column, "Open startup group on every app open",
                                startupPrefs.isStartupLiveGroupEveryOpen(),
                                PreferenceToggleCallback(startupPrefs, 2)
                            )
                            rowIndex++
                        }
                    }
                    // Produces the same text formatOffset gives: 0 is "0:00", -90 is "−1:30" and
                    // 75 is "+1:15". It uses the typographic minus, unlike the ASCII minus in the
                    // advanced edit field.
                    val totalMinutes = settings.epgOffsetMinutes
                    val offsetStr = if (totalMinutes == 0) "0:00" else {
                        val sign = if (totalMinutes < 0) "−" else "+"; "$sign${abs(totalMinutes) / 60}:${(abs(totalMinutes) % 60).toString().padStart(2, '0')}"
                    }
                    SettingsViewFactory.addSubtitledRow(
                        activity, showAdvanced, dp, column, "EPG time offset", offsetStr,
                        SettingsActionLambda(rowIndex, 2, offsetState, sortModeState, container, offsetRef, showAdvanced)
                    )
                    // Auto-match uses the ActionLambda overload taking the navigator and activity
                    // with code 14. It is shown only for a real playlist and never for Favourites.
                    if (playlistId > 0L && !isFavouritesGroup) {
                        SettingsViewFactory.addSubtitledRow(
                            activity, showAdvanced, dp, column, "Auto-match EPG for group",
                            "Automatically link channels in this group to EPG",
                            ActionLambda(navigator, activity, group, visibilityStore, 14)
                        )
                    }
                    // Deletion is offered only for a stored custom group of a real playlist.
                    if (settings.isCustomGroup && playlistId > 0L && !isFavouritesGroup) {
                        SettingsViewFactory.addSubtitledRow(
                            activity, showAdvanced, dp, column, "Delete custom group", null,
                            GroupAssignDialogLambda(repository, group, activity, visibilityStore, navigator)
                        )
                    }
                    // Block and Hide use GroupActionLambda codes 0 and 1 on hiddenStore; code 2
                    // below is Unhide all groups.
                    if (!isFavouritesGroup) {
                        SettingsViewFactory.addSubtitledRow(
                            activity, showAdvanced, dp, column, "Block group", null,
                            GroupActionLambda(hiddenStore, group, visibilityStore, navigator, 0)
                        )
                        SettingsViewFactory.addSubtitledRow(
                            activity, showAdvanced, dp, column, "Hide group", null,
                            GroupActionLambda(hiddenStore, group, visibilityStore, navigator, 1)
                        )
                        // The bulk rows are limited to a non-custom group of a real playlist
                        // opened outside All playlists.
                        if (playlistId > 0L && !isBrowsingAllPlaylists && !settings.isCustomGroup) {
                            // Hide all groups and the two channel rows also take pageRef, the
                            // coroutine scope and hostActivity, which the single-group rows do
                            // not.
                            SettingsViewFactory.addSubtitledRow(
                                activity, showAdvanced, dp, column, "Hide all groups", null,
                                DismissAndLaunchAction(
                                    pageRef, navigator, startupStore, hostActivity, hiddenStore, group, visibilityStore, activity, repository
                                )
                            )
                            SettingsViewFactory.addSubtitledRow(
                                activity, showAdvanced, dp, column, "Unhide all groups", null,
                                GroupActionLambda(hiddenStore, group, visibilityStore, navigator, 2)
                            )
                            SettingsViewFactory.addSubtitledRow(
                                activity, showAdvanced, dp, column, "Hide all channels in group", null,
                                ConfirmActionLambda(pageRef, navigator, startupStore, hostActivity, visibilityStore, activity, group, 0)
                            )
                            SettingsViewFactory.addSubtitledRow(
                                activity, showAdvanced, dp, column, "Unhide all channels in group", null,
                                ConfirmActionLambda(pageRef, navigator, startupStore, hostActivity, visibilityStore, activity, group, 1)
                            )
                        }
                    }
                } else {
                    // Non-entitled users see the main-page labels, with current values where
                    // available. Each row is dimmed and routed by addProRow to the same handler,
                    // and no toggles are built.
                    addProRow(column, activity, showAdvanced, dp, "Channels sorting", sortModeName)
                    addProRow(column, activity, showAdvanced, dp, "Show favourites only")
                    addProRow(column, activity, showAdvanced, dp, "Use external player")
                    val totalMinutes = settings.epgOffsetMinutes
                    val offsetStr = if (totalMinutes == 0) "0:00" else {
                        val sign = if (totalMinutes < 0) "−" else "+"; "$sign${abs(totalMinutes) / 60}:${(abs(totalMinutes) % 60).toString().padStart(2, '0')}"
                    }
                    addProRow(column, activity, showAdvanced, dp, "EPG time offset", offsetStr)
                    // The display name is resolved again here because the entitled branch, which
                    // also resolves it, did not run.
                    val displayName = repository.getDisplayName(playlistId, groupId, providerName)
                    addProRow(column, activity, showAdvanced, dp, "Group name", displayName)
                    addProRow(column, activity, showAdvanced, dp, "Block group")
                    addProRow(column, activity, showAdvanced, dp, "Hide group")
                    addProRow(column, activity, showAdvanced, dp, "Hide all groups")
                    addProRow(column, activity, showAdvanced, dp, "Unhide all groups")
                    addProRow(column, activity, showAdvanced, dp, "Hide all channels in group")
                    addProRow(column, activity, showAdvanced, dp, "Unhide all channels in group")
                }
                return Unit
            }
        }

        // Reached after pages 1, 3 and 4 and after the non-advanced page 2.
        return Unit
    }

    /**
     * Stateless helpers shared by the pages above and by the offset handlers' view updates.
     */
    companion object {
        /**
         * Rewrites all four offset texts from offset.element, using the same formats applied when the
         * rows were built. Any holder whose e is still null is skipped.
         */
        fun updateOffsetViews(
            ref: Ref.ObjectRef<Any?>,
            offset: Ref.IntRef,
            signValue: Ref.ObjectRef<Any?>,
            hoursValue: Ref.ObjectRef<Any?>,
            minutesValue: Ref.ObjectRef<Any?>
        ) {
            (ref.element as TextView?)?.text = formatOffset(offset.element)
            (signValue.element as TextView?)?.text = if (offset.element < 0) "− (behind)" else "+ (ahead)"
            (hoursValue.element as TextView?)?.text = (abs(offset.element) / 60).toString()
            (minutesValue.element as TextView?)?.text = (abs(offset.element) % 60).toString().padStart(2, '0')
        }

        /**
         * Adds a subtitled row labelled with two spaces and "[PRO]" after the label, so "Hide
         * group" becomes "Hide group  [PRO]". Its optional value is the subtitle, and its handler
         * is EpgTaskLambda with code 2. The returned row is dimmed to 65% opacity.
         */
        fun addProRow(
            container: LinearLayout,
            context: Activity,
            showAdvanced: Boolean,
            dp: (Int) -> Any?,
            label: String,
            value: String? = null
        ) {
            SettingsViewFactory.addSubtitledRow(
                context,
                showAdvanced,
                dp,
                container,
                "$label  [PRO]",
                value,
                EpgTaskLambda(context, 2)
            ).alpha = 0.65f
        }

        /**
         * Zero returns "0:00" with no sign. Otherwise the result is the sign, then whole hours and
         * two-digit minutes of the absolute value; for example, -65 gives "−1:05" and 600 gives
         * "+10:00".
         */
        fun formatOffset(totalMinutes: Int): String {
            if (totalMinutes == 0) return "0:00"
            val sign = if (totalMinutes < 0) "−" else "+"
            return "$sign${abs(totalMinutes) / 60}:${(abs(totalMinutes) % 60).toString().padStart(2, '0')}"
        }
    }
}
