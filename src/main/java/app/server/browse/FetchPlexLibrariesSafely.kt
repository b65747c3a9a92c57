package app.server.browse

import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.ServerLibrarySection
import tv.mitalin.iptv.ui.server.ServerManagerActivity

/** Fetches a server's libraries, returning an empty list on any failure. */
internal suspend fun ServerManagerActivity.fetchPlexLibrariesSafely(
    config: MediaServerConfig
): List<ServerLibrarySection> = try {
    // Catches every Throwable, not only Exception, so any failure gives an empty list.
    plexClient.getLibraries(config)
} catch (e: Throwable) {
    emptyList()
}
