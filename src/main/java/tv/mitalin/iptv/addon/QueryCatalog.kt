/*
 * Searches one addon catalog for a term and turns any thrown failure or null result into an empty
 * list.
 */
package tv.mitalin.iptv.addon

private suspend fun queryCatalog(
    addon: AddonRepository.Addon,
    catalog: AddonCatalog,
    searchTerm: String,
): List<MetaPreview> = runCatching {
    // The term is sent as the catalog's "search" extra.
    StremioClient.fetchCatalog(
        baseUrl = addon.url,
        type = catalog.type,
        catalogId = catalog.id,
        extras = mapOf("search" to searchTerm),
    )
}
    .getOrNull()
    .orEmpty()
