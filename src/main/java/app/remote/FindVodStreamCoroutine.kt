package app.remote

import app.kotlin.SupportUtils
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.VodStream

/**
 * Finds a VOD stream matching a movie PlayMediaRequest:
 *   1. Keep the active VOD playlists that contain the requested category
 *   2. Narrow them by server, user and playlist type
 *   3. In each remaining playlist, match a stream by vodId, then by name slug
 */
class FindVodStreamCoroutine(
    private val host: RemoteControlHandler,
    private val repository: ProfileRepository,
    private val request: PlayMediaRequest,
    private val categoryId: String,
) {
    /**
     * Returns null when no confirmed playlist holds a matching stream, including when none hold
     * the category.
     */
    suspend fun run(): Pair<PlaylistEntity, VodStream>? {
        val ctx = host.appContext
        val db = AppDatabase.getInstance(ctx).playlistDao()
        val allPlaylists = repository.getVodPlaylists(db.getActivePlaylists())

        // Find which active VOD playlists contain a category with this id
        val ownerPlaylists = allPlaylists.filter { plist ->
            repository.hasCategory(categoryId, plist.id)
        }

        // Apply server/user match and map back to the playlist entities, keeping the filter's order
        val confirmedPlaylists = SupportUtils.filterByServerAndUser(
            ownerPlaylists.map { plist ->
                PlaylistInfo(
                    id = plist.id,
                    name = plist.label,
                    type = plist.type,
                    url = plist.serverUrl,
                    username = plist.username,
                )
            },
            request.serverUrl,
            request.username,
            request.playlistType,
        ).mapNotNull { info -> ownerPlaylists.firstOrNull { it.id == info.id } }

        // Search the cached stream lists for the exact vodId, then by name
        val cache = CatalogueCache(ctx)
        // Playlists are tried in the filter's order; the first playlist with any match wins.
        for (confirmedPlaylist in confirmedPlaylists) {
            // A playlist with no cached streams is treated as empty and skipped.
            val streams = cache.loadVodStreams(confirmedPlaylist.id) ?: emptyList()

            // Within one playlist, an exact vodId beats a title match, but an earlier playlist's
            // title match wins over a later playlist's exact vodId.
            val match = streams.firstOrNull { it.vodId == request.vodId }
                ?: streams.firstOrNull { PairingUtils.slugify(it.name) == PairingUtils.slugify(request.title) }

            if (match != null) return Pair(confirmedPlaylist, match)
        }
        return null
    }
}
