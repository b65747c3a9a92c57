/*
 * Builds one playlist's organiser snapshot while holding a shared mutex, and fails with an
 * IllegalStateException when the active policy denies settings access. Channels come from the
 * channel cache and lose blocked groups, policy-blocked categories, PIN-locked categories and
 * individually blocked streams. Categories come from the catalogue cache plus the channels' own
 * category ids, are merged through the group store, and are filtered the same way except for
 * per-stream blocks. Hidden channels, favourites, custom names, per-group settings, saved group
 * order and the EPG plan are then gathered into a PlaylistSnapshot.
 */
package app.organiser

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.sync.withLock
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.CachedIds
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SharedInstanceHolder
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category

internal class ChannelSnapshotLoader(
    private val provider: PlaylistRepository,
    private val playlist: PlaylistEntity,
) {
    suspend fun load(): PlaylistSnapshot =
        SharedInstanceHolder.instance.withLock {
            val context = provider.context
            val profile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            check(ParentalControl(context).activePolicy().canAccessSettings) { "Settings are restricted on this profile." }
            val policy = ParentalControl(context).activePolicy()
            val settings = PlaylistSettingsStore(context)
            val parentalControl = ParentalPinStore(context)
            val blockedPrefs = context.getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
            val blockedIds = blockedPrefs.getStringSet("blocked_stream_ids", emptySet()) ?: emptySet()
            // Reuse the converted set while the stored set is still the same instance
            val blockedKeys = ChannelStateStore.blockedCache.takeIf { it?.raw === blockedIds }?.value ?: blockedIds.toSet().also {
                ChannelStateStore.blockedCache = CachedIds(blockedIds, it)
            }
            // A channel is dropped if any of the four checks matches. Stream keys have the form
            // "playlistId-streamId", so playlist 3, stream 1205 gives "3-1205". Policy keys use a
            // colon instead, as in "3:<categoryId>".
            val channels = ChannelCache.getInstance(context).getChannelsOrFetch(playlist)
                .filterNot {
                    settings.isBlockedGroup(it.categoryId, playlist.id) ||
                        policy.blocks("${playlist.id}:${it.categoryId}") ||
                        parentalControl.isCategoryLocked(it.categoryId) ||
                        "${playlist.id}-${it.streamId}" in blockedKeys
                }
            val groupStore = GroupSettingsStore(context)
            val stored = CatalogueCache(context).getCategories(playlist.id).orEmpty()
            // Each channel's category id is used as both id and name, so groups that appear only
            // on channels are still listed.
            val channelCategories = channels.map { Category(it.categoryId, it.categoryId, playlistId = playlist.id) }
            // distinctBy keeps the first occurrence, so a stored category wins over a
            // channel-derived one with the same id.
            val rawGroups = (stored + channelCategories).distinctBy { it.categoryId }
            val mergedGroups = groupStore.mergeCategories(playlist.id, rawGroups)
                .filterNot {
                    settings.isBlockedGroup(it.categoryId, playlist.id) ||
                        policy.blocks("${playlist.id}:${it.categoryId}") ||
                        parentalControl.isCategoryLocked(it.categoryId)
                }
            val names = ChannelNameStore(context)
            val hiddenPrefs = context.getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
            val hiddenIds = hiddenPrefs.getStringSet("hidden_stream_ids", emptySet()) ?: emptySet()
            // Uses the same identity-based reuse as the blocked set, with its own cache slot.
            val hiddenKeys = ChannelStateStore.hiddenCache.takeIf { it?.raw === hiddenIds }?.value ?: hiddenIds.toSet().also {
                ChannelStateStore.hiddenCache = CachedIds(hiddenIds, it)
            }
            val favourites = AppDatabase.getInstance(context).favouriteDao().observeAllSnapshot()
                .filter { it.playlistId == playlist.id }
                .map { it.streamId }
            val favouriteSettings = groupStore.getSettings("__favourites__", playlist.id)
            // New favourites are appended after a manual order, in database order. For example,
            // manualOrder [7, 2] with favourites [2, 5] gives [7, 2, 5]. Ids in manualOrder that
            // are no longer favourites are kept.
            val favouriteOrder = if (favouriteSettings.manualOrder.isNotEmpty()) {
                (favouriteSettings.manualOrder + favourites).distinct()
            } else {
                favourites
            }
            // The favourites entry is added last, so it replaces any category whose id is
            // "__favourites__".
            val groupSettings = (mergedGroups.associate {
                it.categoryId to groupStore.getSettings(it.categoryId, playlist.id)
            } + ("__favourites__" to favouriteSettings.copy(manualOrder = favouriteOrder))).toMutableMap()
            // An empty string stands for no signed-in session.
            val sessionEmail = AccountSessionStore(context).readSession()?.email.orEmpty()
            val gson = Gson()
            PlaylistSnapshot(
                playlist = playlist,
                profile = profile,
                account = sessionEmail,
                categories = mergedGroups,
                channels = channels,
                hiddenGroups = settings.getHiddenGroupIds(playlist.id),
                hiddenChannels = channels.filter { "${playlist.id}-${it.streamId}" in hiddenKeys }.map { it.streamId }.toSet(),
                favourites = favourites.toSet(),
                names = channels.mapNotNull { channel -> names.getName(playlist.id, channel.streamId, "").takeIf { it.isNotEmpty() }?.let { channel.streamId to it } }.toMap(LinkedHashMap()),
                groups = LinkedHashMap(groupSettings),
                groupOrder = context.getSharedPreferences("group_order", Context.MODE_PRIVATE)
                    .getString("playlist_${playlist.id}", null)
                    ?.let {
                        // A malformed stored order becomes an empty list instead of failing the
                        // whole load.
                        runCatching { gson.fromJson<List<String>>(it, object : com.google.gson.reflect.TypeToken<List<String>>() {}.type) }
                            .getOrDefault(emptyList())
                    }
                    .orEmpty(),
                epg = SyncedEpgStore.get(context).getPlan(playlist.id),
            )
        }

}
