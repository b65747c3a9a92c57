package app.epg2

import tv.mitalin.iptv.data.model.Channel

/** Narrows the guide channels to the selected playlist and group. */
object EpgFilterResolver {
    /**
     * A null playlist id keeps every playlist. An empty group id, or one that no longer names a
     * group in [categoryEpgChannels] (group titles keyed "playlistId:categoryId"), keeps every
     * group, so a removed group falls back to all channels.
     */
    fun filterChannels(
        channels: List<Channel>,
        selectedPlaylistId: String?,
        selectedCategoryId: String,
        categoryEpgChannels: Map<String, String>,
    ): List<Channel> {
        val groupKnown = selectedCategoryId.isNotEmpty() && categoryEpgChannels.containsKey(selectedCategoryId)
        return channels.filter { channel ->
            (selectedPlaylistId == null || channel.playlistId.toString() == selectedPlaylistId) &&
                (!groupKnown || "${channel.playlistId}:${channel.categoryId}" == selectedCategoryId)
        }
    }
}
