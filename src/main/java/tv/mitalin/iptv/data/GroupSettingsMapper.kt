/*
 * Defines two function objects for use as mappers. One builds a channel's EPG key from a
 * SyncedEpgPlan for a fixed playlist. The other rewrites group settings from a list of (playlist
 * id, stream id) assignments.
 */
package tv.mitalin.iptv.data

internal class SyncedEpgChannelKeyMapper(
    private val plan: SyncedEpgPlan,
    private val playlistId: Long,
) : (SyncedEpgChannel) -> String {
    override fun invoke(channel: SyncedEpgChannel): String =
        plan.key(playlistId, channel.streamId, channel.tvgId)
}

internal class GroupSettingsMapper(
    private val assignments: List<Pair<Long, Int>>,
    private val playlistId: Long,
) : (GroupSettingsManager.GroupSettings) -> GroupSettingsManager.GroupSettings {
    override fun invoke(settings: GroupSettingsManager.GroupSettings): GroupSettingsManager.GroupSettings {
        val distinctAssignments = assignments.distinct()
        // Only the current playlist's stream ids become addedStreamIds. For example,
        // [(1,5),(2,7),(1,5)] with playlist 1 gives [5].
        val streamIds = distinctAssignments
            .filter { (id, _) -> id == playlistId }
            .map { (_, streamId) -> streamId }
            .distinct()
        val liveStreamIds = streamIds.toHashSet()
        // Keys are only kept when channels from other playlists are part of the group.
        val keys = if (distinctAssignments.isNotEmpty() && distinctAssignments.any { (id, _) -> id != playlistId }) {
            // In that example playlist 2 appears, so keys are built for both distinct pairs,
            // including the current playlist's own.
            distinctAssignments.map { (id, streamId) ->
                IptvSettings.formatKey(streamId, id)
            }
        } else emptyList()
        return settings.copy(
            addedStreamIds = streamIds,
            removedStreamIds = if (settings.isCustomGroup) {
                emptyList()
            } else {
                // Streams that are added again are dropped from removals, so none is both added
                // and removed. Custom groups keep no removals at all.
                settings.removedStreamIds.filter { it !in liveStreamIds }
            },
            addedChannelRefs = keys,
        )
    }
}
