package tv.mitalin.iptv.data.db

/**
 * One persisted bookmark.
 */
data class MyListEntity(
    val contentId: String,
    val title: String,
    val kind: String,
    val itemId: Int,
    val playlistId: Long,
    val posterUrl: String?,
    val addedAtUnix: Long,
)
