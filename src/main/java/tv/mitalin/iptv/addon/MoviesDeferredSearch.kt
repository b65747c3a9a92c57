/*
 * Searches addon catalogs for the term, restricted to the "movie" type.
 */
package tv.mitalin.iptv.addon

internal suspend fun AddonRepository.searchMovies(term: String): List<MetaPreview> =
    searchCatalog("movie", term)
