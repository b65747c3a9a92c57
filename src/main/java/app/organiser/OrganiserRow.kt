package app.organiser

/**
 * One organiser list entry. The id "__favourites__" marks the favourites row.
 */
data class Row(
    val id: String,
    val title: String,
    val subtitle: String,
    val hidden: Boolean,
    val favourite: Boolean = false,
    val logo: String? = null,
    val isCustomGroup: Boolean = false,
)
