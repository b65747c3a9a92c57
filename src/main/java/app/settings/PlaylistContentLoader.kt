/*
 * Builds what one playlist shows: channels from the channel cache minus those hidden by blocked
 * groups, parental policy, locked categories or per-channel blocks, and the categories that
 * survive the same checks. Categories come from the catalogue plus the channels' own ids, are
 * ordered by a saved id list, and each gets its channels and display name. Channel renames come
 * from a separate preferences file, and everything is returned as one PlaylistData.
 */
package app.settings

import android.content.Context
import app.compat.StreamHelper
import app.util.TextAndPrefUtils
import com.google.gson.Gson
import tv.mitalin.iptv.data.CachedIds
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import com.google.gson.reflect.TypeToken
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

/** Loads the visible channels and groups of a playlist. */
internal class PlaylistContentLoader(
    private val context: Context,
    private val playlist: PlaylistEntity,
    private val sourcePlaylistId: Long,
    private val skipCategoryId: String?,
) {

suspend fun load(): PlaylistData {
    val groupSettings    = GroupSettingsStore(context)
    val playlistSettings = PlaylistSettingsStore(context)
    val parentalControl  = ParentalPinStore(context)
    val parentalPolicy   = ParentalControl(context).activePolicy()

    // Blocked channels; the copied set is reused while the stored set is the same instance
    val prefs = context.getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
    val blockedRaw = prefs.getStringSet("blocked_stream_ids", emptySet()) ?: emptySet()
    val blockedCache = ChannelStateStore.blockedCache
    // The cache is shared through ChannelStateStore, so every loader reuses one copy until
    // preferences return a different set instance.
    val blocked = if (blockedCache == null || blockedCache.raw !== blockedRaw) {
        val newCache = CachedIds(blockedRaw, blockedRaw.toMutableSet())
        ChannelStateStore.blockedCache = newCache
        newCache.value
    } else {
        blockedCache.value
    }

    // Channels of the playlist, tagged with its id where they carry another one
    val rawChannels = ChannelCache.getInstance(context).getChannels(playlist)
    val channels = rawChannels.map { ch ->
        if (ch.playlistId != playlist.id) ch.copy(playlistId = playlist.id) else ch
    }

    // Filter channels
    val filteredChannels = channels.filter { channel ->
        val blockedGroup  = playlistSettings.isBlockedGroup(channel.categoryId, playlist.id)
        val parentalBlock = TextAndPrefUtils.isBlockedByPolicy(playlist.id, ":", channel.categoryId, parentalPolicy)
        val catLocked     = parentalControl.isCategoryLocked(channel.categoryId)
        // Block keys are the playlist id, a dash and the stream id: playlist 7, stream 42 gives
        // 7-42.
        val channelBlocked = "${playlist.id}-${channel.streamId}" in blocked
        !(blockedGroup || parentalBlock || catLocked || channelBlocked)
    }

    // Categories: the stored list plus one per category of the visible channels, deduplicated by id
    val apiCategories = CatalogueCache(context).getCategories(playlist.id).orEmpty()
    // Catalogue entries come first, so distinctBy keeps them; a channel category missing from the
    // catalogue gets its id as its name. Catalogue [A] with channels in A and B gives [A, B].
    val filteredCategories = apiCategories
        .plus(filteredChannels.map { ch ->
            Category(
                ch.categoryId, ch.categoryId,
                playlistId = playlist.id,
            )
        })
        .distinctBy { it.categoryId }

    // The checks repeat after the merge, so any category mergeCategories returns passes the same
    // filters as channels.
    val visibleCategories = groupSettings.mergeCategories(playlist.id, filteredCategories)
        .filterNot { playlistSettings.isBlockedGroup(it.categoryId, playlist.id) }
        .filterNot { TextAndPrefUtils.isBlockedByPolicy(playlist.id, ":", it.categoryId, parentalPolicy) }
        .filterNot { parentalControl.isCategoryLocked(it.categoryId) }

    val savedOrder = context
        .getSharedPreferences("group_order", Context.MODE_PRIVATE)
        .let { prefs ->
            val gson = Gson()
            val json = prefs.getString("playlist_${playlist.id}", null)
            // A missing key and JSON that fails to parse both yield an empty saved order.
            if (json == null) emptyList()
            else runCatching { gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) }
                .getOrDefault(emptyList())
        }

    // The skip category is dropped only when this playlist is the source playlist.
    val processedCategories = StreamHelper
        .mergeDistinctWithSaved(
            visibleCategories
                .filterNot { playlist.id == sourcePlaylistId && it.categoryId == skipCategoryId },
            savedOrder,
            { it.categoryId },
        )

    // Names are built from visibleCategories, so a skipped category still keeps one.
    val groupDisplayNames = visibleCategories.associate { cat ->
        cat.categoryId to groupSettings.getDisplayName(playlist.id, cat.categoryId, cat.categoryName)
    }

    // Insertion order follows processedCategories, and a category with no channels still gets an
    // entry from filterChannels.
    val channelsByCategory = LinkedHashMap<String?, List<Channel>>()
    val channelsBycat     = filteredChannels.groupBy { it.categoryId }
    processedCategories.forEach { category ->
        val group = channelsBycat[category.categoryId] ?: emptyList()
        channelsByCategory[category.categoryId] = groupSettings.filterChannels(
            category.categoryId, playlist.id, group, filteredChannels
        )
    }

    val prefsNames = context.getSharedPreferences("channel_names", Context.MODE_PRIVATE)
    val channelDisplayNames = filteredChannels.mapNotNull { ch ->
        val key  = TextAndPrefUtils.joinKey(playlist.id, ch.streamId, "-")
        // Only channels with a stored name are kept; duplicate stream ids keep the last name.
        val name = prefsNames.getString(key, null) ?: return@mapNotNull null
        ch.streamId to name
    }.toMap()

        // The copies give the caller its own channel list and name map.
        return PlaylistData(ArrayList(filteredChannels), processedCategories, LinkedHashMap(groupDisplayNames), channelsByCategory, channelDisplayNames)
    }
}
