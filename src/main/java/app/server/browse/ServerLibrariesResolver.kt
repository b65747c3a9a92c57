/*
 * Returns a server's saved libraries, or, when none are saved, fetches them within four seconds
 * and persists a non-empty result to the store.
 */
package app.server.browse

import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.server.JellyfinEmbyClient
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.PlexClient
import tv.mitalin.iptv.server.ServerLibrarySection
import tv.mitalin.iptv.server.ServerStore

/**
 * Resolves one server's libraries for [ServerLibrariesLoader], back-filling them from the server when none are saved.
 */
class ServerLibrariesResolver(
    private val config: MediaServerConfig,
    private val store: ServerStore,
    private val jellyfinClient: JellyfinEmbyClient,
    private val plexClient: PlexClient,
) {

    suspend fun resolve(): Pair<MediaServerConfig, List<ServerLibrarySection>> {
        val base = config
        if (base.libraries.isNotEmpty()) return Pair(base, base.libraries)

        // withTimeoutOrNull gives null after 4000 ms and orEmpty turns that into an empty list, so
        // a timeout looks the same as a failed fetch.
        val fetched = withTimeoutOrNull(4_000) {
            LibraryFetcher(config, jellyfinClient, plexClient).fetch()
        }.orEmpty()

        val libs: List<ServerLibrarySection> = if (fetched.isNotEmpty()) {
            store.updateLibraries(base.id, fetched)
            fetched
        } else base.libraries
        return Pair(base, libs)
    }
}
