package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * The screens of a channel's "Add to group" dialog, kept on a stack: the first menu, the existing
 * groups (custom groups and playlists), the custom groups, one playlist's groups and the new
 * custom group form. An empty stack shows [Menu].
 */
sealed class GroupPickerScreen {
    /** "Existing group" or "Create new custom group". */
    object Menu : GroupPickerScreen()

    /** The custom groups row and one row per playlist. */
    object ExistingGroup : GroupPickerScreen()

    /** The custom groups, each adding the channel when chosen. */
    object CustomGroups : GroupPickerScreen()

    /** The name field, where to show the group and the create action. */
    object NewGroup : GroupPickerScreen()
}

/** The groups of [playlist], each adding the channel when chosen. */
class PlaylistGroup(val playlist: PlaylistEntity) : GroupPickerScreen()
