/*
 * Bundles several actions from the group, settings and sports screens into one zero-argument
 * function object. Each secondary constructor writes its parameters into eight untyped slots in
 * its own order, and invoke casts them back according to kind, so a branch must read the slots
 * exactly as its constructor wrote them. One slot can therefore hold a store for kinds 0, 1 and 3,
 * an options list for kind 2, a badge URL for kind 4, an activity for kind 5 and a Uri for
 * playback. Every branch returns Unit except the fallback, which returns the playback source that
 * PlayerFactory builds.
 */
package app.settings

import android.content.Context
import android.net.Uri
import android.view.KeyEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.datasource.TransferListener
import app.remote.SettingsActionHandler
import app.home.channels.ActivityRef
import app.organiser.EpgAssignDialogs
import java.io.Serializable
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import app.tracking.ActionLambda2
import app.sports.hub.SportsHubRenderer
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.CustomGroupEntry
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.PlayerFactory

/**
 * Runs one of several captured actions; [kind] selects which one and how the
 * captured values are read.
 */
internal class ActionLambda private constructor(
    @JvmField val kind: Int,
    @JvmField val source: Any?,
    @JvmField val action: Any?,
    @JvmField val subject: Any?,
    @JvmField val item: Any?,
    @JvmField val extra: Any?,
    @JvmField val host: Any?,
    @JvmField val callback: Any?
) : Lambda<Any?>(0), Function0<Any?> {

    /**
     * Kind 2 choice setting: options go to source, the current-value getter to action, the
     * activity to subject, the title to item, the display labels to extra, the setting key to host
     * and onChange to callback.
     */
    constructor(
        options: List<*>?,
        current: Function0<*>?,
        activity: SettingsHubActivity?,
        title: String?,
        labels: ArrayList<*>?,
        key: String?,
        onChange: Function1<*, *>?
    ) : this(2, options, current, activity, title, labels, key, onChange)

    /**
     * Kind 6 has no branch of its own, so it lands in the fallback of invoke, which reads uri from
     * source, onError from action, title from subject, headers from item, the listener from extra,
     * the context from host and the user agent from callback.
     */
    constructor(
        context: Context?,
        uri: Uri?,
        title: String?,
        headers: Map<*, *>?,
        listener: TransferListener?,
        userAgent: String?,
        onError: Function0<*>?
    ) : this(6, uri, onError, title, headers, listener, context, userAgent)

    /**
     * Slots are filled in parameter order except store, which goes to source. The caller's kind
     * decides how they are read: an EditText, a GroupRef and a BooleanRef for kind 1, or an
     * activity and plain strings for kind 3, so the arguments must match the kind passed.
     */
    constructor(
        view: KeyEvent.Callback?,
        item: Any?,
        extra: Serializable?,
        store: GroupSettingsStore?,
        host: Any?,
        callback: Any?,
        action: Any?,
        kind: Int
    ) : this(kind, store, action, view, item, extra, host, callback)

    /**
     * Shared by kinds 4 and 5, which read source, subject and view differently: badge URL, team
     * and activity for 4, but activity, sport and badge frame for 5. statusView goes to host, the
     * first count view to callback, the second to action and the changed flag to extra.
     */
    constructor(
        source: Any?,
        subject: Any?,
        view: KeyEvent.Callback?,
        statusView: TextView?,
        firstCountView: TextView?,
        secondCountView: TextView?,
        changed: Ref.BooleanRef?,
        kind: Int
    ) : this(kind, source, secondCountView, subject, view, changed, statusView, firstCountView)

    /**
     * Kind 0 adds a channel to a custom group. The entry goes to subject, the channel to item, the
     * changed flag to extra, the context to host, the dialog to callback and onPicked to action.
     */
    constructor(
        store: GroupSettingsStore?,
        entry: CustomGroupEntry?,
        channel: Channel?,
        changed: Ref.BooleanRef?,
        context: Context?,
        refresh: BackAwareDialog?,
        onPicked: Function2<*, *, *>?
    ) : this(0, store, onPicked, entry, channel, changed, context, refresh)

    /**
     * Kind 13, "Reorder channels" of the group sheet: the sheet closes and the home opens the
     * group's channel editor. The store is kept in source, the sheet in action.
     */
    constructor(
        store: GroupSettingsStore,
        group: GroupRef,
        dialog: ResponsiveDialog,
        ref: ActivityRef,
        kind: Int
    ) : this(kind, store, dialog, group, ref, null, null, null)

    /**
     * Kind 14, "Auto-match EPG for group": the sheet closes and the group's channels are matched
     * to the guide; the home reloads when the match ends.
     */
    constructor(
        dialog: ResponsiveDialog,
        activity: TvHomeActivity,
        group: GroupRef,
        ref: ActivityRef,
        kind: Int
    ) : this(kind, activity, dialog, group, ref, null, null, null)

    /**
     * Kind 21 runs once Trakt pairing succeeds: the Trakt page is drawn again (while [page] is
     * still shown) with [callback] as its back action.
     */
    constructor(
        page: android.widget.LinearLayout,
        activity: SettingsHubActivity,
        profileId: String,
        callback: SettingsHubActionLambda,
        kind: Int
    ) : this(kind, page, callback, activity, profileId, null, null, null)

    /**
     * Each slot is cast back to the type its constructor stored. A mismatch between constructor
     * and kind surfaces here as a ClassCastException, not at construction.
     */
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val entry = subject as CustomGroupEntry
                val channel = item as Channel
                // The channel is added as a single (playlistId, streamId) pair, so one call adds
                // exactly one stream to the entry's group.
                val streams = listOf(Pair(channel.playlistId, channel.streamId))
                val store = source as GroupSettingsStore
                ChannelDialogs.addGroupRefs(store, entry.ownerPlaylistId, entry.groupId, streams)
                // Runs only after the group reference is stored, and hands on the changed flag,
                // context, dialog and onPicked captured at construction together with the entry's
                // name.
                SettingsViewFactory.postPendingScroll(
                    extra as Ref.BooleanRef,
                    host as Context,
                    callback as BackAwareDialog,
                    action as Function2<*, *, *>,
                    entry.name,
                    false
                )
                return Unit
            }
            1 -> {
                val input = subject as EditText
                val name = input.text.toString().trim()
                // A name that trims to empty, such as "   ", only sets an error on the field; the
                // dialog stays open and nothing is created.
                if (name.length == 0) {
                    input.error = "Enter a group name"
                } else {
                    val groupRef = item as GroupRef
                    val showInAll = extra as Ref.BooleanRef
                    // A group created from the all-playlists view with "show in all" has no playlist assignment
                    val assigned = if (groupRef.isFromAllPlaylists && showInAll.element) {
                        emptyList()
                    } else {
                        listOf(groupRef.playlistId)
                    }
                    val store = source as GroupSettingsStore
                    // createGroup yields the new id that the following settings write needs, so
                    // the two calls cannot be swapped.
                    val createdGroupId = store.createGroup(
                        groupRef.playlistId,
                        name,
                        assignedPlaylistIds = assigned
                    )
                    // Reads the new group's settings and writes them back with only
                    // showInAllPlaylists changed to the flag's current value.
                    store.saveSettings(groupRef.playlistId, createdGroupId, store.getSettings(createdGroupId, groupRef.playlistId).copy(showInAllPlaylists = showInAll.element))
                    val context = host as TvHomeActivity
                    // The change is recorded for sync and the home is refreshed before the sheet
                    // closes and the add-to-group dialog opens with ForwardAction kind 0.
                    AccountSyncManager.saveAccountChange(context.applicationContext)
                    val activityRef = callback as ActivityRef
                    activityRef.refresh()
                    (action as ResponsiveDialog).dismiss()
                    val forwardAction = ForwardAction(activityRef, 0)
                    ChannelDialogs.showAddToGroupDialog(context, groupRef.playlistId, createdGroupId, name, forwardAction)
                }
                return Unit
            }
            2 -> {
                val current = (action as Function0<*>).invoke()
                val options = source as List<*>
                // indexOf compares with equals, and a current value missing from options gives -1,
                // which falls back to the first entry. Example: options ["a", "b"] with current
                // "c" preselects index 0.
                val index = options.indexOf(current)
                val selectedIndex = if (index < 0) 0 else index
                val key = host as String
                val activity = subject as SettingsHubActivity
                val onSelect = SettingsHubArgumentAction(activity, key, 19)
                val onConfirm = SettingsActionHandler(callback as Function1<*, *>, options, activity, key)
                // Labels pass through toString, so non-string entries are shown as their toString
                // text.
                activity.showChoiceDialog(item as String,
                    (extra as ArrayList<*>).map { it.toString() },
                    selectedIndex,
                    onSelect,
                    null,
                    null,
                    onConfirm
                )
                return Unit
            }
            3 -> {
                val store = source as GroupSettingsStore
                val playlistEntity = host as PlaylistEntity
                val groupId = callback as String
                val currentName = item as String
                val activity = subject as SettingsHubActivity
                val originalName = action as String
                // Runs with the confirmed text. Example: originalName "Sports" and input " Sports
                // " trims to "Sports", which equals the original, so null is stored and the
                // playlist is refreshed under "Sports".
                val actionFactory: (String) -> Any? = { entered ->
                    // A blank name, or the provider's own name, clears the rename.
                    val newName = entered.trim().takeIf { it.isNotEmpty() && it != originalName }
                    store.setRenamedName(playlistEntity.id, groupId, newName)
                    AccountSyncManager.saveAccountChange(activity.applicationContext)
                    activity.onSettingsChanged()
                    activity.refreshPlaylist(playlistEntity, groupId, groupId, newName ?: originalName, "grpch:rename_group")
                }
                val onReset = ActionLambda2(activity, playlistEntity, groupId, currentName, originalName)
                SettingsHubActivity.showInputValue(
                    activity,
                    "Rename group",
                    currentName,
                    extra as String,
                    "Save",
                    actionFactory,
                    onReset,
                    64
                )
                return Unit
            }
            4 -> {
                val team = subject as SportsTeam
                val badgeUrl = source as String?
                // Remember the team with the known badge when it has none of its own
                val rememberedTeam: SportsTeam
                if (badgeUrl != null) {
                    val badge = team.badge
                    // Example: with a non-null badgeUrl, a team whose badge is " " is remembered
                    // as a copy carrying badgeUrl, while a team with a non-blank badge is
                    // remembered unchanged.
                    if (badge == null || badge.isBlank()) {
                        rememberedTeam = team.copy(badge = badgeUrl)
                    } else {
                        rememberedTeam = team
                    }
                } else {
                    rememberedTeam = team
                }
                val activity = item as SportsHubActivity
                // The team is remembered before toggling and its follow state is read after, so
                // the message reports the new state. copy changes only badge, so the remembered
                // team keeps the id that toggleTeam uses.
                activity.followStore().rememberTeam(rememberedTeam)
                activity.followStore().toggleTeam(team.id)
                val message = if (activity.followStore().follows(team.id)) {
                    "Following " + SportsHubActivity.cleanName(team.name)
                } else {
                    "Stopped following " + SportsHubActivity.cleanName(team.name)
                }
                SportsHubActivity.showStatus(host as TextView, message)
                // callback and action hold the first and second count views, passed here in that
                // order.
                SportsHubActivity.updateFollowCounts(activity, callback as TextView, action as TextView)
                SportsHubActivity.markFollowsChanged(extra as Ref.BooleanRef, activity)
                return Unit
            }
            5 -> {
                val activity = source as SportsHubActivity
                val iterator = activity.followStore().savedSports().iterator()
                val sport = subject as String
                // Toggle the saved spelling of the sport if one matches
                var savedSport: String? = null
                // Stops at the first saved entry that sameSport matches, so the toggle uses the
                // stored spelling; with no match, the sport as given is toggled.
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    if (SportsText.sameSport(next, sport)) {
                        savedSport = next
                        break
                    }
                }
                activity.followStore().toggleSport(savedSport ?: sport)
                // The saved state is queried after the toggle, so the badge and the message both
                // show the new state.
                val sportSaved = SportsHubRenderer.isSportSaved(activity, sport)
                SportsHubRenderer.bindSportBadge(item as FrameLayout, activity, sport)
                val message = if (sportSaved) "Following " + sport else "Stopped following " + sport
                SportsHubActivity.showStatus(host as TextView, message)
                SportsHubActivity.updateFollowCounts(activity, callback as TextView, action as TextView)
                SportsHubActivity.markFollowsChanged(extra as Ref.BooleanRef, activity)
                return Unit
            }
            21 -> {
                // The redraw is skipped if the page is no longer attached to a window when this
                // runs.
                if ((source as android.widget.LinearLayout).isAttachedToWindow) {
                    SettingsHubActivity.showTrakt(subject as SettingsHubActivity, item as String, action as SettingsHubActionLambda)
                }
                return Unit
            }
            13 -> {
                val group = subject as GroupRef
                val ref = item as ActivityRef
                (action as ResponsiveDialog).dismiss()
                ref.activity.openGroupEditor(group.playlistId, group.groupId, ref.groupName, null)
                return Unit
            }
            14 -> {
                val group = subject as GroupRef
                val ref = item as ActivityRef
                (action as ResponsiveDialog).dismiss()
                // startAutoMatch receives the activity held in source, and ref.reload is handed
                // over as a callback rather than called here.
                EpgAssignDialogs.startAutoMatch(source as TvHomeActivity, group.playlistId, group.groupId) { ref.reload() }
                return Unit
            }
            else -> {
                // Reached by kind 6 and by any kind without its own branch. The application
                // context is used instead of the captured one, and the built source is returned
                // instead of Unit.
                val applicationContext = (host as Context).applicationContext
                val uri = source as Uri
                return PlayerFactory.createPlaybackSource(
                    applicationContext,
                    uri,
                    subject as String?,
                    item as Map<*, *>?,
                    extra as TransferListener?,
                    callback as String?,
                    action as Function0<*>?
                )
            }
        }
    }
}
