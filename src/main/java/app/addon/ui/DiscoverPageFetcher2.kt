/*
 * Fetches page 0 of a discover catalog for a genre, preferring the onLoadMore callback with the
 * repository as fallback; any thrown error returns null.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonRepository

private suspend fun DiscoverFilterBar.fetchDiscoverPage2(
    catalog: AddonRepository.DiscoverCatalog,
    genre: String?
): Any? {
    return try {
        val loadMore = onLoadMore
        if (loadMore != null) {
            (loadMore(catalog, genre, 0) as List<*>?) ?: repository.fetchDiscoverPage(catalog, genre, 0)
        } else {
            repository.fetchDiscoverPage(catalog, genre, 0)
        }
    } catch (e: Throwable) {
        null
    }
}
