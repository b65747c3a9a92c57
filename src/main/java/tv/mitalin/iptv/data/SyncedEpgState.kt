/*
 * Keeps a synced EPG plan with its channels grouped by normalized tvg id, plus a pinned-channel
 * map. sourceKeysExcluding queries the groups, and copy and copyPinnedFrom carry the pins forward.
 */
package tv.mitalin.iptv.data

class SyncedEpgState(
    val planId: Long,
    val plan: SyncedEpgPlan,
    val generatedAt: Long,
    val protectedAutomatic: Set<String>,
    val sourceLabel: String,
    val keptKeys: Set<String>,
    val channelsByTvgId: Map<String, List<SyncedEpgChannel>> =
        buildChannelsByTvgId(plan)
) {
    /**
     * Stream id -> the feed that first supplied it. Not a constructor parameter, so copy() and
     * copyPinnedFrom must carry it over explicitly.
     */
    val pinnedChannels = mutableMapOf<Int, String>()

    /**
     * Clears the map first, so the result replaces the current pins rather than merging with them.
     */
    fun copyPinnedFrom(previous: SyncedEpgState) {
        pinnedChannels.clear()
        pinnedChannels.putAll(previous.pinnedChannels)
    }

    /**
     * Collects non-empty keys where any channel has a sourceId equal to feedId, or has no sourceId
     * and a plan key missing from keptKeys.
     */
    fun sourceKeysExcluding(feedId: String): HashSet<String> =
        channelsByTvgId.mapNotNull { (tvgId, channels) ->
            tvgId.takeIf { key ->
                key.isNotEmpty() &&
                    channels.any {
                        it.sourceId == feedId ||
                            (
                                it.sourceId == null &&
                                    plan.key(planId, it.streamId, it.tvgId)
                                        !in keptKeys
                                )
                    }
            }
        }.toHashSet()

    /**
     * Reuses channelsByTvgId rather than rebuilding it from plan.
     */
    fun copy(): SyncedEpgState = SyncedEpgState(
        planId,
        plan,
        generatedAt,
        protectedAutomatic,
        sourceLabel,
        keptKeys,
        channelsByTvgId
    ).also { it.pinnedChannels.putAll(pinnedChannels) }

    companion object {
        private fun buildChannelsByTvgId(
            plan: SyncedEpgPlan
        ): Map<String, List<SyncedEpgChannel>> {
            // The dedup key is the trimmed lowercase tvg id, sourceId and offset, and the first
            // channel wins. So " BBC1" after "bbc1" with the same source and offset is dropped,
            // but with a different offset both are kept under "bbc1".
            val seen = HashSet<Triple<String, String?, Int?>>()
            val distinct = plan.channels.mapNotNull {
                val key = Triple(
                    it.tvgId.trim().lowercase(),
                    it.sourceId,
                    it.offset
                )
                it.takeIf { seen.add(key) }
            }
            val result = mutableMapOf<String, MutableList<SyncedEpgChannel>>()
            distinct.forEach {
                result.getOrPut(it.tvgId.trim().lowercase()) {
                    mutableListOf()
                }.add(it)
            }
            return result
        }
    }
}
