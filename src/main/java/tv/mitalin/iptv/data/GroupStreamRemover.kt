/*
 * Rebuilds a group's settings without one channel key. It lists the group's key pairs and drops
 * the pair that matches both excluded values. It then splits the remaining pairs into plain ids
 * for playlistId and formatted cross-playlist references.
 */
package tv.mitalin.iptv.data

class GroupStreamRemover(
    private val settingsManager: GroupSettingsStore,
    private val playlistId: Long,
    private val excludedStreamId: Long,
    private val excludedPlaylistId: Int
) : Function1<GroupSettingsManager.GroupSettings, GroupSettingsManager.GroupSettings> {
    override fun invoke(settings: GroupSettingsManager.GroupSettings): GroupSettingsManager.GroupSettings {
        val pairs = GroupSettingsStore.buildChannelKeys(playlistId, settings)
            .filter { (streamId, pId) -> streamId != excludedStreamId || pId != excludedPlaylistId }
            
        // addedStreamIds takes the second value of each pair whose first equals playlistId,
        // without duplicates. Custom groups get an empty removal list. The excluded id is added to
        // removedStreamIds only when excludedStreamId equals playlistId.
        return settings.copy(
            addedStreamIds = pairs
                .filter { it.first == playlistId }
                .map { it.second.toInt() }
                .distinct(),
            removedStreamIds = if (settings.isCustomGroup) {
                emptyList()
            } else if (excludedStreamId == playlistId) {
                (settings.removedStreamIds + excludedPlaylistId).distinct()
            } else {
                settings.removedStreamIds
            },
            addedChannelRefs = if (pairs.isEmpty() || pairs.all { it.first == playlistId }) {
                emptyList()
            } else {
                pairs.map { (streamId, pId) -> IptvSettings.formatKey(pId.toInt(), streamId) }
            }
        )
    }
}
