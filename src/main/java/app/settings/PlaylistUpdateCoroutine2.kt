/*
 * Writes a changed playlist record back through the database's playlist DAO.
 */
package app.settings

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.updatePlaylist(playlist: PlaylistEntity) {
  this.appDatabase().playlistDao().update(playlist);
}
