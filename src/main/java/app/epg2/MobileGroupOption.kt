package app.epg2

/**
 * Holds a category id, its display name and a count.
 */
data class MobileGroupOption(
    val categoryId: String?,
    val displayName: String,
    val count: Int
)
