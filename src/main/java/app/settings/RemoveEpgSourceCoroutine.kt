/*
 * Takes a lock on the EpgSourceRegistry and moves an EPG source that is already linked to a
 * playlist to the front of that playlist's source list. The saved state also marks the playlist
 * dirty and explicitly selected, gives it a new revision id, and for type-3 playlists adds it to
 * the stalker external primary list. The playlist's plan is then synced.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import java.util.UUID

class RemoveEpgSourceCoroutine(
    val sourceId: String,
    val playlist: PlaylistEntity,
    val activity: SettingsHubActivity
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val registry = EpgSourceRegistry.get(activity)
        synchronized(registry) {
            val linked = registry.getSourcesForPlaylist(playlist.id).map { it.id }
            // An unlinked source changes nothing, and the plan sync is skipped too.
            if (sourceId !in linked) return@synchronized
            // Move the source to the front of the playlist's EPG source order.
            val updatedLinked = listOf(sourceId) + linked.filterNot { it == sourceId }
            val state = registry.loadState()
            val playlistId = playlist.id.toString()
            val stalkerPrimary = state.stalkerExternalPrimary.orEmpty()
            val stalkerDefaults =
                if (playlist.type == 3) (stalkerPrimary + playlistId).distinct() else stalkerPrimary
            registry.saveState(state.copy(
                selections = state.selections + (playlistId to updatedLinked),
                dirtyPlaylists = (state.dirtyPlaylists + playlistId).distinct(),
                explicitSelections = (state.explicitSelections + playlistId).distinct(),
                playlistRevisions = state.playlistRevisions + (playlistId to UUID.randomUUID().toString()),
                stalkerExternalPrimary = stalkerDefaults
            ))
            registry.syncPlaylistPlan(playlist)
        }
    }
}
