package tv.mitalin.iptv.data

import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Channel

/**
 * Builds a synced plan's channel list while the catalogue is visited, one call per channel. A
 * channel keeps its override (guide source and offset) found by stream id, or else by its old
 * stream key (its tvg id), while that source is still selected; otherwise it maps to its own tvg
 * id ([m3uIds] first). Channels with neither are left out. [exact] is set once the catalogue had
 * channels to match.
 */
internal class ChannelMatchVisitor(
    private val exact: Ref.BooleanRef,
    private val legacyKeys: LinkedHashMap<String, SyncedEpgChannel>?,
    private val oldChannels: Map<String, SyncedEpgChannel>,
    private val streamIdMap: Map<Int, SyncedEpgChannel>,
    private val m3uIds: Map<Int, String>,
    private val synced: HashSet<String>,
    private val result: ArrayList<SyncedEpgChannel>,
) : (Channel) -> Boolean {
    override fun invoke(channel: Channel): Boolean {
        exact.element = true
        val tvgId = (m3uIds[channel.streamId] ?: channel.tvgId)?.trim()?.takeIf { it.isNotEmpty() }
        val override = streamIdMap[channel.streamId] ?: tvgId?.let { oldChannels[it] }
        val mapped = when {
            override != null && (override.sourceId == null || override.sourceId in synced) ->
                override.copy(streamId = channel.streamId, streamKey = tvgId ?: override.streamKey)
            tvgId != null -> SyncedEpgChannel(channel.streamId, tvgId, streamKey = tvgId)
            else -> return true
        }
        if (override != null && tvgId != null) legacyKeys?.put(tvgId, mapped)
        result.add(mapped)
        return true
    }
}
