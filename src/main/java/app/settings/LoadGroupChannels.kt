/*
 * Builds the channel list shown for one group of a playlist, together with the hidden stream ids.
 * It starts from the cached playlist channels in the category, with stored overrides applied, or
 * from nothing for a custom group. It then adds channel refs that were added by hand, which may
 * come from other active playlists. Refs missing from the cache are fetched per playlist on the IO
 * dispatcher. Finally it applies the group's sort mode.
 */
package app.settings

import app.player.ChannelComparator
import app.playlist.SortOrderComparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class LoadGroupChannels(
    private val activity: SettingsHubActivity,
    private val repository: GroupSettingsStore,
    private val playlist: PlaylistEntity,
    private val categoryId: String,
    private val hiddenKeys: ChannelStateStore,
    private val sortComparator: ChannelNameStore,
) {
    suspend fun load(): Pair<List<Channel>, Set<*>> {
        val repo = ChannelCache.getInstance(activity)
        val playlistId = playlist.id
        val settings = repository.getSettings(categoryId, playlistId)
        // A custom group owns no category channels, so it is built only from its added refs.
        var channels: List<Channel> = if (settings.isCustomGroup) {
            emptyList()
        } else {
            val allChannels = withContext(Dispatchers.IO) {
                val channelList = mutableListOf<Channel>()
                channelList.addAll(repo.getChannels(playlist))
                channelList
            } as List<Channel>
            // The map is keyed by streamId alone, and a duplicate id keeps the last channel.
            val channelMap = allChannels.associateBy { it.streamId }
            val base = allChannels.filter { it.categoryId == categoryId }
            repository.applyChannelOverrides(playlistId, categoryId, base, channelMap)
        }
        if (settings.isCustomGroup || settings.addedChannelRefs.isNotEmpty()) {
            // If the activity has no playlists loaded, the active ones are read from the database.
            // Either way, only active playlists are kept.
            val playlistsSnapshot = activity.playlists.ifEmpty {
                AppDatabase.getInstance(activity).playlistDao().getActivePlaylists()
            }.filter { it.isActive }
            var playlistsById = playlistsSnapshot.associateBy { it.id }
            // The current playlist is always present, even if it is inactive, and it replaces any
            // entry with the same id.
            playlistsById = playlistsById + Pair(playlist.id, playlist)
            val addedKeys = GroupSettingsStore.getAllChannelRefs(playlist.id, settings)
            val cachedByKey = HashMap<Pair<Long, Int>, Channel>(addedKeys.size)
            channels.forEach { ch -> cachedByKey[Pair(ch.playlistId, ch.streamId)] = ch }
            // For example, refs (5,10), (5,11) and (7,3) that are not cached become {5:
            // [(5,10),(5,11)], 7: [(7,3)]}.
            val missingByPlaylist = addedKeys
                .filter { it !in cachedByKey }
                .groupBy { it.first }
            if (missingByPlaylist.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    // The merger gets cachedByKey, which is read again below. Refs still missing
                    // from it after this step are dropped by mapNotNull.
                    PlaylistChannelMerger(
                        missingByPlaylist,
                        playlistsById,
                        repo,
                        cachedByKey,
                    ).merge()
                }
            }
            if (settings.isCustomGroup) {
                // A custom group keeps the order of its added refs.
                channels = addedKeys.mapNotNull { cachedByKey[it] }
            } else {
                val baseKeys = channels.map { Pair(it.playlistId, it.streamId) }.toHashSet()
                // Refs already among the base channels are skipped, so extras are appended after
                // the base list with no duplicates.
                val extraKeys = addedKeys.filter { !baseKeys.contains(it) }
                val extraChannels = extraKeys.mapNotNull { cachedByKey[it] }
                channels = channels + extraChannels
            }
        }
        if (settings.sortMode == 3) {
            if (settings.isCustomGroup && settings.addedChannelRefs.isNotEmpty() && settings.manualOrder.isEmpty()) {
                // preserve appended order when no manual order exists
            } else if (settings.manualOrder.isNotEmpty()) {
                // For manualOrder [a, b, c], the index map is a→0, b→1, c→2. A ref listed twice
                // keeps its last index.
                val orderIndex = settings.manualOrder.withIndex().associate { (idx, ref) -> ref to idx }
                channels = channels.sortedWith(SortOrderComparator(LinkedHashMap(orderIndex), 10) as Comparator<Channel>)
            }
        } else if (settings.sortMode == 1) {
            // Sort mode 1 orders channels by name through the name store. Any other mode keeps the
            // order built above.
            channels = channels.sortedWith(ChannelComparator(sortComparator,1))
        }
        return Pair(channels, hiddenKeys.getHiddenStreamIds())
    }
}
