/*
 * Returns the active playlists from the DAO, filtered through getLivePlaylists and sorted by
 * playlistSettings.
 */
package app.playlist

import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun HomeViewModel.loadActivePlaylistsCoroutine(): List<PlaylistEntity> {
    val models = profileRepository.getLivePlaylists(database.playlistDao().getActivePlaylists())
    return playlistSettings.sortPlaylists(models)
}
