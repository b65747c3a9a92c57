/*
 * Builds the views for an "add to group" picker for one channel, always drawing the screen at the
 * end of the `state` deque. `invoke` sets the title and subtitle, then fills a fresh scrollable
 * column from `SettingsViewFactory`. Rows hand their clicks to `DeferredAction`,
 * `SelectPlaylistRowLambda`, `ActionLambda` or `GroupPlaylistAction`, which share the same deques
 * and refs. When `playlistsState` already holds a list, the body is built at once by the companion
 * helpers. Otherwise a loading header is shown and a coroutine on `scope` gets the same column,
 * which is why each helper clears its column before adding rows.
 */
package app.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.player.FlagSetterLambda
import app.ui.OptionsDialog
import app.ui.PxConverter
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

// Renders the screen on top of the stack of the channel's "add to group" flow.
internal class ChannelGroupPanel(
    private val state: ArrayDeque<GroupPickerScreen>,
    private val container: TextView?,
    private val titleView: TextView,
    private val context: Context,
    private val subtitleView: TextView,
    private val subtitle: String,
    private val playlistsState: Ref.ObjectRef<List<PlaylistEntity>?>,
    private val scope: CoroutineScope,
    private val isTv: Boolean,
    private val dp: PxConverter,
    private val root: FrameLayout,
    private val groupsState: ArrayDeque<Int>,
    private val refresh: Ref.IntRef,
    private val selection: Ref.ObjectRef<*>,
    private val accentColor: Int,
    private val hintColor: Int,
    private val repository: GroupSettingsStore,
    private val channel: Channel,
    private val selectedPlaylists: Ref.BooleanRef,
    private val callbacks: BackAwareDialog,
    private val onAction: Function2<*, *, *>,
    private val backgroundColor: Int
) : () -> Unit {

    /**
     * Redraws the whole panel for the current top screen, and each call creates a new column
     * through `createScrollableColumn`. Because the class is a `() -> Unit`, an instance can be
     * passed anywhere a plain callback is expected and run again after the deque changes.
     */
    override fun invoke() {
        // An empty deque falls back to `Menu`, so a first call before any screen is pushed shows
        // the two entry rows.
        val screen = state.lastOrNull() ?: GroupPickerScreen.Menu
        // The container is visible only while the deque holds at least one screen, so it is hidden
        // on the `Menu` shown by the empty-deque fallback. A null container is skipped.
        container?.visibility = if (!state.isEmpty()) View.VISIBLE else View.GONE
        if (screen == GroupPickerScreen.Menu) {
            titleView.text = AppUiTranslator.translateText(context, "Add to group")
            subtitleView.text = subtitle
            val scrollableColumn = SettingsViewFactory.createScrollableColumn(context, root, isTv, dp)
            // Both rows get the same shared deques and refs, and only the trailing code tells them
            // apart: 1 and 2 here, with 3, 4 and 5 used by rows further down.
            SettingsViewFactory.addDetailRow(context, isTv, dp, accentColor, hintColor, scrollableColumn, "Existing group", "Custom groups or any playlist group", DeferredAction(groupsState, state, refresh, selection, 1))
            SettingsViewFactory.addDetailRow(context, isTv, dp, accentColor, hintColor, scrollableColumn, "Create new custom group", "Make a new group and add this channel", DeferredAction(groupsState, state, refresh, selection, 2))
            SettingsViewFactory.postPendingScroll(refresh, isTv, root)
        } else if (screen == GroupPickerScreen.ExistingGroup) {
            titleView.text = AppUiTranslator.translateText(context, "Existing group")
            subtitleView.text = subtitle
            val scrollableColumn2 = SettingsViewFactory.createScrollableColumn(context, root, isTv, dp)
            val list = playlistsState.element
            // A cached list is rendered straight away. Null means the playlists are not loaded
            // yet, so a placeholder header is added and `channelLoadCoroutine` receives this same
            // column.
            if (list != null) {
                populateGroupsAndPlaylists(scrollableColumn2, repository, groupsState, state, refresh, selection, context, isTv, dp, accentColor, hintColor, channel, root, list)
            } else {
                SettingsViewFactory.addSectionHeader(context, hintColor, dp, scrollableColumn2, "Loading playlists\u2026")
                scope.launch { channelLoadCoroutine(state, playlistsState, context, scrollableColumn2, repository, groupsState, refresh, selection, isTv, dp, accentColor, hintColor, channel, root) }
            }
        } else if (screen == GroupPickerScreen.CustomGroups) {
            titleView.text = AppUiTranslator.translateText(context, "Custom groups")
            subtitleView.text = subtitle
            val scrollableColumn3 = SettingsViewFactory.createScrollableColumn(context, root, isTv, dp)
            val list2 = playlistsState.element
            // This uses the same cache-or-load split as the existing-group branch, but here the
            // coroutine body is a `ChannelLoadJob` object passed as the launch block.
            if (list2 != null) {
                populateCustomGroups(scrollableColumn3, context, repository, channel, hintColor, dp, groupsState, state, refresh, selection, isTv, accentColor, selectedPlaylists, callbacks, onAction, root, list2)
            } else {
                SettingsViewFactory.addSectionHeader(context, hintColor, dp, scrollableColumn3, "Loading custom groups\u2026")
                scope.launch(block = ChannelLoadJob(state, playlistsState, context, scrollableColumn3, repository, channel, hintColor, dp, groupsState, refresh, selection, isTv, accentColor, selectedPlaylists, callbacks, onAction, root))
            }
        } else if (screen is PlaylistGroup) {
            val playlist = screen.playlist
            titleView.text = playlist.label
            subtitleView.text = AppUiTranslator.translateText(context, "Choose a group")
            val scrollableColumn4 = SettingsViewFactory.createScrollableColumn(context, root, isTv, dp)
            SettingsViewFactory.addSectionHeader(context, hintColor, dp, scrollableColumn4, "Loading groups\u2026")
            scope.launch { loadChannelGroups(state, screen, scrollableColumn4, context, root, isTv, refresh, playlist, repository, channel, hintColor, dp, selectedPlaylists, callbacks, onAction) }
        } else if (screen == GroupPickerScreen.NewGroup) {
            titleView.text = AppUiTranslator.translateText(context, "New custom group")
            subtitleView.text = subtitle
            val scrollableColumn5 = SettingsViewFactory.createScrollableColumn(context, root, isTv, dp)
            val editText = EditText(context)
            editText.hint = AppUiTranslator.translateText(context, "Group name (e.g. SKY UHD, PPV)")
            editText.setSingleLine(true)
            editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            editText.imeOptions = EditorInfo.IME_ACTION_DONE
            // -1 is 0xFFFFFFFF, which is opaque white text.
            editText.setTextColor(-1)
            editText.setHintTextColor(hintColor)
            editText.textSize = 15.0f
            editText.setPadding(dp(14).toInt(), dp(12).toInt(), dp(14).toInt(), dp(12).toInt())
            // `StateListDrawable` uses the first entry whose state set matches. The focused look
            // must therefore be added before the empty `IntArray(0)` entry, which matches every
            // state; reversing the order would hide the focus border.
            val stateListDrawable = StateListDrawable()
            val iArr = intArrayOf(android.R.attr.state_focused)
            val gradientDrawable = GradientDrawable()
            gradientDrawable.setColor(backgroundColor)
            // The dp value is cut to whole pixels before it becomes a float radius, so 26.25 px
            // becomes 26.0.
            gradientDrawable.cornerRadius = dp(10).toInt().toFloat()
            gradientDrawable.setStroke(dp(2).toInt(), accentColor)
            stateListDrawable.addState(iArr, gradientDrawable)
            val defaultDrawable = GradientDrawable()
            defaultDrawable.setColor(Color.argb(180, 24, 29, 37))
            defaultDrawable.cornerRadius = dp(10).toInt().toFloat()
            defaultDrawable.setStroke(dp(1).toInt(), Color.argb(75, 255, 255, 255))
            stateListDrawable.addState(IntArray(0), defaultDrawable)
            editText.background = stateListDrawable
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            // On TV the field also gets the shared focus styling from `OptionsDialog.helper`.
            if (isTv) {
                OptionsDialog.helper.applyFocusStyle(editText)
            }
            // The field spans the column minus the side margins.
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50).toInt())
            layoutParams.leftMargin = dp(24).toInt()
            layoutParams.rightMargin = dp(24).toInt()
            layoutParams.topMargin = dp(10).toInt()
            layoutParams.bottomMargin = dp(4).toInt()
            scrollableColumn5.addView(editText, layoutParams)
            // This ref holds the "All playlists" switch value and starts on. `FlagSetterLambda`
            // with code 1 is given the ref as the switch callback, and `GroupPlaylistAction`
            // receives the same ref.
            val booleanRef = Ref.BooleanRef()
            booleanRef.element = true
            // This set collects the playlist ids the new group will be shown in, keeping insertion
            // order and ignoring duplicates. It starts with the channel's own playlist only when
            // that id is positive; an id of 0 or below leaves it empty.
            val linkedHashSet = LinkedHashSet<Long>()
            if (channel.playlistId > 0L) {
                linkedHashSet.add(channel.playlistId)
            }
            SettingsViewFactory.addUppercaseSectionHeader(context, accentColor, dp, scrollableColumn5, "Show group in")
            val addSwitchRow = SettingsViewFactory.addSwitchRow(context, accentColor, isTv, dp, hintColor, scrollableColumn5, "All playlists", "Pin below Favourites & All channels", booleanRef.element, FlagSetterLambda(booleanRef, 1))
            // For Done the listener returns the result of `requestFocus`. For any other action it
            // returns false, so the default editor handling still runs.
            editText.setOnEditorActionListener { _, actionId, _ ->
                // Done moves on to the "All playlists" switch.
                if (actionId == EditorInfo.IME_ACTION_DONE) addSwitchRow.requestFocus() else false
            }
            // This empty holder for the per-playlist switches is placed between "Show group in"
            // and "Action", so switches added later by the coroutine still appear in that spot.
            val linearLayout = LinearLayout(context)
            linearLayout.orientation = LinearLayout.VERTICAL
            scrollableColumn5.addView(linearLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            SettingsViewFactory.addUppercaseSectionHeader(context, accentColor, dp, scrollableColumn5, "Action")
            // The action gets the `EditText` itself, the flag ref and the live id set, not
            // snapshots of them.
            SettingsViewFactory.addDetailRow(context, isTv, dp, accentColor, hintColor, scrollableColumn5, "Create & add channel", "Creates group and adds $subtitle", GroupPlaylistAction(editText, context, booleanRef, linkedHashSet, channel, playlistsState, repository, selectedPlaylists, callbacks, onAction))
            SettingsViewFactory.addDetailRow(context, isTv, dp, accentColor, hintColor, scrollableColumn5, "Cancel", null, DeferredAction(groupsState, state, refresh, selection, 3))
            val list3 = playlistsState.element
            // With a cached list the switches are built now; otherwise `fetchPlaylistsContaining`
            // gets the holder layout and the same id set.
            if (list3 != null) {
                populatePlaylists(linearLayout, channel, linkedHashSet, context, accentColor, isTv, dp, hintColor, list3)
            } else {
                scope.launch { fetchPlaylistsContaining(state, playlistsState, context, linearLayout, channel, linkedHashSet, accentColor, isTv, dp, hintColor) }
            }
            SettingsViewFactory.postPendingScroll(refresh, isTv, root)
        }
    }

    companion object {
        @JvmStatic
        fun populateCustomGroups(
            column: LinearLayout,
            context: Context,
            repository: GroupSettingsStore,
            channel: Channel,
            hintColor: Int,
            dp: PxConverter,
            groupsState: ArrayDeque<Int>,
            state: ArrayDeque<GroupPickerScreen>,
            refresh: Ref.IntRef,
            selection: Ref.ObjectRef<*>,
            isTv: Boolean,
            accentColor: Int,
            selectedPlaylists: Ref.BooleanRef,
            callbacks: BackAwareDialog,
            onAction: Function2<*, *, *>,
            root: FrameLayout,
            playlists: List<PlaylistEntity>
        ) {
            // Custom groups are collected from the store across the given playlists before
            // anything is drawn.
            val customGroups = SettingsViewFactory.collectCustomGroups(repository, playlists)
            // Clearing first removes the "Loading…" header when this runs after a coroutine load,
            // and stops a repeated call from adding duplicate rows.
            column.removeAllViews()
            if (customGroups.isEmpty()) {
                SettingsViewFactory.addSectionHeader(context, hintColor, dp, column, "No custom groups yet.")
                SettingsViewFactory.addDetailRow(context, isTv, dp, accentColor, hintColor, column, "+ Create new custom group", "Create a group and add this channel", DeferredAction(groupsState, state, refresh, selection, 4))
            } else {
                // The label is translated once before the loop and then prefixed to the placement
                // text with a middle dot.
                val alreadyInGroup = AppUiTranslator.translateText(context, "Already in group")
                for (group in customGroups) {
                    val channelKeys = GroupSettingsStore.getAllChannelRefs(group.ownerPlaylistId, group.settings)
                    // Membership is tested by the pair (`playlistId`, `streamId`). For example, a
                    // channel in playlist 3 with stream 42 matches only `Pair(3, 42)` among the
                    // group's channel refs.
                    val contains = channelKeys.contains(Pair(channel.playlistId, channel.streamId))
                    var description = SettingsHubActivity.describeGroupPlacement(group, playlists)
                    if (contains) {
                        description = "$alreadyInGroup \u00b7 $description"
                    }
                    // Each row gets its own `ActionLambda` bound to that group and this channel.
                    val action = ActionLambda(repository, group, channel, selectedPlaylists, context, callbacks, onAction)
                    SettingsViewFactory.addDetailRow(context, isTv, dp, accentColor, hintColor, column, group.name, description, action)
                }
            }
            SettingsViewFactory.postPendingScroll(refresh, isTv, root)
        }

        @JvmStatic
        fun populatePlaylists(
            column: LinearLayout,
            channel: Channel,
            playlistIds: LinkedHashSet<Long>,
            context: Context,
            accentColor: Int,
            isTv: Boolean,
            dp: PxConverter,
            hintColor: Int,
            playlists: List<PlaylistEntity>
        ) {
            // The switches are rebuilt from scratch. Each one starts checked when its id is in
            // `playlistIds`, and toggling it adds or removes that id in the same set object the
            // caller passed in.
            column.removeAllViews()
            for (entity in playlists) {
                val isCurrent = entity.id == channel.playlistId
                // Only the channel's own playlist gets the "Current playlist" subtitle; every
                // other row passes null.
                SettingsViewFactory.addSwitchRow(context, accentColor, isTv, dp, hintColor, column, entity.label, if (isCurrent) "Current playlist" else null, playlistIds.contains(entity.id), { on: Boolean -> if (on) playlistIds.add(entity.id) else playlistIds.remove(entity.id) })
            }
        }

        @JvmStatic
        fun populateGroupsAndPlaylists(
            column: LinearLayout,
            repository: GroupSettingsStore,
            groupsState: ArrayDeque<Int>,
            state: ArrayDeque<GroupPickerScreen>,
            refresh: Ref.IntRef,
            selection: Ref.ObjectRef<*>,
            context: Context,
            isTv: Boolean,
            dp: PxConverter,
            accentColor: Int,
            hintColor: Int,
            channel: Channel,
            root: FrameLayout,
            playlists: List<PlaylistEntity>
        ) {
            val customGroups = SettingsViewFactory.collectCustomGroups(repository, playlists)
            column.removeAllViews()
            val size = customGroups.size
            // The summary wording follows the count: 0 gives "No custom groups yet", 1 gives "1
            // custom group", and 7 gives "7 custom groups".
            val customGroupsSummary = when (size) {
                0 -> "No custom groups yet"
                1 -> "1 custom group"
                else -> "${customGroups.size} custom groups"
            }
            SettingsViewFactory.addDetailRow(context, isTv, dp, accentColor, hintColor, column, "Custom groups", customGroupsSummary, DeferredAction(groupsState, state, refresh, selection, 5))
            // The "Custom groups" row is always shown, but the header and playlist rows are added
            // only when at least one playlist exists.
            if (!playlists.isEmpty()) {
                SettingsViewFactory.addUppercaseSectionHeader(context, accentColor, dp, column, "Playlists")
                for (entity in playlists) {
                    // The child count is read before the row is added, and it is passed along with
                    // the entity to the row's `SelectPlaylistRowLambda`.
                    val childCount = column.childCount
                    val current = if (entity.id == channel.playlistId) "Current playlist" else null
                    SettingsViewFactory.addDetailRow(context, isTv, dp, accentColor, hintColor, column, entity.label, current, SelectPlaylistRowLambda(entity, childCount, groupsState, state, refresh, selection))
                }
            }
            SettingsViewFactory.postPendingScroll(refresh, isTv, root)
        }
    }
}
