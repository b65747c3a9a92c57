package app.server.browse

import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.PlexAuthClient
import tv.mitalin.iptv.ui.server.ServerManagerActivity

/** Resolves a Plex resource into a connection config. */
internal suspend fun ServerManagerActivity.resolvePlexServer(
    resource: PlexAuthClient.PlexServerResource
): MediaServerConfig? = plexAuthClient.resolveServerConfig(resource)
