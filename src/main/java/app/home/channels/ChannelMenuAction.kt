/*
 * Carries out one entry of a channel's context menu, chosen by an action id fixed at construction,
 * against the home activity, its view model and its EPG row adapter. The entries cover favourite
 * toggling, group and EPG assignment, an info dialog, renaming, a logo refresh, programme
 * reminders, the organiser, an external player and multiview. Display names always come from the
 * activity's name formatter, so custom names win over the channel's raw name. A channel is matched
 * throughout by its playlistId and streamId pair.
 */
package app.home.channels

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import app.organiser.EpgAssignDialogs
import app.settings.ChannelDialogs
import app.settings.SettingsViewFactory
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ReminderStore
import tv.mitalin.iptv.data.Reminder
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * As a () -> Unit, the action can be handed straight to code that expects a plain callback.
 */
class ChannelMenuAction(
    private val activity: TvHomeActivity,
    private val channel: Channel,
    private val actionId: Int
) : () -> Unit {

    override fun invoke() {
        when (actionId) {
            0 -> {
                val rows = activity.epgRowAdapter.rows
                // Finds the channel's row on screen by its playlist and stream pair.
                val fromScreen = rows.indexOfFirst { row ->
                    row.channel.playlistId == channel.playlistId && row.channel.streamId == channel.streamId
                }
                // A channel that is not on screen falls back to the focused row, or to row 0 when
                // nothing is focused (focusedPosition -1 gives 0).
                val channelIndex = if (fromScreen >= 0) fromScreen else {
                    val focused = activity.epgRowAdapter.focusedPosition
                    if (focused >= 0) focused else 0
                }
                activity.viewModel.toggleFavourite(channel, FavoriteToggleCallback(activity, channel, channelIndex, 2))
            }
            1 -> {
                val fmt = activity.getNameFormatter()
                val oldBaseName = fmt.getName(channel.playlistId, channel.streamId, channel.name)
                
                val groups = activity.viewModel.groups
                // An empty group list is passed as null.
                // oldBaseName is the name shown before the channel joins the group.
                SettingsViewFactory.showAddToGroupDialog(activity, channel, groups.ifEmpty { null }) { activity.loadChannels() }
            }
            2 -> {
                // Once the EPG assignment completes, home action 3 is run.
                EpgAssignDialogs.showAssignEpgDialog(activity, channel) { HomeActionCallback(activity, 3).invoke() }
            }
            3 -> {
                val fmt = activity.getNameFormatter()
                val resolvedName = fmt.getName(channel.playlistId, channel.streamId, channel.name)
                
                val cache = CatalogueCache(activity)
                // Missing cached categories become an empty list, so the group name then falls
                // back to the raw categoryId.
                val catList = cache.getCategories(channel.playlistId) ?: emptyList()
                val groupName = catList.find { it.categoryId == channel.categoryId }?.categoryName ?: channel.categoryId
                
                val activeGroupName = activity.viewModel.groupSettingsStore.getDisplayName(channel.playlistId, channel.categoryId, groupName)
                // A null or blank tvg id is shown as a dash.
                val activeEpgId = if (channel.tvgId.isNullOrBlank()) "—" else channel.tvgId!!
                
                // Catch-up shows "yes" only when tvArchive is exactly 1, and adds the duration
                // when it is positive, for example 7 giving "(7 days)".
                val archiveStr = if (channel.tvArchive == 1) {
                    if (channel.tvArchiveDuration > 0) activity.getString(R.string.channel_catchup_yes) + " (${channel.tvArchiveDuration} days)"
                    else activity.getString(R.string.channel_catchup_yes)
                } else activity.getString(R.string.channel_catchup_no)

                val root = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TvHomeActivity.createSectionHeader(activity, activity.getString(R.string.channel_name_label), activeGroupName))
                    addView(TvHomeActivity.createSectionHeader(activity, activity.getString(R.string.channel_epgid_label), activeEpgId))
                    addView(TvHomeActivity.createSectionHeader(activity, activity.getString(R.string.channel_catchup_label), archiveStr))
                    addView(TvHomeActivity.createSectionHeader(activity, activity.getString(R.string.channel_streamid_label), channel.streamId.toString()))
                }

                // The dialog is titled with the resolved channel name, has an empty positive label
                // and offers only a close button.
                ChannelDialogs.showCustomDialog(activity, resolvedName, root, "", activity.getString(R.string.dialog_close), null, null).show()
            }
            4 -> {
                val fmt = activity.getNameFormatter()
                val currentName = fmt.getName(channel.playlistId, channel.streamId, channel.name)
                
                // The field is pre-filled with the current name, with the cursor at the end and no
                // line breaks allowed.
                val editName = EditText(activity).apply {
                    setText(currentName)
                    setSelection(currentName.length)
                    isSingleLine = true
                }
                ChannelDialogs.showCustomDialog(activity, activity.getString(R.string.option_rename), editName, activity.getString(R.string.dialog_save), activity.getString(R.string.dialog_cancel), editName) {
                    // The rename runs in lifecycleScope, so it is cancelled if the activity is
                    // destroyed, and it receives the trimmed text.
                    activity.lifecycleScope.launch { channelRenameCoroutine(activity, channel, editName.text.toString().trim()) }
                }.show()
            }
            5 -> {
                // Refreshes the logo in the guide row and redraws the whole channel list, then
                // relaunches the player only if this exact channel is the one playing.
                activity.epgRowAdapter.refreshChannelLogo(channel.streamId, channel.playlistId)
                activity.channelListController?.channelsAdapter?.notifyDataSetChanged()
                val currentPlaying = activity.currentChannel
                if (currentPlaying != null && currentPlaying.playlistId == channel.playlistId && currentPlaying.streamId == channel.streamId) {
                    activity.launchPlayer()
                }
            }
            6 -> {
                // A reminder needs a focused programme with a non-blank title, and it starts at
                // the guide's focused start time.
                val prog = activity.epgRowAdapter.focusedProgramme
                if (prog != null && !prog.title.isBlank()) {
                    // The current time in milliseconds serves as the reminder id.
                    val id = System.currentTimeMillis()
                    val reminder = Reminder(id, channel.playlistId, channel.streamId, activity.getNameFormatter().getName(channel.playlistId, channel.streamId, channel.name), prog.title, activity.epgRowAdapter.focusedStart)

                    // On Android 13 and later the notification permission is requested with code
                    // 1001. requestPermissions does not block, so the reminder is stored whatever
                    // the user answers.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                        }
                    }

                    ReminderStore(activity).addReminder(reminder)
                    // Scheduling is redone after the store changes so that the new reminder is
                    // included.
                    IptvSettings.rescheduleReminders(activity)
                    Toast.makeText(activity, R.string.reminder_set, Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, R.string.reminder_no_event, Toast.LENGTH_SHORT).show()
                }
            }
            7 -> {
                val category = activity.selectedCategory
                // When the favourites pin is the selected category, the organiser opens on the
                // favourites list instead of the channel's own category.
                val selectedCategoryId = if (category != null && category.isFavouritesPin) "__favourites__" else channel.categoryId
                activity.openChannelOrganiser(channel.playlistId, selectedCategoryId, channel.streamId)
            }
            8 -> {
                activity.openInExternalPlayer(channel)
            }
            else -> {
                activity.openMultiview(channel)
            }
        }
    }
}
