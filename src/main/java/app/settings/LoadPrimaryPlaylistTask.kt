/*
 * Asks the playlist DAO for the primary playlist and returns the entity.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.loadPrimaryPlaylistTask(): PlaylistEntity? = database.playlistDao().getPrimaryPlaylist()
