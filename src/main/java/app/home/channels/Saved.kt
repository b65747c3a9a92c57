package app.home.channels

import tv.mitalin.iptv.data.model.Channel

/**
 * Saved channel selection together with its display details.
 */
data class Saved(
    val categoryId: String,
    val playlistId: Long,
    val streamId: Int,
    val position: Int,
    val sidebarVisible: Boolean,
    val channelName: String?,
    val categoryName: String?,
    val streamUrl: String?,
    val logoUrl: String?,
    val userAgent: String?,
    val channelNumber: Int
) {
    /** Index of the saved channel in the given list, else the saved position clamped to the list */
    fun indexOfChannel(channels: List<Channel>): Int {
        // Match on playlistId and streamId. Otherwise fall back to the position clamped to the
        // list: position 9 with 5 channels gives 4, and an empty list gives 0.
        return channels.indexOfFirst { it.playlistId == playlistId && it.streamId == streamId }
            .takeIf { it >= 0 } ?: position.coerceIn(0, (channels.size - 1).coerceAtLeast(0))
    }
}
