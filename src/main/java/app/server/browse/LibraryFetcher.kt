/*
 * Asks the matching client for a server's library list, choosing the Jellyfin/Emby client or the
 * Plex client by server type.
 */
package app.server.browse

import tv.mitalin.iptv.server.JellyfinEmbyClient
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.PlexClient
import tv.mitalin.iptv.server.ServerLibrarySection
import tv.mitalin.iptv.server.ServerType

/**
 * Fetches a server's libraries for the backfill in [ServerLibrariesResolver]; any failure yields an empty list.
 */
class LibraryFetcher(
    private val config: MediaServerConfig,
    private val embyClient: JellyfinEmbyClient,
    private val plexClient: PlexClient,
) {

    suspend fun fetch(): List<ServerLibrarySection> {
            // Any exception from either client becomes an empty list, which
            // ServerLibrariesResolver treats the same as a server that reported no libraries.
            return runCatching {
                when (config.type) {
                    ServerType.JELLYFIN, ServerType.EMBY -> embyClient.getLibraries(config)
                    ServerType.PLEX -> plexClient.getLibraries(config)
                }
            }.getOrDefault(emptyList())
    }
}
