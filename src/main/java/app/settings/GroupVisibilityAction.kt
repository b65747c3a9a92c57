/*
 * Runs as a no-argument callback. visiblePages may hold channels from several playlists, and the
 * list entity and the three strings are handed unchanged to refreshPlaylist. Both branches follow
 * the same steps in the same order and differ only in the hidden value and the refresh tag.
 */
package app.settings

import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

// Action 0 unhides every listed channel, any other action hides them; the change is
// applied per playlist, then synced and the playlist page is refreshed.

internal class GroupVisibilityAction(
    private val activity: SettingsHubActivity,
    private val visiblePages: List<Channel>,
    private val list: PlaylistEntity,
    private val channelDao: String,
    private val server: String,
    private val offset: String,
    private val repo: ChannelStateStore,
    private val action: Int,
) : Function0<Unit> {

    override fun invoke() {
        when (action) {
            0 -> {
                activity.onSettingsChanged()
                // groupBy gives one setHiddenForIds call per playlist; for example, channels a and
                // b from playlist 1 and c from playlist 2 give two calls, [a, b] and [c]. An empty
                // list makes no store calls but still syncs and refreshes.
                visiblePages
                    .groupBy { it.playlistId }
                    .forEach { (playlistId, ids) ->
                        repo.setHiddenForIds(
                            playlistId = playlistId,
                            streamIds = ids.map { it.streamId },
                            hidden = false,
                        )
                    }

                // Sync is called only after every playlist has been written, so it follows the
                // full change.
                AccountSyncManager.saveAccountChange(activity.applicationContext)
                // The last argument tells refreshPlaylist which operation caused the refresh.
                activity.refreshPlaylist(list, channelDao, server, offset, "grpch:unhide_all")
            }
            else -> {
                activity.onSettingsChanged()
                // Same grouping as the unhide branch, with hidden set to true.
                visiblePages
                    .groupBy { it.playlistId }
                    .forEach { (playlistId, ids) ->
                        repo.setHiddenForIds(
                            playlistId = playlistId,
                            streamIds = ids.map { it.streamId },
                            hidden = true,
                        )
                    }

                AccountSyncManager.saveAccountChange(activity.applicationContext)
                // The tag names the hide operation, unlike the unhide tag above.
                activity.refreshPlaylist(list, channelDao, server, offset, "grpch:hide_all")
            }
        }
    }
}
