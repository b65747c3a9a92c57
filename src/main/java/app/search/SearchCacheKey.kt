/*
 * Fields that together identify one cached set of search results.
 */
package app.search

data class SearchCacheKey(
    val query: String,
    val playlistId: Long?,
    val extended: Boolean,
    val scope: String,
)
