/*
 * Saves the favourite toggles from PlaylistOverrides into the database for the snapshot's
 * playlist. run first loads the playlist's stored favourites and inserts or deletes one row for
 * each toggled stream still present among the snapshot's channels. Only when reorder is set does
 * it reload the rows and rewrite their timestamps to follow the "__favourites__" manual order.
 */
package app.organiser

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.FavouriteEntity

// Writes the favourite toggles for the current playlist; when reordering, the stored
// timestamps are renumbered so the favourites follow the manual order
internal class FavouriteSyncJob(
    private val input: PlaylistSnapshot,
    private val database: AppDatabase,
    private val state: PlaylistOverrides,
    private val reorder: Boolean
) {
    suspend fun run() {
        val currentPlaylist = this.input.playlist
        val channels = this.input.channels
        val channelsById = channels.associateBy { it.streamId }
        // Stored rows are keyed by streamId, so a re-saved favourite keeps its original
        // addedAtUnix, and keeps its logo and tvgId when the channel lacks them.
        val existing = this.database.favouriteDao().observeAllSnapshot().filter { it.playlistId == currentPlaylist.id }.associateBy { it.streamId }
        val toggled: Map<Int, Boolean> = this.state.favourites
        for ((streamId, isFavourite) in toggled) {
            // Toggles for streams missing from the snapshot's channels are skipped, so they are
            // neither deleted nor inserted.
            val channel = channelsById[streamId] ?: continue
            if (!isFavourite) {
                // The key is the playlist id and stream id joined by a hyphen, the same form the
                // insert below writes.
                this.database.favouriteDao().deleteByUniqueId("${currentPlaylist.id}-$streamId")
            } else {
                val stored = existing[streamId]
                this.database.favouriteDao().insert(FavouriteEntity(
                    uniqueId = "${currentPlaylist.id}-$streamId",
                    playlistId = currentPlaylist.id,
                    streamId = streamId,
                    name = this.state.getChannelName(channel),
                    logoUrl = channel.logoUrl?.takeIf { it.isNotBlank() } ?: stored?.logoUrl,
                    categoryId = channel.categoryId,
                    addedAtUnix = stored?.addedAtUnix ?: (System.currentTimeMillis() / 1000),
                    tvgId = channel.tvgId ?: stored?.tvgId,
                    tvArchive = channel.tvArchive,
                    tvArchiveDuration = channel.tvArchiveDuration
                ))
            }
        }
        if (!this.reorder) return
        // The rows are read again after the writes, so new favourites are included and removed
        // ones are gone.
        val favouriteRows = this.database.favouriteDao().observeAllSnapshot().filter { it.playlistId == currentPlaylist.id }
        val manualOrder = this.state.manualOrders["__favourites__"]
           ?: this.input.groups["__favourites__"]?.manualOrder ?: emptyList()
        if (manualOrder.isEmpty() || favouriteRows.isEmpty()) return
        val indexByUniqueId = manualOrder.mapIndexed { index, uid -> uid to index }.toMap()
        // Streams absent from the manual order sort last. Because sortedBy is stable, they keep
        // their stored relative order.
        val orderedRows = favouriteRows.sortedBy { indexByUniqueId[it.streamId] ?: Int.MAX_VALUE }
        var baseTimestamp = System.currentTimeMillis() / 1000L
        // Timestamps count down by position. With a base of 1000, three rows get 1000, 999 and
        // 998, so the first stream in manual order has the largest value.
        orderedRows.forEachIndexed { position, favouriteEntity ->
            val channel = channelsById[favouriteEntity.streamId]
            val updatedFavourite = favouriteEntity.copy(
                name = channel?.let { this.state.getChannelName(it) } ?: favouriteEntity.name,
                logoUrl = channel?.logoUrl?.takeIf { it.isNotBlank() } ?: favouriteEntity.logoUrl,
                addedAtUnix = baseTimestamp - position
            )
            this.database.favouriteDao().insert(updatedFavourite)
        }
    }
}
