/*
 * Picks the guide category for a browsed channel: it looks the channel up through the owner's view
 * model, then hands the chosen category to the owner. If another category load started during the
 * lookup, it does nothing.
 */
package app.epg2

import tv.mitalin.iptv.data.model.Category

internal class CategorySelector(private val owner: EpgGuideDialog, private val playlistId: Long, private val channelNumber: Int, private val categories: List<Category>) {
    suspend fun select() {
        val loadId = owner.categoryLoadId
        val browsedChannel = owner.viewModel.findChannel(playlistId, channelNumber)
        if (loadId != owner.categoryLoadId) return
        // Tries the channel's own category, then any non-header category of the playlist, then any
        // non-header at all. The last step throws if every category is a header.
        val matched = categories.firstOrNull { category -> category.playlistId == playlistId && category.originalCategoryId == browsedChannel?.categoryId && !category.isHeader }
                ?: categories.firstOrNull { category -> category.playlistId == playlistId && !category.isHeader }
                ?: categories.first { category -> !category.isHeader }
        owner.setCategory(matched, false, playlistId to channelNumber)
    }
}
