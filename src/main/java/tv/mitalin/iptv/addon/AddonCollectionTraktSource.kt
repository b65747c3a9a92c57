package tv.mitalin.iptv.addon

/**
 * Every field has a default, so Kotlin also generates a no-argument constructor.
 */
data class AddonCollectionTraktSource(
    val title: String = "",
    val traktListId: Long = 0L,
    val mediaType: String = "movie",
    /** Sort key and direction used when reading the Trakt list. */
    val sortBy: String = "rank",
    val sortHow: String = "asc"
)
