package tv.mitalin.iptv.server

/**
 * Fetches server Continue Watching (Resume + Next Up) for a single server.
 * Returns items in the server's original ordering.
 */
internal suspend fun pullRemoteContinueWatchingBatch(
    config: MediaServerConfig,
    repo: tv.mitalin.iptv.server.ServerRepository,
): List<Pair<tv.mitalin.iptv.addon.MetaPreview, ServerUserItemData>> {
    // Nothing is sorted or merged here; the client's order is returned unchanged.
    return when (config.type) {
        ServerType.JELLYFIN, ServerType.EMBY -> repo.jellyfinEmbyClient.getResumeAndNextUp(config)
        ServerType.PLEX -> repo.plexClient.getResumeAndNextUp(config)
    }
}
