/*
 * Gathers every channel of the given playlists into result, tagging each with its playlist's label
 * and id and replacing its tvg id with the plan's key when that playlist has a plan.
 */
package app.epg2

import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

class PlaylistChannelCollector(
    private val playlists: List<PlaylistEntity>,
    private val planStore: SyncedEpgStore,
    private val channelSource: ChannelCache,
    private val keyMap: HashMap<String, String>,
    private val result: ArrayList<Channel>,
) {
    suspend fun run() {
        for (playlist in playlists) {
            val plan = planStore.getPlan(playlist.id)
            for (channel in channelSource.getChannels(playlist)) {
                var tvgId = channel.tvgId
                // Empty tvg ids count as missing, so the plan key or null is used.
                if (tvgId == null || tvgId.length <= 0) tvgId = null
                val s = plan?.key(playlist.id, channel.streamId, tvgId) ?: tvgId
                // Records plan key to original tvg id only when both exist and differ; a repeated
                // key keeps the last one seen.
                if (s != null && tvgId != null && s != tvgId) {
                    keyMap[s] = tvgId
                }
                val id = playlist.id
                val channel1 = channel.copy(
                    tvgId = s,
                    sourceLabel = playlist.label,
                    playlistId = id,
                )
                result.add(channel1)
            }
        }
    }
}
