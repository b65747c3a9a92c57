package app.search

/** One group whose title matched the query. */
data class MatchedGroup(
    val playlistId: Long,
    val categoryId: String,
    val categoryName: String,
    val playlistLabel: String,
)
