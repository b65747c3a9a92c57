package app.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity

suspend fun deletePlaylistJob(
    repository: HomeViewModel,
    playlist: PlaylistEntity,
) {
    try {
        repository.cache.removePlaylist(playlist.id)
        // The callback runs on the main thread once the cache has dropped the playlist.
        withContext(Dispatchers.Main.immediate) {
            repository.onPlaylistDeleted()
        }
    } finally {
        // The playlist is released whether the job finished or failed.
        repository.loadingIds.remove(playlist.id)
    }
}
