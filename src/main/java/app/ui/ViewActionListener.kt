/*
 * Routes clicks from many screens through one listener: the action code picks a branch, and that
 * branch casts the five untyped constructor arguments to the types it needs. A caller must
 * therefore pass arguments in exactly the order and types its action expects, or the click fails
 * with a ClassCastException. Several branches write back through Ref.BooleanRef or Ref.ObjectRef
 * holders that the caller also reads, so state flows both ways. Three secondary constructors fix
 * the action code for actions 7, 13 and 1, and each builds a listener for one click path.
 */
package app.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ExternalLogoCandidate
import tv.mitalin.iptv.data.LogoCandidate
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.parental.PinPromptActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import app.host.HostActivity
import app.dialog.PinVerifyAction
import app.player.cycleOption
import app.organiser.OrganiserRow
import app.organiser.PickerItem
import app.organiser.PlaylistOverrides
import app.kotlin.AppHelpers
import app.recordings.listeners.RailLabelUpdater
import app.settings.PlaylistAddDialogAction
import app.sports.hub.GuideHighlightsLoader
import app.util.TextAndPrefUtils

/**
 * The meaning of firstArg through fifthArg depends only on action. For example, action 11 reads
 * them as activity, team id, team name, badge and sport.
 */
class ViewActionListener(
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val fourthArg: Any?,
    val fifthArg: Any?,
    val action: Int,
) : View.OnClickListener {
    /**
     * The generic casts (Ref holders, lambdas, maps) are unchecked. A wrong element type only
     * surfaces later, where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        when (action) {
            // Applies a picked logo. The toast, dismiss and callback run only when storeLogoPath
            // returns true. On false the click does nothing visible, and the dialog stays open.
            0 -> {
                val searchInput = firstArg as HostActivity
                val item = secondArg as Channel
                val source = thirdArg as LogoCandidate
                val settingsRoot = fourthArg as Dialog
                val onResume = fifthArg as DismissAction
                if (PlaylistRefreshStore(searchInput).storeLogoPath(item.playlistId, item.streamId, source.logoUrl)) {
                    val appCtx = searchInput.applicationContext
                    // The account change is recorded with the application context rather than the
                    // activity, and only after the logo path was stored.
                    AccountSyncManager.saveAccountChange(appCtx)
                    Toast.makeText(searchInput, R.string.logo_saved, Toast.LENGTH_SHORT).show()
                    settingsRoot.dismiss()
                    onResume.invoke()
                }
            }
            // Same flow as action 0, but for an external candidate, with a plain function as the
            // callback. The secondary constructor taking an ExternalLogoCandidate creates this
            // case.
            1 -> {
                val searchInput = firstArg as HostActivity
                val item = secondArg as Channel
                val source = thirdArg as ExternalLogoCandidate
                val settingsRoot = fourthArg as Dialog
                val onResume = fifthArg as Function0<*>
                if (PlaylistRefreshStore(searchInput).storeLogoPath(item.playlistId, item.streamId, source.logoUrl)) {
                    val appCtx = searchInput.applicationContext
                    AccountSyncManager.saveAccountChange(appCtx)
                    Toast.makeText(searchInput, R.string.logo_saved, Toast.LENGTH_SHORT).show()
                    settingsRoot.dismiss()
                    onResume.invoke()
                }
            }
            2 -> {
                val checkBox = firstArg as CheckBox
                val prefs = secondArg as SharedPreferences
                val accepted = thirdArg as BooleanRef
                val dialog = fourthArg as Dialog
                val onAccepted = fifthArg as PlaylistAddDialogAction
                // The don't-show-again flag is saved only when the box is checked. An unchecked
                // box leaves any earlier saved value untouched.
                if (checkBox.isChecked) TextAndPrefUtils.putBoolean(prefs, "playlist_disclaimer_dont_show_again", true)
                // The shared flag is set before dismiss() and before onAccepted runs, so both
                // steps happen after it reads true.
                accepted.element = true
                dialog.dismiss()
                onAccepted.invoke()
            }
            3 -> {
                val editText = firstArg as EditText
                val activity = secondArg as ChannelOrganiserActivity
                val overrides = thirdArg as PlaylistOverrides
                val row = fourthArg as OrganiserRow
                val dialog = fifthArg as OptionsDialog
                // A name must be 1 to 512 characters long. An empty name or, say, a 600-character
                // name shows the error and keeps the dialog open.
                val q = LayoutFactory.readText(editText)
                if (q.isEmpty() || q.length > 512) {
                    editText.error = "Enter a name up to 512 characters"
                } else {
                    // In channel mode the name is keyed by rowId converted with toInt(). Otherwise
                    // it goes into categoryNames under rowId as it is.
                    if (activity.channelMode) overrides.channelNames[row.rowId.toInt()] = q else overrides.categoryNames[row.rowId] = q
                    // The dismiss, the change notice and the row reload happen only after a valid
                    // name has been stored.
                    dialog.dismiss()
                    ChannelOrganiserActivity.notifyChange(activity, 3)
                    activity.reloadRows()
                }
            }
            4 -> {
                val channelsByGroup = firstArg as LinkedHashMap<String, List<Channel>>
                val item = secondArg as PickerItem
                val refreshPicker = thirdArg as ObjectRef<(() -> Unit)?>
                val unmappedIds = fourthArg as HashSet<Int>
                val excludedIds = fifthArg as LinkedHashSet<Int>
                // A group id missing from the map gives an empty list. Channels whose streamId is
                // in unmappedIds never take part in the toggle.
                val channels = channelsByGroup[item.groupId] ?: emptyList<Channel>()
                val targets = ArrayList<Channel>()
                for (ch in channels) { if (!unmappedIds.contains(ch.streamId)) targets.add(ch) }
                // Toggle the group: drop every target if all are already in the set, otherwise add them all
                if (targets.isNotEmpty()) { if (targets.count { excludedIds.contains(it.streamId) } == targets.size) { for (ch in targets) excludedIds.remove(ch.streamId) } else { for (ch in targets) excludedIds.add(ch.streamId) } } else { for (ch in targets) excludedIds.add(ch.streamId) }
                val refresh = refreshPicker.element
                // If the shared refreshPicker holder is still null, the click throws
                // UninitializedPropertyAccessException instead of skipping the refresh.
                if (refresh == null) throw UninitializedPropertyAccessException("lateinit property refreshPicker has not been initialized")
                refresh()
            }
            5 -> {
                val selectedGroupId = firstArg as ObjectRef<String?>
                val picker = secondArg as PickerItem
                val showAllChannels = thirdArg as BooleanRef
                val refreshPicker = fourthArg as ObjectRef<() -> Unit>
                val pickerList = fifthArg as RecyclerView
                // Picking a group replaces the selected group id and turns off show-all before the
                // picker is redrawn.
                selectedGroupId.element = picker.groupId
                showAllChannels.element = false
                val refresh = refreshPicker.element
                if (refresh == null) throw UninitializedPropertyAccessException("lateinit property refreshPicker has not been initialized")
                refresh()
                // After the refresh the list jumps back to its first row, so the new group starts
                // at the top.
                pickerList.scrollToPosition(0)
            }
            6 -> {
                val pinInput = firstArg as EditText
                val busy = secondArg as BooleanRef
                val activity = thirdArg as PinPromptActivity
                val parental = fourthArg as ParentalPinStore
                // The PIN text is read on every click, even when the busy flag makes the click do
                // nothing.
                val pin = LayoutFactory.readText(pinInput)
                // While busy is true, further clicks start no new check; PinVerifyAction sets busy
                // for the time of its check.
                if (!busy.element) {
                    val status = fifthArg as TextView
                    PinVerifyAction(busy, activity, parental, status).invoke(pin)
                }
            }
            7 -> {
                // Passes the five captured values through to cycleOption, with 1 as its last
                // argument. The first secondary constructor creates this case.
                val onChange = firstArg as () -> CharSequence
                val options = secondArg as List<String>
                val onSelect = thirdArg as (Any?) -> Unit
                val label = fourthArg as TextView
                val onDone = fifthArg as () -> Unit
                cycleOption(onChange, options, onSelect, label, onDone, 1)
            }
            8 -> {
                val activity = firstArg as RecordingsActivity
                val entries = secondArg as List<*>
                val recordingsByProfile = fourthArg as LinkedHashMap<*, *>
                // Without a valid entitlement, the click only shows the upsell for "Multiple
                // Profiles" and never opens the profile switcher.
                if (!EntitlementManager(activity).isEntitlementValid()) {
                    DialogHelper.showPremiumUpsell(activity, "Multiple Profiles")
                } else {
                    val container = fifthArg as LinearLayout
                    val status = thirdArg as TextView
                    // Both callbacks share the same entries, status label and per-profile map.
                    // RailLabelUpdater gets them through unchecked casts to Int-keyed types.
                    AppHelpers.showProfileSwitcher(
                        activity,
                        "recordings",
                        ChannelActionLambda(entries, activity, status, recordingsByProfile, container, 5),
                        RailLabelUpdater(entries as List<Int>, activity, status, recordingsByProfile as LinkedHashMap<Int, app.recordings.listeners.RailOriginalState>),
                    )
                }
            }
            10 -> {
                val highlightsPlayer = firstArg as LinearLayout
                val highlightsStatus = secondArg as TextView
                val activity = thirdArg as SportsHubActivity
                val row = fourthArg as LinearLayout
                val event = fifthArg as SportsEvent
                // Clears and hides any earlier highlights player, then shows the searching status
                // before the load starts.
                highlightsPlayer.removeAllViews()
                highlightsPlayer.visibility = View.GONE
                highlightsStatus.text = "Searching guide for highlights..."
                highlightsStatus.visibility = View.VISIBLE
                // The loader runs in the activity's lifecycleScope, so it is cancelled when that
                // lifecycle is destroyed.
                activity.lifecycleScope.launch(block = GuideHighlightsLoader(null, row, highlightsPlayer, highlightsStatus, event, activity))
            }
            11 -> {
                val activity = firstArg as SportsHubActivity
                val teamId = secondArg as String
                val teamName = thirdArg as String
                val badge = fourthArg as String?
                val sport = fifthArg as String
                // Builds the team from the id, name, badge and sport alone. No league, country or
                // source is set, unlike action 12.
                activity.openTeam(SportsTeam(teamId, teamName, badge = badge, sport = sport))
            }
            12 -> {
                val teamId = firstArg as String
                val activity = secondArg as SportsHubActivity
                val event = thirdArg as SportsEvent
                val teamName = fourthArg as String
                // A blank team id means the click opens nothing. Otherwise league, country and
                // source are copied from the event.
                if (!teamId.isBlank()) {
                    val badge = fifthArg as String?
                    activity.openTeam(
                        SportsTeam(
                            teamId,
                            teamName,
                            badge = badge,
                            sport = event.sport,
                            leagueId = event.leagueId,
                            country = event.country,
                            source = event.source,
                        )
                    )
                }
            }
            13 -> {
                val selectMatches = firstArg as Function0<*>
                val selectedMatchesTab = secondArg as ObjectRef<Any?>
                val selectedMatchesRange = thirdArg as ObjectRef<Any?>
                val refreshMatches = fourthArg as () -> Unit
                val activity = fifthArg as SportsHubActivity
                // selectMatches runs before the selection holders are applied, so
                // applyMatchesSelection sees whatever that call changed.
                selectMatches()
                SportsHubActivity.applyMatchesSelection(selectedMatchesTab, selectedMatchesRange, refreshMatches, activity)
            }
            else -> {
                // Action 9 and any code not listed above fall through to this league-follow
                // toggle. Here the arguments must be activity, league, card, button and events
                // section.
                val activity = firstArg as SportsHubActivity
                val companion = secondArg as SportsLeague
                val card = thirdArg as TextView
                val btn = fourthArg as TextView
                val eventsSection = fifthArg as LinearLayout
                // The follow state is toggled first, then the card and button are redrawn, and
                // then the whole content reloads.
                activity.followStore().toggleFollowLeague(companion.id)
                SportsHubActivity.renderFollowState(activity, companion, card, btn, eventsSection)
                activity.reloadContent()
            }
        }
    }
    /**
     * Fixes the action code to 7, the option-cycling branch.
     */
    constructor(onChange: () -> Unit, options: List<String>, onSelect: (String) -> Unit, label: TextView, onDone: () -> Unit) : this(onChange, options, onSelect, label, onDone, 7) {
    }
    /**
     * Fixes the action code to 13, the matches-selection branch.
     */
    constructor(selectMatches: () -> Unit, selectedMatchesTab: ObjectRef<*>, selectedMatchesRange: ObjectRef<*>, refreshMatches: () -> Unit, activity: SportsHubActivity) : this(selectMatches, selectedMatchesTab, selectedMatchesRange, refreshMatches, activity, 13) {
    }
    /**
     * Fixes the action code to 1, the external-logo branch.
     */
    constructor(activity: HostActivity, channel: Channel, candidate: ExternalLogoCandidate, dialog: Dialog, onApplied: () -> Unit) : this(activity, channel, candidate, dialog, onApplied, 1) {
    }
}
