/*
 * Builds one Home row per library of a single server. Live libraries are fetched and saved to the
 * store, with an account sync when the stored list changes; if none return, the config's stored
 * libraries are used. Each library's first page is fetched in its own coroutine, and the shared
 * semaphore caps how many fetches run at once. If no row survives, a diagnostic goes into the
 * shared lists, which are locked because other coroutines may write to them too.
 */
package tv.mitalin.iptv.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun CoroutineScope.loadHomeRowsPerServer(
    config: MediaServerConfig,
    repo: tv.mitalin.iptv.server.ServerRepository,
    authFailures: java.util.ArrayList<MediaServerConfig>,
    serverDiagnostics: java.util.ArrayList<String>,
    sectionSemaphore: Semaphore,
    sectionLimit: Int,
): List<tv.mitalin.iptv.server.ServerRepository.ServerHomeRow> {
    val libraries = when (config.type) {
        ServerType.JELLYFIN, ServerType.EMBY -> repo.jellyfinEmbyClient.getLibraries(config)
        ServerType.PLEX -> repo.plexClient.getLibraries(config)
    }
    val componentLibraries = if (libraries.isNotEmpty()) {
        if (repo.store.updateLibraries(config.id, libraries)) {
            tv.mitalin.iptv.data.AccountSyncManager.saveAccountChange(repo.context)
        }
        libraries
    } else {
        config.libraries
    }

    val sectionJobs = componentLibraries.map { lib ->
        async {
            var totalCount = 0
            sectionSemaphore.withPermit {
                val playable = repo.fetchSectionPage(
                    config, lib.id, lib.type, 0, sectionLimit,
                ) { totalCount = it }
                // The early return still releases the permit, because withPermit frees it in a
                // finally block.
                if (playable.isEmpty()) return@async null
                // totalCount is set by the fetch callback; if it stays 0, the page size is used,
                // so 20 items with no reported count gives 20.
                tv.mitalin.iptv.server.ServerRepository.ServerHomeRow(
                    key = "srvrow_${config.id}_${lib.id}_${lib.type}",
                    server = config,
                    sectionId = lib.id,
                    title = "${config.name} · ${lib.name}",
                    type = lib.type,
                    items = playable,
                    totalCount = totalCount.takeIf { it > 0 } ?: playable.size,
                )
            }
        }
    }
    val rows = sectionJobs.awaitAll().filterNotNull()
    if (rows.isEmpty()) {
        val clientError = when (config.type) {
            ServerType.JELLYFIN, ServerType.EMBY -> repo.jellyfinEmbyClient.lastError(config.id)
            ServerType.PLEX -> repo.plexClient.lastError(config.id)
        }
        if (repo.isAuthFailure(config, clientError)) {
            synchronized(authFailures) { authFailures.add(config) }
        }
        // The client's last error takes priority; with no error and 3 empty libraries, the message
        // reads "found 3 libraries…".
        val diagnostic = clientError
            ?: if (componentLibraries.isNotEmpty()) {
                "${config.name}: found ${componentLibraries.size} libraries, all returned 0 playable items."
            } else "${config.name}: no Movie or TV libraries returned."
        synchronized(serverDiagnostics) { serverDiagnostics.add(diagnostic) }
    }
    return rows
}
