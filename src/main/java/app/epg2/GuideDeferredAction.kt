/*
 * Builds deferred actions for the guide and home screens as one callable: adding a reminder from
 * the channel menu, running a delayed tune on the home screen, and opening a playlist assignment
 * picker for a group on the settings hub. Each public constructor fixes kind and packs its
 * arguments into the same six untyped fields. invoke casts those fields back according to kind, so
 * a field's type depends on which constructor built the object. Instances share no state, and each
 * action reads its fields only when invoke is called.
 */
package app.epg2

import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import app.home.channels.TuneCallback
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ReminderStore
import tv.mitalin.iptv.data.Reminder
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.PlayerTransitionHelper

/**
 * The fields are slots whose meaning changes with kind; in kind 0, for example, playlistId carries
 * the programme start in epoch seconds, activity carries the Channel and nowUnix carries an
 * optional display name.
 */
class GuideDeferredAction private constructor(
    private val kind: Int,
    private val playlistId: Long,
    private val titleContext: Any?,
    private val parent: Any?,
    private val activity: Any?,
    private val nowUnix: Any?,
) : () -> Unit {
    constructor(programme: EpgTimelineProgramme?, playlistId: Long, channelMenu: ChannelMenu, channel: Channel, streamId: String?) : this(
        kind = 0,
        playlistId = playlistId,
        titleContext = programme,
        parent = channelMenu,
        activity = channel,
        nowUnix = streamId,
    )

    constructor(playlistId: Long, parent: TvHomeActivity, activity: TuneCallback, launcher: PlayerTransitionHelper, requestedPlaylistId: Any?) : this(
        kind = 1,
        playlistId = playlistId,
        titleContext = parent,
        parent = activity,
        activity = launcher,
        nowUnix = requestedPlaylistId,
    )

    internal constructor(activity: GroupSettingsStore, requestedPlaylistId: Long, labelKey: String, playlists: List<PlaylistEntity>, nowUnix: SettingsHubActivity) : this(
        kind = 2,
        playlistId = requestedPlaylistId,
        titleContext = activity,
        parent = playlists,
        activity = nowUnix,
        nowUnix = labelKey,
    )

    override fun invoke() {
        when (kind) {
            0 -> {
                val menu = parent as ChannelMenu
                // A missing programme shows the same error message as a past start, and no
                // reminder is stored.
                val programme = titleContext as? EpgTimelineProgramme ?: run {
                    ChannelMenu.showError(menu, menu.activity.getString(R.string.reminder_added_error))
                    return
                }
                // Only future starts are accepted: with the clock at 1000 s, a start of 1600
                // stores a reminder and a start of 900 shows the error.
                if (playlistId > System.currentTimeMillis() / 1000L) {
                    val activity = menu.activity
                    // The permission request is asynchronous, so the reminder is stored and
                    // rescheduled whatever the user answers; below API 33 no request is made.
                    if (Build.VERSION.SDK_INT >= 33 && ActivityCompat.checkSelfPermission(activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                        ActivityCompat.requestPermissions(activity, arrayOf("android.permission.POST_NOTIFICATIONS"), 1001)
                    }
                    val channel = this.activity as Channel
                    // The reminder id is the current time in milliseconds, and the channel name
                    // falls back to channel.name when no name was passed.
                    ReminderStore(activity).addReminder(
                        Reminder(
                            id = System.currentTimeMillis(),
                            playlistId = channel.playlistId,
                            streamId = channel.streamId,
                            channelName = nowUnix as String? ?: channel.name,
                            title = programme.title,
                            startUnix = playlistId,
                        ),
                    )
                    IptvSettings.rescheduleReminders(activity)
                    ChannelMenu.showError(menu, activity.getString(R.string.reminder_added))
                } else {
                    ChannelMenu.showError(menu, menu.activity.getString(R.string.reminder_added_error))
                }
            }

            1 -> {
                val activity = titleContext as TvHomeActivity
                // The tune runs only if lastTuneTime still matches this action's value and the
                // activity is still resumed; otherwise isStarted is cleared and the transition is
                // hidden.
                if (playlistId != activity.lastTuneTime || activity.isFinishing || activity.isDestroyed || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    activity.isStarted = false
                    (this.activity as PlayerTransitionHelper).hide(nowUnix as Any)
                } else {
                    (parent as TuneCallback).invoke()
                }
            }

            else -> {
                val activity = this.titleContext as GroupSettingsStore
                val playlistId = this.nowUnix as String
                val requestedPlaylistId = this.playlistId
                // With no stored assignment, the group defaults to the requested playlist alone,
                // and the LinkedHashSet drops duplicates while keeping order. With requested id 7
                // and playlists 3 and 7, only 7 starts checked, and checking 3 saves [7, 3].
                val selectedIds = activity.getSettings(playlistId, requestedPlaylistId).assignedPlaylistIds ?: listOf(requestedPlaylistId)
                val selectedSet = LinkedHashSet(selectedIds)
                val playlists = parent as List<PlaylistEntity>
                val hubActivity = this.activity as SettingsHubActivity
                // Toggles only edit selectedSet in memory, and the save lambda copies a fresh
                // getSettings result, so fields other than assignedPlaylistIds keep their stored
                // values.
                SettingsHubActivity.showMultiChoice(
                    hubActivity,
                    "Assigned playlists",
                    playlists.map { it.label },
                    BooleanArray(playlists.size) { playlists[it].id in selectedSet },
                    { index, on -> if (on) selectedSet.add(playlists[index].id) else selectedSet.remove(playlists[index].id) },
                    {
                        // The checked playlists are stored as the group's assignment when the page closes.
                        activity.saveSettings(requestedPlaylistId, playlistId, activity.getSettings(playlistId, requestedPlaylistId).copy(assignedPlaylistIds = selectedSet.toList()))
                    },
                )
            }
        }
    }
}
