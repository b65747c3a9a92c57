package app.organiser

import android.app.Activity
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

/** Collects the guide sources available for the channel's playlist, without duplicates. */
class PlaylistEpgSourceLoader(private val context: Activity, private val channel: Channel) {
    suspend fun load(): List<RegisteredEpgSource> {
        val registry = EpgSourceRegistry.get(context)
        // Best-effort sync of the guide sources declared by the playlist;
        // failures must not block assignment.
        AppDatabase.getInstance(context).playlistDao()
            .getById(channel.playlistId)
            ?.let {
                // runCatching swallows sync errors, so the sources already registered are still
                // returned below.
                runCatching {
                    registry.updatePlaylistSources(it, emptyList())
                    registry.syncPlaylistPlan(it)
                }
            }
        return registry
                .getSourcesForPlaylist(channel.playlistId)
                .plus(registry.loadState().sources)
                .distinctBy { it.id }
    }
}
