package app.addon.ui

import tv.mitalin.iptv.addon.AddonRepository

class DiscoverPageFetcher(
    val controller: AddonDiscoverController,
    val initialCatalog: AddonRepository.DiscoverCatalog,
    val filter: String,
    val initialPage: Int,
) {
    // Prefers the controller's page loader and falls back to the repository; failures yield null
    suspend fun fetch() = runCatching {
        // A null result from onLoadMore also falls through to the repository.
        controller.onLoadMore?.invoke(initialCatalog, filter, initialPage)
            ?: controller.repository.fetchDiscoverPage(initialCatalog, filter, initialPage)
    }.getOrNull()
}
