package tv.mitalin.iptv.server

import tv.mitalin.iptv.addon.AddonRepository

/**
 * Returns one [AddonRepository.DiscoverCatalog] per library on this server.
 *
 * Fetches live libraries from the server API first (same path used by Home rows); if none come
 * back, falls back to the libraries already stored on the server config.
 */
internal suspend fun discoverCatalogsPerServer(
    config: MediaServerConfig,
    repo: tv.mitalin.iptv.server.ServerRepository,
    defaultGenres: List<String>,
): List<AddonRepository.DiscoverCatalog> {
    val libraries = when (config.type) {
        ServerType.JELLYFIN, ServerType.EMBY -> repo.jellyfinEmbyClient.getLibraries(config)
        ServerType.PLEX -> repo.plexClient.getLibraries(config)
    }
    // An empty live result falls back to the stored libraries and leaves the store untouched.
    val componentLibraries = if (libraries.isNotEmpty()) {
        // Account sync is saved only when updateLibraries returns true.
        if (repo.store.updateLibraries(config.id, libraries)) {
            tv.mitalin.iptv.data.AccountSyncManager.saveAccountChange(repo.context)
        }
        libraries
    } else {
        config.libraries
    }
    // The id joins server, raw type and library id, e.g. "srv_s1_Movie_42", while typeId is
    // trimmed and lowercased to "movie".
    return componentLibraries.map { lib ->
        AddonRepository.DiscoverCatalog(
            key = "srv_${config.id}_${lib.type}_${lib.id}",
            addonUrl = config.id,
            addonName = config.name,
            catalogId = lib.id,
            catalogName = lib.name,
            type = lib.type.trim().lowercase(),
            genres = defaultGenres,
            genreRequired = false,
            supportsSkip = true,
        )
    }
}
