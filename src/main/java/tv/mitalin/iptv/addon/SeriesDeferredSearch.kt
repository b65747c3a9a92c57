/*
 * Searches addon catalogs for the term, restricted to the "series" type.
 */
package tv.mitalin.iptv.addon

internal suspend fun AddonRepository.searchSeries(term: String): List<MetaPreview> =
    searchCatalog("series", term)
