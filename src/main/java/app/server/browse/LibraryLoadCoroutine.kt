/*
 * Loads libraries for the given config, so a failed request yields an empty list rather than an
 * exception.
 */
package app.server.browse

import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.server.ServerManagerActivity

suspend fun loadLibraries(activity: ServerManagerActivity, config: MediaServerConfig) =
    runCatching {
        activity.jellyfinEmbyClient.getLibraries(config)
    }.getOrDefault(emptyList())
