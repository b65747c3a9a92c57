/*
 * Looks up one playlist row by id through the playlist DAO.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.loadPlaylistByIdTask(playlistId: Long): PlaylistEntity? = database.playlistDao().getById(playlistId)
