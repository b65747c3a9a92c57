/*
 * List entry for a channel group, with a flag to show its playlist.
 */
package app.search

data class GroupItem(
    val group: ChannelGroup,
    val showPlaylist: Boolean,
) : ListEntry()
