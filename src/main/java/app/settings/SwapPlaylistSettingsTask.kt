/*
 * Resets the old playlist's settings to PlaylistOptions(1, 0), then writes the new playlist entity
 * through the DAO. The steps run in that order.
 */
package app.settings

import tv.mitalin.iptv.data.PlaylistOptions
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.swapPlaylistSettingsTask(old: PlaylistEntity, new: PlaylistEntity) {
        playlistSettings.updateSettings(old.id, PlaylistOptions(1, 0))
        database.playlistDao().update(new)
    }
