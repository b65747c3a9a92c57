/*
 * Turns the stored entries for one playlist and query into ChannelEntry rows with display names
 * and playlist labels. Entries are grouped by playlist id, so each visible playlist's channels are
 * loaded once. Names are resolved only for referenced stream ids, and missing names or labels fall
 * back to placeholders.
 */
package app.settings

import android.content.Context
import tv.mitalin.iptv.data.ChannelGroupStore
import tv.mitalin.iptv.data.ChannelNameResolver
import tv.mitalin.iptv.data.ChannelRepository
import tv.mitalin.iptv.data.PlaylistFilter
import tv.mitalin.iptv.data.db.AppDatabase

internal class ChannelLabelLoader(
    private val context: Context,
    private val provider: ChannelGroupStore,
    private val playlistId: Long,
    private val query: String
) {
    suspend fun run(): List<ChannelEntry> {
        val database = AppDatabase.getInstance(context)
        val filter = PlaylistFilter(context)
        val playlists = database.playlistDao().getActivePlaylists()
        // Only active playlists that pass the filter are in this map. Entries from any other
        // playlist get no name lookup and the label "Playlist".
        val playlistsById = filter.visible(playlists).associateBy { it.id }
        val nameResolver = ChannelNameResolver(context)
        // Each entry is a (playlist id, stream id) pair; the playlist id may differ from
        // playlistId.
        val entries = ChannelGroupStore.toChannelRefs(playlistId, provider.readEntries(query, playlistId))
        val repository: ChannelRepository = ChannelRepository.getInstance(context)
        // Keyed by the pair because the same stream id can appear in more than one playlist.
        val names = HashMap<Pair<Long, Int>, String>()
        for ((key, value) in entries.groupBy { it.first }) {
            val entity = playlistsById[key] ?: continue
            // A set keeps the membership test per loaded channel cheap.
            val streamIds = value.map { it.second }.toSet()
            repository.loadChannels(entity).forEach { channel ->
                if (channel.streamId in streamIds) {
                    names[Pair(key, channel.streamId)] = nameResolver.resolve(key, channel.streamId, channel.name)
                }
            }
        }
        // The output keeps the order and count of entries, duplicates and skipped playlists
        // included. For example, stream 42 with no resolved name becomes "Channel #42".
        return entries.map { match ->
            val channelPlaylistId = match.first
            val streamId = match.second
            ChannelEntry(
                streamId,
                channelPlaylistId,
                names[Pair(channelPlaylistId, streamId)] ?: "Channel #$streamId",
                playlistsById[channelPlaylistId]?.label ?: "Playlist"
            )
        }.toList()
    }
}
