/*
 * Search request value: query, optional playlist id and type, compared field by field.
 */
package app.search

data class SearchScope(
    val query: String,
    val playlistId: Long?,
    val type: SearchType
)
