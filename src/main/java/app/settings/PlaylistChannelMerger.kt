package app.settings

import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

/**
 * Reloads the requested channels of every known playlist and stores them in
 * [mergedChannels], keyed by playlist id and channel id. Playlists that fail
 * to load are skipped.
 */
internal class PlaylistChannelMerger(
    private val channelsByPlaylist: Map<Long, List<Pair<*, Int>>>,
    private val playlistsById: Map<Long, PlaylistEntity>,
    private val channelRefresher: ChannelCache,
    private val mergedChannels: HashMap<Pair<Long, Int>, Channel>
) {
    /**
     * Playlists missing from playlistsById are skipped. Pairs from different playlists never
     * collide because each key includes the playlist id.
     */
    suspend fun merge() {
        for ((pid, entries) in channelsByPlaylist) {
            val playlist = playlistsById[pid] ?: continue
            // A set, so a channel listed twice is requested once.
            val ids = HashSet<Int>()
            for (entry in entries) {
                ids.add(entry.second)
            }
            // An exception or null result skips only this playlist; entries already merged stay.
            val result = runCatching { channelRefresher.getChannelsByIds(playlist, ids, false) }.getOrNull() ?: continue
            result.forEach { (id, channel) ->
                mergedChannels[Pair(pid, id)] = channel.copy(playlistId = pid)
            }
        }
    }
}
