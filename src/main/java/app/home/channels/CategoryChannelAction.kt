/*
 * Wraps a category action as a no-argument function: mode 0 calls selectCategory with the category
 * and channel, and any other mode calls openCategory with the channel's playlist and stream ids.
 */
package app.home.channels

import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

class CategoryChannelAction(
    private val activity: TvHomeActivity,
    private val category: Category,
    private val channel: Channel,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> activity.selectCategory(category, channel)
            else -> {
                // Favourites pins open under a fixed id and name; other categories use their
                // original id and their trimmed name.
                val categoryId = if (category.isFavouritesPin) "__favourites__" else category.originalCategoryId
                val categoryName = if (category.isFavouritesPin) "Favourites" else category.categoryName.trim()
                activity.openCategory(channel.playlistId, categoryId, categoryName, channel.streamId)
            }
        }
    }
}
