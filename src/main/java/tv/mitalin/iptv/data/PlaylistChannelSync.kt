/*
 * Replays stored channel entries against the live channel lists of active playlists. Entries are
 * grouped by playlist id, each playlist's channels are indexed by stream id, and each matched
 * channel and entry pair is passed to ChannelEntryProcessor.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase

class PlaylistChannelSync(private val context: Context) {
    suspend fun sync() {
        val entries = ChannelEntryStore(context).getEntries()
        // Nothing is loaded when there are no entries or the sync preference is off.
        if (entries.isEmpty() || !SyncPreferences(context).isEnabled()) {
            return
        }
        val database = AppDatabase.getInstance(context)
        val repository = ChannelRepository.getInstance(context)
        val playlists = database.playlistDao().getActivePlaylists().associateBy { it.id }
        val entriesByPlaylist = entries.groupBy { it.playlistId }
        for ((playlistId, playlistEntries) in entriesByPlaylist) {
            // Entries for a playlist that is not active are skipped, as are entries whose stream
            // id has no channel.
            val playlist = playlists[playlistId] ?: continue
            // Match each entry to the playlist's channel with the same stream id.
            val channels = repository.getChannels(playlist).associateBy { it.streamId }
            for (entry in playlistEntries) {
                val channel = channels[entry.streamId] ?: continue
                ChannelEntryProcessor.process(context, channel, entry, null)
            }
        }
    }
}
