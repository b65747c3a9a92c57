/*
 * Moves one channel within a group by a relative step and stores the new order. The move is made
 * on a copy of the list. The order is written through the store one way for custom groups and
 * another way for other groups. Only then is the activity notified, the account change saved and
 * the group reloaded.
 */
package app.settings

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class ChannelMoveAction(
    private val fromIndex: Int,
    private val channels: List<Channel>,
    private val repository: GroupSettingsStore,
    private val playlist: PlaylistEntity,
    private val groupId: String,
    private val activity: SettingsHubActivity,
    private val groupName: String,
    private val categoryName: String,
    private val sourceTag: String,
) : (Int) -> Unit {

    override fun invoke(p1: Int) {
        // The step is clamped to the list, so with 5 channels and fromIndex 1, p1 = 9 gives 4 and
        // p1 = -3 gives 0.
        val (from, toIndex) =
            fromIndex to (fromIndex + p1).coerceIn(0, channels.lastIndex)
        // A step that lands back on the same index returns before anything is written.
        if (toIndex == from) return
        val reordered = channels.toMutableList()
        // Removing first shifts later items left, so the channel ends at toIndex: [A,B,C,D] moving
        // from 1 to 3 gives [A,C,D,B].
        reordered.add(toIndex, reordered.removeAt(from))
        val settings = repository.i(groupId, playlist.id)
        repository.x(playlist.id, 3, groupId)
        if (settings.isCustomGroup()) {
            repository.s(
                playlist.id,
                groupId,
                reordered.map { it.playlistId to it.streamId },
            )
            repository.v(playlist.id, groupId, emptyList())
        } else {
            if (settings.addedChannelRefs.isNotEmpty()) {
                repository.s(
                    playlist.id,
                    groupId,
                    reordered.map { it.playlistId to it.streamId },
                )
            }
            // Non-custom groups keep only the stream ids whose playlistId matches this playlist,
            // dropping channels from other playlists.
            repository.v(
                playlist.id,
                groupId,
                reordered.filter { it.playlistId == playlist.id }.map { it.streamId },
            )
        }
        val hubActivity = activity
        hubActivity.onSettingsChanged()
        AccountSyncManager.saveAccountChange(hubActivity.applicationContext)
        activity.refreshPlaylist(playlist, groupId, groupName, categoryName, sourceTag)
    }
}
