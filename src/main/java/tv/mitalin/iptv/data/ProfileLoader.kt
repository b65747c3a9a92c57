/*
 * ProfileLoader gathers a profile's per-device state into a single ProfileManager.ProfilePayload.
 * The sources are the database, the channel-state store, the playlist settings, the group orders
 * and the group settings. All reads run on the IO dispatcher.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase

internal class ProfileLoader(private val repository: ProfileRepository) {

    /**
     * The stores are created fresh on every call from the repository's context, so each load
     * reflects what they hold at that moment.
     */
    suspend fun load(): ProfileManager.ProfilePayload = withContext(Dispatchers.IO) {
        val ctx = repository.context
        val db = AppDatabase.getInstance(ctx)
        val state = ChannelStateStore(ctx)
        val settings = PlaylistSettingsStore(ctx)
        val order = GroupOrderStore(ctx)
        val groups = GroupSettingsStore(ctx)
        val allPlaylists = db.playlistDao().getAllOrdered()
        val groupSettings = groups.getAllSettings()
        // Despite their names, these two sets hold hidden and blocked stream ids, and they are
        // passed on as channel ids.
        val excludedGroupIds = state.getHiddenStreamIds().toSet()
        val blockedGroupIds = state.getBlockedStreamIds().toSet()
        // There is one lookup per ordered playlist, keyed by playlist id; with no playlists, all
        // three per-playlist maps are empty.
        val excludedGroupIdsByPlaylist =
            allPlaylists.associate { it.id to settings.getHiddenGroupIds(it.id) }
        val blockedGroupIdsByPlaylist =
            allPlaylists.associate { it.id to settings.getBlockedGroupIds(it.id) }
        val liveGroupOrderByPlaylist =
            allPlaylists.associate { it.id to order.getLiveOrder(it.id) }
        // The VOD and series orders are fetched whole by type, not per playlist.
        val vodGroupOrder = order.getAllOrders("vod")
        val seriesGroupOrder = order.getAllOrders("series")
        val watchProgress = db.myListDao().getAll()
        // The first three positional values are always an empty list, an empty set and null.
        ProfileManager.ProfilePayload(
            emptyList(),
            emptySet(),
            null,
            hiddenChannelIds = excludedGroupIds,
            blockedChannelIds = blockedGroupIds,
            hiddenGroupIds = excludedGroupIdsByPlaylist,
            blockedGroupIds = blockedGroupIdsByPlaylist,
            groupOrder = liveGroupOrderByPlaylist,
            vodGroupOrder = vodGroupOrder,
            seriesGroupOrder = seriesGroupOrder,
            groupSettings = groupSettings,
            myList = watchProgress,
        )
    }
}
