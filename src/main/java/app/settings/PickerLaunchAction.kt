package app.settings

import android.widget.EditText
import app.home.channels.ActivityRef
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * "Create & Add channels": creates the custom group as "Create group only" does, closes the
 * group sheet and opens the channel picker for the new group; the home reloads after the picker
 * saves.
 */
internal class PickerLaunchAction(
    private val nameField: EditText,
    private val group: GroupRef,
    private val showInAll: Ref.BooleanRef,
    private val repository: GroupSettingsStore,
    private val activity: TvHomeActivity,
    private val refresher: ActivityRef,
    private val dialog: ResponsiveDialog,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val name = nameField.text.toString().trim()
        if (name.isEmpty()) {
            nameField.error = "Enter a group name"
            return
        }
        val playlists = if (group.isFromAllPlaylists && showInAll.element) emptyList() else listOf(group.playlistId)
        val groupId = repository.createGroup(group.playlistId, name, assignedPlaylistIds = playlists)
        repository.saveSettings(group.playlistId, groupId, repository.getSettings(groupId, group.playlistId).copy(showInAllPlaylists = showInAll.element))
        AccountSyncManager.saveAccountChange(activity.applicationContext)
        dialog.dismiss()
        ChannelDialogs.showAddToGroupDialog(activity, group.playlistId, groupId, name) { refresher.reload() }
    }
}
