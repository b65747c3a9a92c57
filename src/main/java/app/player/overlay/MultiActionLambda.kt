/*
 * Runs several dialog and checkbox callbacks in one two-argument lambda, choosing the behaviour by
 * switchId. Each case reads the four untyped captured values as different types. Case 1 creates a
 * named folder under a parent directory, and case 2 acts on the label picked from a
 * channel-organiser row menu. Every other id toggles an item in a set and saves that set through
 * ProfileStore.
 */
package app.player.overlay

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import app.organiser.GroupDialogAction
import app.organiser.OrganiserAction
import app.organiser.OrganiserInputHandler
import app.organiser.OrganiserRow
import app.organiser.PlaylistOverrides
import app.ui.AlertDialogBuilder
import app.ui.LogoDialogs
import app.ui.PathFilterCallback
import app.ui.LayoutFactory
import java.io.File
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * The captures must match the case, because every branch below casts them unchecked and a mismatch
 * fails at runtime.
 */
class MultiActionLambda(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val switchId: Int,
) : Lambda<Any?>(2), (Any?, Any?) -> Any? {
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        // Cases 1 and 2 receive a dialog and an item index; every other id receives an index and a
        // checked flag.
        when (switchId) {
            1 -> {
                val dialog = arg1 as DialogInterface
                (arg2 as Number).toInt()
                val s = LayoutFactory.readText(first as EditText)
                // An empty name does nothing and gives no feedback.
                if (s.length > 0) {
                    val file = File(second as File, s)
                    // mkdirs returns false for a directory that already exists, so the exists
                    // check keeps an existing folder usable; only a real failure shows the toast.
                    if (!file.mkdirs() && !file.exists()) {
                        Toast.makeText(
                            fourth as Activity,
                            "Could not create folder here. Use App Recordings, USB App Folder, or System picker.",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        (third as PathFilterCallback).invoke(file)
                    }
                }
            }
            2 -> {
                val dialog = arg1 as DialogInterface
                // The clicked index selects the label from the list in first, and every branch
                // below compares that label against fixed menu texts.
                val which = (arg2 as Number).toInt()
                val s = (first as ArrayList<*>)[which] as String
                val isRename = s == "Rename"
                val activity = second as ChannelOrganiserActivity
                val row = third as OrganiserRow
                val overrides = fourth as PlaylistOverrides
                if (isRename) {
                    ChannelOrganiserActivity.renameChannel(activity, row)
                } else {
                    // A label that matches none of the texts below falls through with no effect.
                    val isResetName = s == "Reset name"
                    var channel: Channel? = null
                    if (isResetName) {
                        if (activity.groupMode) {
                            // In group mode, channel name overrides are keyed by the numeric row
                            // id; category names use the raw string id. Each is reset by mapping
                            // the row to null.
                            overrides.channelNames[row.rowId.toInt()] = null
                        } else {
                            overrides.categoryNames[row.rowId] = null
                        }
                        ChannelOrganiserActivity.reloadWithScroll(activity, 3)
                        activity.updateToolbar()
                    } else if (s == activity.getString(tv.mitalin.iptv.R.string.organiser_change_logo)) {
                        // Only numeric row ids can name a channel. A non-numeric id, or a stream
                        // id absent from the snapshot, leaves channel null, and no dialog opens.
                        val number = row.rowId.toIntOrNull()
                        if (number != null) {
                            val streamId = number
                            var found: Channel? = null
                            for (item in overrides.snapshot.channels) {
                                if (item.streamId == streamId) {
                                    found = item
                                    break
                                }
                            }
                            channel = found
                        }
                        if (channel != null) {
                            // The logo dialog gets a copy stamped with the snapshot's playlist id,
                            // and the snapshot's channel object is left unchanged.
                            val updatedChannel = channel.copy(playlistId = overrides.snapshot.playlist.id)
                            val inputHandler = OrganiserInputHandler(1, activity)
                            val action = OrganiserAction(activity, 15)
                            LogoDialogs.showChannelLogoDialog(activity, updatedChannel, row.rowTitle, inputHandler, action)
                        }
                    } else if (s == "Select") {
                        ChannelOrganiserActivity.toggleSelection(activity, row.rowId)
                    } else {
                        val isSelectAll = s == "Select all matching"
                        val selected = activity.selectedIds
                        if (isSelectAll) {
                            val adapter = activity.adapter
                            // Every row currently in the adapter is added; for example, rows 5, 7
                            // and 9 add all three ids before the refresh.
                            val data = adapter.data as ArrayList<OrganiserRow>
                            val list = ArrayList<String>(data.size)
                            for (item in data) {
                                list.add(item.rowId)
                            }
                            selected.addAll(list)
                            adapter.notifyDataSetChanged()
                            activity.updateBottomBar()
                        } else {
                            // The label embeds the row title, so a row titled News matches only
                            // "Add channels to News…", including the ellipsis character.
                            val isAddChannels = s == "Add channels to " + row.rowTitle + "…"
                            val rowId = row.rowId
                            if (isAddChannels) {
                                activity.showAddChannelsDialog(rowId)
                            } else if (s == "Delete custom group") {
                                val builder = AlertDialogBuilder(activity)
                                builder.setTitle("Delete " + row.rowTitle + "?")
                                builder.message = "This removes the custom group. The channels themselves stay in your playlist."
                                // Nothing is deleted here; GroupDialogAction runs only when Delete
                                // is pressed.
                                builder.setPositiveButton("Delete", GroupDialogAction(overrides, row, activity))
                                builder.setNegativeButton("Cancel")
                                builder.show()
                            } else if (s == "Add to group…") {
                                // Non-numeric row ids are ignored for group membership actions.
                                val number = rowId.toIntOrNull()
                                if (number != null) {
                                    ChannelOrganiserActivity.addToGroupDialog(
                                        activity,
                                        listOf(number)
                                    )
                                }
                            } else if (s == "Remove from group") {
                                val number = rowId.toIntOrNull()
                                if (number != null) {
                                    val channelId = number
                                    overrides.removeChannels(
                                        activity.activeGroupId,
                                        listOf(channelId)
                                    )
                                    selected.remove(rowId)
                                    ChannelOrganiserActivity.reloadWithScroll(activity, 3)
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // For example, index 2 with true adds the first element of the pair at list
                // position 2; false removes it, and removing an absent value changes nothing.
                val intValue = (arg1 as Number).toInt()
                val booleanValue = arg2 as Boolean
                val list = second as ArrayList<*>
                val set = first as MutableSet<Any?>
                val pair = list[intValue] as Pair<*, *>
                if (booleanValue) {
                    set.add(pair.first)
                } else {
                    set.remove(pair.first)
                }
                val activity = third as SettingsHubActivity
                // The whole set is saved after every toggle, keyed by the string in fourth.
                ProfileStore(activity).savePlaylists(fourth as String, set as Set<Long>)
            }
        }
        return Unit
    }
}
