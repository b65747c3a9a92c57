/*
 * Sets the time offset of one EPG feed inside a playlist's synced guide plan, then re-applies the
 * playlist's EPG source selections. Nothing is written when the playlist has no saved plan.
 */
package app.settings

import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class EpgFeedDurationUpdater(
    private val activity: SettingsHubActivity,
    private val entity: PlaylistEntity,
    private val sourceId: String,
    private val minutes: Int?,
) : suspend () -> Any? {
    override suspend operator fun invoke() {
        val registry = EpgSourceRegistry.get(activity)
        // A null minutes throws here; e.g. 90 is accepted, while 1500 fails the range check below
        // with IllegalArgumentException.
        val offset = minutes!!
        // Offsets are limited to one day in either direction.
        require(offset in -1440..1440)
        val store = SyncedEpgStore.get(registry.context)
        val plan = store.getPlan(entity.id)
        if (plan != null) {
            // Only the feed whose id matches sourceId gets the new offset; the rest are copied as
            // they are.
            val feeds = plan.feeds.map { feed ->
                if (feed.id == sourceId) feed.copy(offset = offset) else feed
            }
            store.savePlan(entity.id, plan.copy(feeds = feeds))
            val sourceIds = registry.getSourcesForPlaylist(entity.id).map { it.id }
            // Passes the ids of every source registered for the playlist, with both flags true.
            registry.setPlaylistSelections(entity.id, sourceIds, true, true)
        }
    }
}
