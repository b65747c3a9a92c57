package app.addon.ui

/**
 * Browse item for a category's "See All" entry, carrying the category's id, name, total count and
 * series flag, with no subtitle or badge. The key and title default to the id and name.
 */
data class SeeAllCategory(
    val categoryId: String = "",
    val categoryName: String = "",
    val totalCount: Int,
    val isSeries: Boolean = false,
    val categoryKey: String = categoryId,
    val categoryTitle: String = categoryName
) : BrowseItem() {
    override val subtitle: String? = null
    override val badge: String? = null
    override val actionLabel: String = "See All"
    override val isClickable: Boolean = false

    override fun toString(): String =
        "SeeAll(categoryId=$categoryId, categoryName=$categoryName, totalCount=$totalCount, isSeries=$isSeries, " +
            "categoryKey=$categoryKey, categoryTitle=$categoryTitle)"
}
