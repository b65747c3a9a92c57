/*
 * Describes one category entry; every flag defaults to false, so a plain category needs only an id
 * and a name.
 */
package tv.mitalin.iptv.data.model

data class Category(
    val categoryId: String,
    val categoryName: String,
    val parentId: Int = 0,
    val isFavouritesPin: Boolean = false,
    val isAllChannelsPin: Boolean = false,
    val isRecentPin: Boolean = false,
    val isHeader: Boolean = false,
    val isExpanded: Boolean = false,
    val playlistId: Long? = null,
    val originalCategoryId: String = "",
    val customOwnerPlaylistId: Long? = null,
)
