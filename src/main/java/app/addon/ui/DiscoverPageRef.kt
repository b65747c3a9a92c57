/*
 * Callable wrapper that passes a catalog, search query and skip offset straight to the server
 * repository's discover-page fetch.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.server.ServerRepository

internal class DiscoverPageRef(
    private val receiver: ServerRepository,
) {
    suspend operator fun invoke(
        catalog: AddonRepository.DiscoverCatalog,
        query: String,
        skip: Int,
    ) = this.receiver.fetchDiscoverPage(catalog, query, skip)
}
