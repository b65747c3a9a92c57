package app.settings

import android.content.Context
import app.compat.StreamHelper
import com.google.gson.Gson
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.GroupSettingsStore
import com.google.gson.reflect.TypeToken
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

/**
 * Builds the group rows for one playlist + channel.
 *
 * Custom categories are left out. A group is checked when the channel belongs
 * to it and was not removed from it, or when the channel was added to it.
 */
internal suspend fun loadChannelGroups(
    context: Context,
    playlist: PlaylistEntity,
    repository: GroupSettingsStore,
    channel: Channel
): List<GroupRowItem> {
    val cache = CatalogueCache(context)
    // A playlist with no cached categories yields an empty list, not an error.
    val savedGroups: List<Category> = cache.getCategories(playlist.id) ?: emptyList()
    val prefs = context.getSharedPreferences("group_order", Context.MODE_PRIVATE)
    val gson = Gson()
    // Group order is stored per playlist, keyed by its id.
    val json = prefs.getString("playlist_" + playlist.id, null)
    // A stored order that fails to parse counts as no order.
    val groupOrder: List<String> = if (json != null) {
        runCatching<List<String>> { gson.fromJson(json, object : TypeToken<List<String>>() {}.type) }
            .getOrDefault(emptyList())
    } else {
        emptyList()
    }
    val excludedCategoryIds = repository.getCustomCategories(playlist.id)
        .mapTo(HashSet()) { it.categoryId }

    // Saved categories and the stored order are merged by categoryId. Custom categories are
    // dropped only after the merge.
    return StreamHelper.mergeDistinctWithSaved(savedGroups, groupOrder) { it.categoryId }
        .filter { it.categoryId !in excludedCategoryIds }
        .map { group ->
            val s = repository.getSettings(group.categoryId, playlist.id)
            // Membership through the channel's own category counts only within the channel's
            // playlist. Added channels match on the (playlistId, streamId) pair, so the same
            // stream id from another playlist does not match.
            val checked = (playlist.id == channel.playlistId && channel.categoryId == group.categoryId &&
                channel.streamId !in s.removedStreamIds) ||
                GroupSettingsStore.getAllChannelRefs(playlist.id, s)
                    .contains(channel.playlistId to channel.streamId)
            GroupRowItem(
                categoryId = group.categoryId,
                displayName = s.renamedName ?: group.categoryName,
                alreadyIn = checked
            )
        }
}
