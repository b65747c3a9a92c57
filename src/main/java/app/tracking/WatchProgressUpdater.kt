/*
 * Marks one episode's playback as dismissed at watchedAt, drops its playback items, and passes the
 * dismissal map through TraktSyncCache.trimToLimit with 500.
 */
package app.tracking

internal class WatchProgressUpdater(
    private val episodeId: Long,
    private val watchedAt: Long,
) : (Snapshot) -> Snapshot {
    override fun invoke(snap: Snapshot): Snapshot {
        val ids = snap.dismissedPlaybackIds.toMutableMap()
        // A repeat dismissal overwrites the earlier timestamp.
        ids[episodeId] = watchedAt
        val filteredPlayback = snap.playbackItems.filter { it.playbackId != episodeId }
        return snap.copy(
            playbackItems = filteredPlayback,
            dismissedPlaybackIds = TraktSyncCache.trimToLimit(
                ids,
                500,
            ),
        )
    }
}
