/*
 * Resolves every server's libraries concurrently and returns one config-to-libraries pair per
 * server, in the same order as the input list.
 */
package app.server.browse

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.server.JellyfinEmbyClient
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.PlexClient
import tv.mitalin.iptv.server.ServerLibrarySection
import tv.mitalin.iptv.server.ServerStore

/**
 * Loads libraries for every server in parallel, returning each server config paired with its (possibly
 * back-filled) library list.
 */
class ServerLibrariesLoader(
    private val servers: List<MediaServerConfig>,
    private val store: ServerStore,
) {

    /**
     * coroutineScope waits for every async child; if one throws, the others are cancelled and the
     * error propagates to the caller.
     */
    suspend fun loadAll(): List<Pair<MediaServerConfig, List<ServerLibrarySection>>> = coroutineScope {
            // One client of each kind is shared by all the parallel resolutions rather than
            // created per server.
            val jellyfinClient = JellyfinEmbyClient()
            val plexClient = PlexClient()
            servers.map { config ->
                async {
                    ServerLibrariesResolver(config, store, jellyfinClient, plexClient).resolve()
                }
            }.awaitAll()
    }
}
