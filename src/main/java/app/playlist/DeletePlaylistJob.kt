package app.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity

suspend fun deletePlaylistJob(
    repository: HomeViewModel,
    playlist: PlaylistEntity,
) {
    try {
        val removed = repository.cache.deletePlaylist(playlist)
        // The callback runs on the main thread, and only if the cache reported removed entries.
        if (removed.isNotEmpty()) {
            withContext(Dispatchers.Main.immediate) {
                repository.onPlaylistDeleted()
            }
        }
    } finally {
        // The playlist is released whether the job finished or failed.
        repository.loadingIds.remove(playlist.id)
    }
}
