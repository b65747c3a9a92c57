package tv.mitalin.iptv.server

/**
 * Routes a search to the per-server-type client and remembers the returned items
 * for the server.
 */
internal suspend fun ServerRepository.searchAllPerServer(
    config: MediaServerConfig,
    query: String,
): List<tv.mitalin.iptv.addon.MetaPreview> {
    val results = when (config.type) {
        ServerType.JELLYFIN, ServerType.EMBY -> jellyfinEmbyClient.search(query, config)
        ServerType.PLEX -> plexClient.search(config, query)
    }
    // Results are remembered for this server before returning, even when the list is empty.
    ServerRepository.rememberServerItems(config.id, results)
    return results
}
