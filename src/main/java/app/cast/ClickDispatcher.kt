/*
 * Routes many different clicks through one listener, where the integer kind picks a branch in
 * onClick. Each constructor stores a kind plus three untyped slots (target, callback, extra), and
 * the chosen branch casts those slots back to the types it expects. The constructors with fixed
 * kinds set the slot layout for kinds 2, 3, 4, 8, 17, 21 and 23. The two generic constructors take
 * the kind from the caller, so the caller must place each object in the slot that branch reads.
 * Branches typically close a dialog or popup, update state on the host activity or a store, and
 * then invoke the stored callback; a kind with no branch makes the click do nothing.
 */
package app.cast

import app.remote.ActionDispatcher
import app.ui.OptionsDialog
import app.remote.PlaybackOptionHandler
import app.remote.DiscoveryManager
import app.remote.RemoteStatus
import app.addon.ui.AddonItemViewHolder
import app.addon.ui.AddonRow
import app.addon.ui.SettingsViewHolder
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ui.DialogHelper
import app.epg2.CenterKeyDialog
import kotlinx.coroutines.launch
import app.home.channels.CategoryWithCount
import app.home.channels.ChannelTab
import app.home.channels.LiveTvController
import app.epg2.ActionItem
import app.organiser.PickerItem
import app.player.TuneSource
import app.player.TrackPathEntry
import app.recordings.listeners.runCatchUpRecording
import app.sports.hub.KeyFilterDialog
import app.sports.hub.SportsActionHandler
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.data.SourceCandidate
import tv.mitalin.iptv.data.ScheduledRecording
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsWatchKind
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import java.util.Date
import java.util.regex.Pattern

class ClickDispatcher : View.OnClickListener {
    /**
     * Selects the branch in onClick and must match the slot layout of the constructor used,
     * otherwise the casts in onClick throw ClassCastException when clicked.
     */
    @JvmField val kind: Int
    @JvmField val target: Any?
    @JvmField val callback: Any?
    @JvmField val extra: Any?

    constructor(onValue: Function1<*, *>, value: String, activity: AddonSettingsActivity) {
        // The string kept in target is handed to onValue on click, and the activity is then used
        // to rebuild its current section.
        kind = 8
        callback = onValue
        target = value
        extra = activity
    }

    /**
     * On click the dialog is dismissed first and the string is then passed to onSelected.
     */
    constructor(dialog: Dialog, onSelected: Function1<*, *>, value: String) {
        kind = 3
        extra = dialog
        callback = onSelected
        target = value
    }

    /**
     * Generic form with the dialog fixed in extra; it fits only kinds whose branch reads extra as
     * a Dialog, such as 14, 16, 18 and 20.
     */
    constructor(dialog: Dialog, target: Any?, callback: Any?, kind: Int) {
        this.kind = kind
        this.extra = dialog
        this.target = target
        this.callback = callback
    }

    /**
     * The EditText is read only at click time, and the dialog closes only when its text is a
     * four-digit string.
     */
    constructor(input: EditText, dialog: Dialog, onEntered: Function1<*, *>) {
        kind = 2
        target = input
        extra = dialog
        callback = onEntered
    }

    /**
     * Fully untyped form whose argument order (target, callback, extra) differs from the
     * Dialog-first constructor, so arguments must follow what the chosen branch casts.
     */
    constructor(target: Any?, callback: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.target = target
        this.callback = callback
        this.extra = extra
    }

    /**
     * The ref holds the checked value outside the view, so a click flips the ref first and then
     * mirrors it onto the checkbox.
     */
    constructor(state: kotlin.jvm.internal.Ref.BooleanRef, checkbox: CheckBox, onChange: Function1<*, *>) {
        kind = 21
        target = state
        extra = checkbox
        callback = onChange
    }

    /**
     * The popup ref is read only on click, which lets the popup be assigned after this listener is
     * created; an unassigned ref throws when clicked.
     */
    constructor(popupRef: kotlin.jvm.internal.Ref.ObjectRef<*>, onSelected: Function1<*, *>, value: String) {
        kind = 4
        target = popupRef
        callback = onSelected
        extra = value
    }

    /**
     * The rebuild function is likewise read from its ref only on click, so it can be assigned
     * after this listener exists.
     */
    constructor(store: AddonPlaybackStore, onChanged: Function0<*>, rebuildRowsRef: kotlin.jvm.internal.Ref.ObjectRef<*>) {
        kind = 17
        target = store
        callback = onChanged
        extra = rebuildRowsRef
    }

    /**
     * The activity is kept so the scroll position of the current page can be saved before the
     * switch flips.
     */
    constructor(activity: SettingsHubActivity, toggle: Switch, onChange: Function1<*, *>) {
        kind = 23
        target = activity
        extra = toggle
        callback = onChange
    }

    /**
     * Slots are cast on every click, so a wrong pairing of kind and stored objects fails here
     * rather than at construction.
     */
    override fun onClick(view: View) {
        @Suppress("UNCHECKED_CAST")
        when (kind) {
            1 -> {
                // The ref holds the latest RemoteStatus; while it is null the click does nothing.
                val wasRunning = this.target as kotlin.jvm.internal.Ref.ObjectRef<*>
                val parent = this.callback as androidx.appcompat.app.AppCompatActivity
                val status = this.extra as DiscoveryManager

                val s = wasRunning.element as RemoteStatus?
                if (s != null) {
                    val list = s.availableProfiles
                    val activeProfileName = s.activeProfile

                    // With zero or one profile there is nothing to switch to, so only a toast is
                    // shown.
                    if (list.size <= 1) {
                        Toast.makeText(parent, "Only profile '$activeProfileName' exists on TV.", Toast.LENGTH_SHORT).show()
                    } else {
                        // If the active profile is not in the list, indexOf gives -1 and the
                        // dialog starts on the first entry instead.
                        val currentIndex = list.indexOf(activeProfileName).takeIf { it >= 0 } ?: 0
                        DialogHelper.showChoiceDialog(
                            parent,
                            "Switch TV Profile",
                            list,
                            currentIndex,
                            null,
                            PlaybackOptionHandler(list, parent, status, 0)
                        )
                    }
                }
            }
            2 -> {
                val input = this.target as EditText
                val dialog = this.extra as Dialog
                val selectionCallback = this.callback as (String) -> Unit

                // Surrounding spaces are trimmed first, so " 1999 " is accepted as "1999".
                val yearStr = input.text?.toString()?.trim() ?: ""
                // matches() needs the whole string to be four digits: "2021" passes, while "21" or
                // "2021a" fail and leave the dialog open with no message.
                if (Pattern.compile("[0-9]{4}").matcher(yearStr).matches()) {
                    dialog.dismiss()
                    selectionCallback.invoke(yearStr)
                }
            }
            3 -> {
                val dialogToDismiss = this.extra as Dialog
                val onGenreSelected = this.callback as (String?) -> Unit
                val value = this.target as String

                dialogToDismiss.dismiss()
                onGenreSelected.invoke(value)
            }
            4 -> {
                val popupWindowRef = this.target as kotlin.jvm.internal.Ref.ObjectRef<*>
                val callback = this.callback as (String) -> Unit
                val value = this.extra as String

                // Clicking before the popup has been stored in the ref throws
                // UninitializedPropertyAccessException.
                val popup = popupWindowRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property popup has not been initialized")
                (popup as PopupWindow).dismiss()
                callback.invoke(value)
            }
            6 -> {
                val holder = this.target as AddonItemViewHolder
                val clickCallback = this.callback as (Any?) -> Any?
                val buildIntent = this.extra as (Int) -> Any?

                val index = holder.bindingAdapterPosition
                // bindingAdapterPosition is NO_POSITION while the holder is detached or pending an
                // update, so such clicks are ignored.
                if (index != RecyclerView.NO_POSITION) {
                    // buildIntent turns the adapter index into a value that is passed straight to
                    // clickCallback.
                    clickCallback.invoke(buildIntent.invoke(index))
                }
            }
            7 -> {
                val onToggle = this.target as ActionDispatcher
                val addon = this.callback as AddonRow
                val holder = this.extra as SettingsViewHolder

                // The toggle itself is left unchanged here; the dispatcher receives the addon url
                // with the inverted checked value.
                val newState = !holder.toggle.isChecked
                onToggle.invoke(addon.url, newState)
            }
            8 -> {
                val callback = this.callback as (String) -> Unit
                val strValue = this.target as String
                val activity = this.extra as AddonSettingsActivity

                // The callback runs first, and the current section is rebuilt afterwards so it
                // shows the new value.
                callback.invoke(strValue)
                activity.rebuildSection(activity.currentSection, null, false)
            }
            9 -> {
                val isExpanded = this.target as kotlin.jvm.internal.Ref.BooleanRef
                val desc = this.callback as TextView
                val tv = this.extra as kotlin.jvm.internal.Ref.ObjectRef<*>

                // The shared flag keeps the description height and the button label in step across
                // clicks: expanded allows up to 50 lines, collapsed 3.
                isExpanded.element = !isExpanded.element
                desc.maxLines = if (isExpanded.element) 50 else 3
                (tv.element as TextView).text = if (isExpanded.element) "Show Less ▴" else "Show More ▾"
            }
            10 -> {
                val inputOffset = this.target as EditText
                val dialog = this.callback as CenterKeyDialog
                val onConfirm = this.extra as (Int) -> Any?

                val value = IptvSettings.parseUtcOffsetMinutes(inputOffset.text.toString())
                if (value == null) {
                    inputOffset.error = "Enter h:mm between -24:00 and 24:00."
                } else {
                    dialog.dismiss()
                    onConfirm.invoke(value)
                }
            }
            11 -> {
                val hasTriggered = this.target as kotlin.jvm.internal.Ref.BooleanRef
                val dialog = this.callback as CenterKeyDialog
                val activeItem = this.extra as ActionItem

                // The flag makes a second click before the dialog goes away do nothing, so the
                // action runs at most once.
                if (!hasTriggered.element) {
                    hasTriggered.element = true
                    dialog.dismiss()
                    activeItem.action.invoke()
                }
            }
            12 -> {
                val liveTv = this.target as LiveTvController
                val categoryData = this.callback as CategoryWithCount
                val adapter = this.extra as RecyclerView.Adapter<*>

                // Selecting a category resets the search and empties the channel list so channels
                // from the previous category vanish at once.
                liveTv.selectedCategoryId = categoryData.id
                liveTv.selectedCategoryName = categoryData.name
                // The active playlist is re-read from preferences; a missing key or a stored id of
                // 0 or below both give null.
                val localPrefs = liveTv.activity.getSharedPreferences("active_playlist_store", Context.MODE_PRIVATE)
                liveTv.activePlaylistId = if (localPrefs.contains("active_playlist_id")) localPrefs.getLong("active_playlist_id", -1L).takeIf { it > 0 } else null
                liveTv.searchQuery = ""
                liveTv.channels = emptyList()
                liveTv.channelAdapter.channels = emptyList()
                liveTv.channelAdapter.notifyDataSetChanged()
                liveTv.tvEmptyChannels.visibility = View.GONE

                // Update selection state
                adapter.notifyDataSetChanged()
                // The tab switch happens before onCategorySelected, so the callback runs with the
                // channels tab already active.
                liveTv.setTab(ChannelTab.CHANNELS)
                liveTv.onCategorySelected.invoke(categoryData)
            }
            13 -> {
                val item = this.target as PickerItem
                val pref = this.callback as LinkedHashSet<Int>
                val listener = this.extra as kotlin.jvm.internal.Ref.ObjectRef<*>

                // Items already in the group cannot be toggled, and the click is ignored.
                if (!item.alreadyInGroup) {
                    val id = item.streamId
                    // add returns false for an id already present, which makes this a toggle: a
                    // first click adds id 42, a second removes it, and the set keeps ids in pick
                    // order.
                    if (!pref.add(id)) {
                        pref.remove(id)
                    }
                    // The refresh function is assigned after the listener is built and is invoked
                    // once the selection has changed.
                    val refreshPicker = listener.element
                        ?: throw UninitializedPropertyAccessException("lateinit property refreshPicker has not been initialized")
                    (refreshPicker as () -> Unit).invoke()
                }
            }
            14 -> {
                val dialog = this.extra as Dialog
                val mainPlayer = this.target as AddonPlayerActivity
                val trackOverride = this.callback as TrackPathEntry

                // Only a dialog that is still showing acts, so a click that arrives after
                // dismissal does not reselect a track.
                if (dialog.isShowing) {
                    dialog.dismiss()
                    // Track and group indexes come from the chosen entry, and the subtitle state
                    // is updated on the same activity afterwards.
                    mainPlayer.selectSubtitleTrack(trackOverride.trackIndex, trackOverride.groupIndex)
                    AddonPlayerActivity.updateSubtitleState(mainPlayer)
                }
            }
            15 -> {
                val trackState = this.target as kotlin.jvm.internal.Ref.BooleanRef
                val iconView = this.callback as TextView
                val stateProvider = this.extra as Function1<Boolean, Unit>

                // The icon shows the flipped value as a ticked or empty box before the value is
                // passed to the callback.
                trackState.element = !trackState.element
                iconView.text = if (trackState.element) "☑" else "☐"
                stateProvider.invoke(trackState.element)
            }
            16 -> {
                val group = this.target as SourceCandidate
                val activity = this.callback as PlayerActivity
                val dialog = this.extra as Dialog

                // The dialog closes in every case, but the channel switches only when the picked
                // source is not marked current.
                dialog.dismiss()
                if (!group.isCurrent) {
                    activity.switchToChannel(group.channel, TuneSource.IN_ACTIVE_GROUP, null)
                }
            }
            17 -> {
                val store = this.target as AddonPlaybackStore
                val refresh = this.extra as kotlin.jvm.internal.Ref.ObjectRef<*>
                val onChanged = this.callback as () -> Unit

                // The subtitle style fields are reset to fixed values, then onChanged runs and the
                // rows are rebuilt with argument 0.
                store.subtitleSize = 120
                store.subtitleVerticalOffset = 5
                store.subtitleBold = false
                store.subtitleTextColor = -0x1
                store.subtitleBackgroundColor = 0x00000000
                store.subtitleOutlineEnabled = true
                store.subtitleOutlineColor = -0x1000000
                store.useEmbeddedSubtitleStyles = true
                onChanged.invoke()
                // The rebuild function must have been assigned to its ref before the user clicks,
                // otherwise this throws.
                val rebuildRows = refresh.element
                    ?: throw UninitializedPropertyAccessException("lateinit property rebuildRows has not been initialized")
                (rebuildRows as (Int) -> Unit).invoke(0)
            }
            18 -> {
                val sectionKey = this.target as String
                val hostActivity = this.callback as androidx.appcompat.app.AppCompatActivity
                val dialog = this.extra as Dialog

                dialog.dismiss()
                // "vod" and "series" share one screen; any other key, including unknown ones,
                // returns home, reusing an existing instance via CLEAR_TOP and SINGLE_TOP and
                // marking that it came from another section.
                val intent = when (sectionKey) {
                    "vod", "series" -> Intent(hostActivity, VodBrowseActivity::class.java)
                    "servers" -> Intent(hostActivity, ServersBrowseActivity::class.java)
                    "addons" -> Intent(hostActivity, AddonsBrowseActivity::class.java)
                    else -> Intent(hostActivity, TvHomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("extra_from_other_section", true)
                }
                hostActivity.startActivity(intent)
                // The home activity is kept because it can be the target just brought forward; any
                // other host finishes after starting the new screen.
                if (hostActivity !is TvHomeActivity) {
                    hostActivity.finish()
                }
            }
            19 -> {
                val button = this.target as TextView
                val host = this.callback as RecordingsActivity
                val timer = this.extra as ScheduledRecording

                // The button is disabled before launching so repeated clicks cannot start the
                // recording twice; the coroutine runs in the activity lifecycle scope and is
                // cancelled when the activity is destroyed.
                if (button.isEnabled) {
                    button.isEnabled = false
                    host.lifecycleScope.launch { runCatchUpRecording(host, timer, button) }
                }
            }
            20 -> {
                val input = this.target as EditText
                val activity = this.callback as ServerManagerActivity
                val dialog = this.extra as Dialog

                // A blank URL only shows a toast and keeps the dialog open; otherwise the trimmed
                // URL is passed on.
                val url = input.text?.toString()?.trim() ?: ""
                if (url.isBlank()) {
                    Toast.makeText(activity, "Please enter Server URL", Toast.LENGTH_SHORT).show()
                } else {
                    dialog.dismiss()
                    activity.showJellyfinQuickConnectCode(url, null)
                }
            }
            21 -> {
                val state = this.target as kotlin.jvm.internal.Ref.BooleanRef
                state.element = !state.element

                val checkbox = this.extra as CheckBox
                checkbox.isChecked = state.element

                val callback = this.callback as (Boolean) -> Unit
                callback.invoke(state.element)
            }
            23 -> {
                val activity = this.target as SettingsHubActivity
                val switchState = this.extra as Switch
                val stateProvider = this.callback as (Boolean) -> Unit

                // The scroll offset is stored under the current page; with no scroll view nothing
                // is saved.
                activity.scrollView?.let {
                    activity.cachedStatuses[activity.currentPage] = it.scrollY
                }

                // Unlike kind 7, this branch sets the switch itself before reporting the new
                // value.
                val isChecked = !switchState.isChecked
                switchState.isChecked = isChecked
                stateProvider(isChecked)
            }
            24 -> {
                val watchOption = this.target as SportsWatchOption
                val activity = this.callback as SportsHubActivity
                val fallbackOptions = this.extra as List<SportsWatchOption>

                // Options that have not started yet only show a message with the programme title,
                // channel name and kickoff time; every other kind opens the option together with
                // the fallback list.
                if (watchOption.kind in setOf(
                        SportsWatchKind.UPCOMING,
                        SportsWatchKind.REPLAY_UPCOMING
                    )
                ) {
                    val shortLabel = watchOption.programme.title
                    val channelName = watchOption.channel.name
                    // startUnix is in seconds while Date expects milliseconds, so 90 becomes
                    // 90000.
                    val startTime = activity.kickoffFormat().format(
                        Date(watchOption.programme.startUnix * 1000L)
                    )
                    activity.showMessage("$shortLabel\n$channelName\n$startTime")
                } else {
                    activity.openWatchOption(watchOption, fallbackOptions)
                }
            }
            28 -> {
                val selectedKey = this.callback as String?
                val activity = this.target as SportsHubActivity
                val selectionDialog = this.extra as kotlin.jvm.internal.Ref.ObjectRef<*>

                // Changing sport clears the teams flag and the league and team filters, since
                // those belong to the previous sport.
                activity.selectedSport = selectedKey
                activity.selectedSportHasTeams = false

                // Leaving My Teams switches to Games, and the mode follows the games filter:
                // "Live" gives "Live scores", anything else gives "Fixtures".
                if (activity.currentTab == "My Teams") {
                    activity.currentTab = "Games"
                    activity.mode = if (activity.gamesFilter == "Live") "Live scores" else "Fixtures"
                }

                activity.sportsBackdrop.setImageUrl(activity.selectedSport)
                activity.selectedLeague = null
                activity.selectedTeamKey = null

                // The dialog ref is filled after this listener is built; the dialog is dismissed
                // before the tabs are refreshed, and loadContent(false) runs last, after
                // clearContent.
                val dialog = selectionDialog.element
                    ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
                (dialog as KeyFilterDialog).dismiss()
                activity.refreshTabs()
                activity.clearContent()
                activity.loadContent(false)
            }
        }
    }
}
