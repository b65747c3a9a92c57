/*
 * Loads a fresh snapshot for a playlist, stores it in the repository when one comes back, and
 * returns it, which may be null. Whether the load succeeds or throws, the playlist's in-flight
 * entry is cleared afterwards.
 */
package tv.mitalin.iptv.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Deferred
import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun refreshPlaylist(
    repository: ChannelCache,
    playlist: PlaylistEntity,
    deferredHolder: Ref.ObjectRef<Deferred<Snapshot?>?>
): Snapshot? {
    try {
        val snapshot = repository.loadFresh(playlist)
        if (snapshot != null) {
            repository.put(playlist.id, snapshot)
        }
        return snapshot
    } finally {
        // Only removes the in-flight entry while it still maps to this load
        val deferredRef = deferredHolder.element
            ?: throw UninitializedPropertyAccessException("lateinit property deferred has not been initialized")
        repository.inFlight.remove(playlist.id, deferredRef)
    }
}
