package app.search

internal data class SearchCacheKey(
    val query: String,
    val playlistId: Long?,
    val extended: Boolean,
)
