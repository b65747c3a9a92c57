/*
 * Value key compared field by field: query, optional playlist id, extended flag.
 */
package app.search

data class TvCountScope(
    val query: String,
    val playlistId: Long?,
    val extended: Boolean,
)
