package tv.mitalin.iptv.data.db

/**
 * One favourited channel.
 */
data class FavouriteEntity(
    val uniqueId: String,
    val playlistId: Long,
    val streamId: Int,
    val name: String,
    val logoUrl: String?,
    val categoryId: String,
    val addedAtUnix: Long,
    /** XMLTV channel id of the channel. */
    val tvgId: String? = null,
    val tvArchive: Int = 0,
    val tvArchiveDuration: Int = 0,
)
