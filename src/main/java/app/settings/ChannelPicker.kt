package app.settings

import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * "Add channels to group" of a playlist's own group (the group options sheet): the channel picker
 * of [ChannelDialogs.showAddToGroupDialog] opened on [playlistId], whose ticked channels are added
 * to [groupId]; [onDone] runs after a save. [bulkAdd] tells whether the group is a custom one;
 * both kinds keep their added channels in the group's settings the same way.
 */
fun showChannelPicker(activity: TvHomeActivity, playlistId: Long, groupId: String, groupName: String, bulkAdd: Boolean, onDone: () -> Unit) =
    ChannelDialogs.showAddToGroupDialog(activity, playlistId, groupId, groupName, onDone)
