/*
 * Stores per-group settings as JSON strings in a private SharedPreferences file, one entry per key
 * built from playlist id and group id, and turns them into category lists and filtered channel
 * lists. Reads go through getSettings, which parses, normalizes and caches each entry in a
 * process-wide map; a cached value is reused only while the stored JSON string is unchanged.
 * Writes go through saveSettings, mostly via updateSettings, which reads, applies a change and
 * saves while holding one lock shared by every instance. Custom groups are entries flagged
 * isCustomGroup whose channels come only from added ids, while provider groups start from the
 * provider's channels and then apply removals and additions.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class GroupSettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("group_settings", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Pairs the exact JSON string with its parsed form, so a cache entry counts as valid only
     * while the preference still holds that same string.
     */
    private data class CachedSettings(
        val raw: String,
        val settings: GroupSettingsManager.GroupSettings
    )

    /**
     * A blank stored name is turned into null by normalize, so it also yields the fallback.
     */
    fun getDisplayName(playlistId: Long, groupId: String, fallback: String): String {
        val settings = getSettings(groupId, playlistId)
        return settings.renamedName ?: fallback
    }

    fun getCustomCategories(playlistId: Long): List<Category> {
        // Calling getSettings inside this block works because synchronized monitors are reentrant
        // for the same thread.
        synchronized(LOCK) {
            // Keys look like "5-custom_ab12", so this prefix picks only playlist 5; a key for
            // playlist 15 starts with "15-" and does not match.
            val prefix = "$playlistId-"
            return prefs.all.keys.asSequence()
                .filter { it.startsWith(prefix) }
                .map { it.removePrefix(prefix) }
                .filter { it.isNotBlank() }
                .mapNotNull { groupId ->
                    val settings = getSettings(groupId, playlistId)
                    // Provider groups that only have overrides stored are skipped; only entries
                    // flagged as custom become categories.
                    if (!settings.isCustomGroup) return@mapNotNull null
                    val displayName = settings.renamedName?.takeIf { it.isNotBlank() } ?: "Custom Group"
                    // The owner playlist is the one whose key holds the entry.
                    Category(
                        categoryId = groupId,
                        categoryName = displayName,
                        playlistId = playlistId,
                        customOwnerPlaylistId = playlistId
                    )
                }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.categoryName })
                .toList()
        }
    }

    /**
     * Custom groups come first and filter keeps the first item per categoryId, so a custom group
     * whose id equals a provider category's id replaces that category.
     */
    fun mergeCategories(playlistId: Long, originalCategories: List<Category>): List<Category> {
        val customGroups = getCustomCategories(playlistId)
        // With no custom groups the caller's list is returned as is, not copied.
        if (customGroups.isEmpty()) return originalCategories
        val combined = customGroups + originalCategories
        val seen = HashSet<String>()
        return combined.filter { seen.add(it.categoryId) }
    }

    fun filterChannels(
        groupId: String,
        playlistId: Long,
        groupChannels: List<Channel>,
        allPlaylistChannels: List<Channel>
    ): List<Channel> {
        // For a custom group the provider channels are dropped, so its content comes only from
        // addedStreamIds, after removals have been applied.
        val settings = getSettings(groupId, playlistId)
        var filtered = groupChannels
        if (settings.isCustomGroup) {
            filtered = emptyList()
        }

        // Remove hidden channels
        if (settings.removedStreamIds.isNotEmpty()) {
            val removed = settings.removedStreamIds.toHashSet()
            filtered = filtered.filter { it.streamId !in removed }
        }

        // Add channels from other groups
        if (settings.addedStreamIds.isNotEmpty()) {
            // Ids already present are not added again, so a channel never appears twice. Example:
            // group [1,2,3], removed [2], added [3,5] gives [1,3] and then appends 5, for [1,3,5].
            val existingStreamIds = filtered.map { it.streamId }.toHashSet()
            // With duplicate stream ids in the playlist, associateBy keeps the last channel for
            // each id.
            val allChannelsMap = allPlaylistChannels.associateBy { it.streamId }

            // Added ids with no matching channel in the playlist are skipped, and the remaining
            // ones are appended in the order they were stored.
            val addedChannels = settings.addedStreamIds.mapNotNull { streamId ->
                if (streamId !in existingStreamIds) allChannelsMap[streamId] else null
            }
            filtered = filtered + addedChannels
        }
        return filtered
    }

    fun getSettings(groupId: String, playlistId: Long): GroupSettingsManager.GroupSettings {
        synchronized(LOCK) {
            val key = buildKey(groupId, playlistId)
            val json = prefs.getString(key, null)
            if (json == null) {
                // Playlist-specific favourites without own settings inherit the global sort mode
                if (groupId == FAVOURITES_GROUP_ID && playlistId != 0L) {
                    val globalKey = buildKey(FAVOURITES_GROUP_ID, 0L)
                    val globalJson = prefs.getString(globalKey, null)
                    if (globalJson != null) {
                        val globalSettings = runCatching {
                            normalize(
                                gson.fromJson(globalJson, GroupSettingsManager.GroupSettings::class.java)
                                    ?: GroupSettingsManager.GroupSettings()
                            )
                        }.getOrDefault(GroupSettingsManager.GroupSettings())
                        // Only the sort mode is inherited; the result is neither cached nor saved,
                        // so the playlist keeps following the global entry until it saves its own
                        // settings.
                        return GroupSettingsManager.GroupSettings(sortMode = globalSettings.sortMode)
                    }
                }
                return GroupSettingsManager.GroupSettings()
            }

            val cached = settingsCache[key]
            // Comparing the raw string catches any change to the stored value made without going
            // through this cache.
            if (cached != null && cached.raw == json) {
                return cached.settings
            }

            // Unreadable JSON yields default settings, and the defaults are cached against that
            // string, so the same bad value is not parsed again.
            val normalized = try {
                normalize(
                    gson.fromJson(json, GroupSettingsManager.GroupSettings::class.java)
                        ?: GroupSettingsManager.GroupSettings()
                )
            } catch (e: Exception) {
                GroupSettingsManager.GroupSettings()
            }
            settingsCache[key] = CachedSettings(json, normalized)
            return normalized
        }
    }

    fun saveSettings(playlistId: Long, groupId: String, settings: GroupSettingsManager.GroupSettings) {
        synchronized(LOCK) {
            // Normalizing before the comparison means inputs that differ only in values normalize
            // clamps or trims count as equal.
            val normalized = normalize(settings)
            val key = buildKey(groupId, playlistId)
            val existing = prefs.getString(key, null)
            val cached = settingsCache[key]
            // Skips both the JSON encoding and the write when the stored string is still the one
            // cached and the new settings equal the cached ones.
            if (existing != null && cached != null && cached.raw == existing && cached.settings == normalized) {
                return
            }
            val json = gson.toJson(normalized)
            if (existing != json) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a getSettings call right after this sees the new string.
                prefs.edit().putString(key, json).apply()
            }
            settingsCache[key] = CachedSettings(json, normalized)
        }
    }

    fun deleteGroup(groupId: String, playlistId: Long) {
        synchronized(LOCK) {
            val key = buildKey(groupId, playlistId)
            // The cache entry is removed first, so it can never point to a key that no longer
            // exists.
            settingsCache.remove(key)
            prefs.edit().remove(key).apply()
        }
    }

    /**
     * Gson can leave Kotlin non-null fields null when they are absent from the JSON, so the lists
     * are passed through orEmpty before use.
     */
    private fun normalize(settings: GroupSettingsManager.GroupSettings): GroupSettingsManager.GroupSettings {
        // Out-of-range modes are clamped, not rejected: 7 becomes 3 and -2 becomes 0.
        val safeSortMode = settings.sortMode.coerceIn(0, 3)
        // The offset is held to ±1440 minutes, i.e. ±24 hours; 2000 becomes 1440.
        val safeOffsetMinutes = settings.epgOffsetMinutes.coerceIn(-1_440, 1_440)
        val safeRenamedName = settings.renamedName?.takeIf { it.isNotBlank() }
        val safeManualOrder = settings.manualOrder.orEmpty().toList()
        val safeAddedStreamIds = settings.addedStreamIds.orEmpty().toList()
        val safeRemovedStreamIds = settings.removedStreamIds.orEmpty().toList()
        val safeSyncedToWeb = settings.syncedToWeb
        // Stored as given, independent of the separate "all" flag.
        val safeShowChannelNames = settings.showChannelNamesInGuide
        // Each ref is parsed into (playlistId, streamId) and formatted again, so every stored ref
        // has one canonical form and unparsable refs are dropped.
        val safeAddedChannelRefs = settings.addedChannelRefs.orEmpty()
            .mapNotNull { raw ->
                val pair = IptvSettings.parseKeyPair(raw)
                pair?.let { IptvSettings.formatKey(it.second, it.first) }
            }
        // Null stays null, while a list has its zero and negative ids removed.
        val safeAssignedPlaylistIds = settings.assignedPlaylistIds
            ?.filter { it > 0L }
            ?.toList()
        return settings.copy(
            sortMode = safeSortMode,
            epgOffsetMinutes = safeOffsetMinutes,
            renamedName = safeRenamedName,
            manualOrder = safeManualOrder,
            addedStreamIds = safeAddedStreamIds,
            removedStreamIds = safeRemovedStreamIds,
            syncedToWeb = safeSyncedToWeb,
            showChannelNamesInGuide = safeShowChannelNames,
            addedChannelRefs = safeAddedChannelRefs,
            assignedPlaylistIds = safeAssignedPlaylistIds
        )
    }

    fun importSettings(data: Map<Long, Map<String, GroupSettingsManager.GroupSettings>>?) {
        synchronized(LOCK) {
            // Importing replaces everything: the cache and all stored keys are cleared first, so
            // null data just wipes the store.
            settingsCache.clear()
            val editor = prefs.edit().clear()
            data?.forEach { (playlistId, groups) ->
                groups.forEach { (groupId, settings) ->
                    val normalized = normalize(settings)
                    val key = buildKey(groupId, playlistId)
                    val json = gson.toJson(normalized)
                    settingsCache[key] = CachedSettings(json, normalized)
                    editor.putString(key, json)
                }
            }
            // All removals and writes go out in one edit.
            editor.apply()
        }
    }

    /**
     * Reads the preferences directly, without the cache or the lock, and silently skips values
     * that are not strings, keys it cannot split and JSON that will not parse.
     */
    fun getAllSettings(): LinkedHashMap<Long, MutableMap<String, GroupSettingsManager.GroupSettings>> {
        val result = LinkedHashMap<Long, MutableMap<String, GroupSettingsManager.GroupSettings>>()
        prefs.all.forEach { (key, value) ->
            val json = value as? String ?: return@forEach
            // Splitting at the first '-' lets group ids contain dashes; a key starting with '-'
            // gives divider 0 and is skipped.
            val divider = key.indexOf('-')
            if (divider <= 0) return@forEach
            val playlistId = key.substring(0, divider).toLongOrNull() ?: return@forEach
            val groupId = key.substring(divider + 1)
            val settings = runCatching {
                gson.fromJson(json, GroupSettingsManager.GroupSettings::class.java)
            }.getOrNull() ?: return@forEach
            result.getOrPut(playlistId) { LinkedHashMap() }[groupId] = normalize(settings)
        }
        return result
    }

    /**
     * Creates a new custom group with channels from the specified playlist and optionally other playlists.
     *
     * @param playlistId Primary playlist for group ownership
     * @param name Custom group name
     * @param groupId Custom group ID; a random one is generated when omitted
     * @param channelIds Stream IDs from the primary playlist
     * @param channelRefs Channel references as (playlistId, streamId) pairs
     * @param assignedPlaylistIds Playlist IDs this group is assigned to; non-positive IDs are dropped
     */
    fun createGroup(
        playlistId: Long,
        name: String,
        groupId: String = "custom_${UUID.randomUUID().toString().replace("-", "").take(12)}",
        channelIds: List<Int> = emptyList(),
        channelRefs: List<Pair<Long, Int>> = emptyList(),
        copyToWeb: Boolean = false,
        assignedPlaylistIds: List<Long>? = null
    ): String {
        // When groupId is not passed, the default builds a random 12-character hex id prefixed
        // with "custom_".
        val id = groupId
        val safeName = name.trim().ifBlank { "Custom Group" }
        
        // Combine channelIds (current playlist) and channelRefs (including current or others)
        val combinedRefs = (channelIds.map { playlistId to it } + channelRefs).distinct()
        val primaryRefs = combinedRefs.filter { it.first == playlistId }.map { it.second }
        
        // If any ref belongs to another playlist, every ref, including those of the owner
        // playlist, is stored in formatted form. Example: playlist 5, channelIds [10], channelRefs
        // [(7,3)] gives addedStreamIds [10] and refs for (5,10) and (7,3).
        val otherRefs = if (combinedRefs.any { it.first != playlistId }) {
            combinedRefs.map { IptvSettings.formatKey(it.second, it.first) }
        } else {
            emptyList()
        }

        val settings = GroupSettingsManager.GroupSettings(
            renamedName = safeName,
            isCustomGroup = true,
            addedStreamIds = primaryRefs,
            addedChannelRefs = otherRefs,
            syncedToWeb = copyToWeb,
            assignedPlaylistIds = assignedPlaylistIds?.filter { it > 0L }?.toList()
        )
        // saveSettings overwrites any existing entry under this id instead of merging with it.
        saveSettings(playlistId, id, settings)
        return id
    }

    fun getCustomGroups(): List<CustomGroupEntry> {
        synchronized(LOCK) {
            val result = ArrayList<CustomGroupEntry>()
            prefs.all.keys.forEach { key ->
                val divider = key.indexOf('-')
                if (divider <= 0) return@forEach
                val playlistId = key.substring(0, divider).toLongOrNull() ?: return@forEach
                // Entries at playlist 0 and below are left out, so only groups owned by a real
                // playlist are listed.
                if (playlistId <= 0L) return@forEach
                val groupId = key.substring(divider + 1)
                if (groupId.isBlank()) return@forEach
                val settings = getSettings(groupId, playlistId)
                if (!settings.isCustomGroup) return@forEach
                val displayName = settings.renamedName?.takeIf { it.isNotBlank() } ?: "Custom Group"
                result.add(
                    CustomGroupEntry(
                        ownerPlaylistId = playlistId,
                        groupId = groupId,
                        name = displayName,
                        settings = settings
                    )
                )
            }
            // Sorted by name ignoring case, then by owner playlist and group id, so groups with
            // equal names keep a stable order.
            return result.sortedWith(
                compareBy<CustomGroupEntry>(
                    { it.name.lowercase() },
                    { it.ownerPlaylistId },
                    { it.groupId }
                )
            )
        }
    }

    fun setAssignedPlaylistIds(playlistId: Long, groupId: String, playlistIds: List<Long>) {
        // The list is stored without filtering here; saveSettings normalizes it, which drops the
        // non-positive ids.
        updateSettings(playlistId, groupId) { it.copy(assignedPlaylistIds = playlistIds) }
    }

    fun updateStreamSelection(
        playlistId: Long,
        groupId: String,
        addToGroup: Boolean,
        channelIds: List<Int>
    ) {
        // Moving ids into one set takes them out of the other, so given ids never end up both
        // added and removed. The sets keep their existing order and append new ids.
        fun GroupSettingsManager.GroupSettings.updateSelection(): GroupSettingsManager.GroupSettings {
            val addSet = addedStreamIds.toMutableSet()
            val removeSet = removedStreamIds.toMutableSet()
            if (addToGroup) {
                addSet.addAll(channelIds)
                removeSet.removeAll(channelIds.toSet())
            } else {
                removeSet.addAll(channelIds)
                addSet.removeAll(channelIds.toSet())
            }
            return copy(
                addedStreamIds = addSet.toList(),
                removedStreamIds = removeSet.toList()
            )
        }

        updateSettings(playlistId, groupId) { it.updateSelection() }
    }

    /**
     * Applies the group's removals and additions to the provider's channels,
     * looking up added channels by stream id.
     */
    fun applyChannelOverrides(
        playlistId: Long,
        groupId: String,
        providerGroupChannels: List<Channel>,
        byStreamId: Map<Int, Channel>
    ): List<Channel> {
        val settings = getSettings(groupId, playlistId)
        var updated = providerGroupChannels

        // Follows the same steps and order as filterChannels; only the channel lookup map comes
        // from the caller.
        if (settings.isCustomGroup) {
            updated = emptyList()
        }

        // Apply channel removals
        if (settings.removedStreamIds.isNotEmpty()) {
            val removed = settings.removedStreamIds.toHashSet()
            updated = updated.filter { it.streamId !in removed }
        }

        // Apply channel additions
        if (settings.addedStreamIds.isNotEmpty()) {
            val existingIds = updated.map { it.streamId }.toHashSet()
            val addedChannels = settings.addedStreamIds.mapNotNull { streamId ->
                if (streamId !in existingIds) byStreamId[streamId] else null
            }
            updated = updated + addedChannels
        }

        return updated
    }

    fun setSortMode(playlistId: Long, mode: Int, groupId: String) {
        updateSettings(playlistId, groupId) { it.copy(sortMode = mode) }
    }

    fun setSortModeSynced(playlistId: Long, mode: Int, groupId: String) {
        synchronized(LOCK) {
            // When playlistId is 0 this call already updates the global favourites entry.
            setSortMode(playlistId, mode, groupId)
            // Favourites share one sort mode across the global entry and every playlist
            if (groupId == FAVOURITES_GROUP_ID) {
                if (playlistId != 0L) {
                    updateSettings(0L, FAVOURITES_GROUP_ID) { it.copy(sortMode = mode) }
                }
                // Only playlists that already have a favourites entry are updated; the others
                // inherit the global mode through getSettings. toLongOrNull drops keys whose
                // prefix is not a number.
                val playlistsToSync = prefs.all.keys.asSequence()
                    .filter { it.endsWith("-$FAVOURITES_GROUP_ID") }
                    .map { it.removeSuffix("-$FAVOURITES_GROUP_ID").toLongOrNull() }
                    .filterNotNull()
                    .filter { it != playlistId && it != 0L }
                    .toList()
                // Each updateSettings call takes the lock again, which is allowed because this
                // thread already holds it.
                playlistsToSync.forEach { targetPlaylistId ->
                    updateSettings(targetPlaylistId, FAVOURITES_GROUP_ID) {
                        it.copy(sortMode = mode)
                    }
                }
            }
        }
    }

    /** Stores the group's channels as (playlistId, streamId) refs, in order (see [GroupSettingsMapper]). */
    fun setAddedChannelRefs(playlistId: Long, groupId: String, refs: List<Pair<Long, Int>>) {
        // GroupSettingsMapper is passed straight in as the updater that turns the current settings
        // into the new ones.
        updateSettings(playlistId, groupId, GroupSettingsMapper(refs, playlistId))
    }

    /** Stores the group's manual channel order (see [GroupSettingsManager.GroupSettings.withSyncedChannelOrder]). */
    fun setChannelOrder(playlistId: Long, groupId: String, order: List<Int>) {
        updateSettings(playlistId, groupId) { it.withSyncedChannelOrder(order) }
    }

    /** Sets or, with null, removes one channel's show-name-in-guide override; no overrides are stored as null. */
    fun setChannelNameGuideOverride(groupId: String, playlistId: Long, key: String, value: Boolean?) {
        // Unlike most setters, this one merges into the existing map rather than replacing it.
        updateSettings(playlistId, groupId) { current ->
            val overrides = current.channelNameGuideOverrides.orEmpty().toMutableMap()
            if (value == null) overrides.remove(key) else overrides[key] = value
            // Removing the last override stores null instead of an empty map.
            current.copy(channelNameGuideOverrides = overrides.ifEmpty { null })
        }
    }

    /** The "show under All playlists" switch, with the playlists the group is assigned to. */
    fun setShowInAllPlaylists(playlistId: Long, groupId: String, show: Boolean, assignedPlaylistIds: List<Long>) {
        updateSettings(playlistId, groupId) { it.copy(showInAllPlaylists = show, assignedPlaylistIds = assignedPlaylistIds) }
    }

    fun setManualOrder(playlistId: Long, groupId: String, order: List<Int>) {
        updateSettings(playlistId, groupId) { it.copy(manualOrder = order) }
    }

    fun setRenamedName(playlistId: Long, groupId: String, name: String?) {
        // Null or blank names are both saved as null, so the display name goes back to the
        // caller's fallback.
        updateSettings(playlistId, groupId) { it.copy(renamedName = name) }
    }

    fun addStreamIds(playlistId: Long, groupId: String, streamIds: Collection<Int>) {
        updateSettings(playlistId, groupId) { current ->
            val newIds = LinkedHashSet(current.addedStreamIds)
            newIds.addAll(streamIds)
            current.copy(addedStreamIds = newIds.toList())
        }
    }

    fun setRemovedStreamIds(playlistId: Long, groupId: String, ids: List<Int>) {
        // Replaces the whole removal list; ids that are also in addedStreamIds stay there.
        updateSettings(playlistId, groupId) { it.copy(removedStreamIds = ids) }
    }

    fun resetSettings(groupId: String, playlistId: Long) {
        // Only the EPG offset and the web flag are reset; renames, channel lists and order are
        // kept.
        updateSettings(playlistId, groupId) { it.copy(epgOffsetMinutes = 0, syncedToWeb = false) }
    }

    private fun updateSettings(
        playlistId: Long,
        groupId: String,
        updater: (GroupSettingsManager.GroupSettings) -> GroupSettingsManager.GroupSettings
    ) {
        // Holding the lock across read and save stops two updates to the same key from overwriting
        // each other's changes.
        synchronized(LOCK) {
            val current = getSettings(groupId, playlistId)
            saveSettings(playlistId, groupId, updater(current))
        }
    }

    companion object {
        /**
         * Group id used for favourites; its entry at playlist 0 is the global one.
         */
        private const val FAVOURITES_GROUP_ID = "__favourites__"
        /**
         * In the companion object, so one lock covers every instance in the process.
         */
        private val LOCK = Any()
        /**
         * Shared by all instances and keyed by the same string as the preferences, so it assumes
         * every instance works on the same "group_settings" file.
         */
        private val settingsCache = ConcurrentHashMap<String, CachedSettings>()

        /**
         * Get all refs for a group, including both same-playlist and cross-playlist channels.
         * For same-playlist groups, streamIds are converted to refs with the owner playlistId.
         */
        @JvmStatic
        fun getAllChannelRefs(playlistId: Long, settings: GroupSettingsManager.GroupSettings): List<Pair<Long, Int>> {
            // Refs that cannot be parsed are dropped.
            val refs = settings.addedChannelRefs.mapNotNull { IptvSettings.parseKeyPair(it) }
            return when {
                // When refs exist, the owner's stream ids are appended after them and duplicates
                // removed. Example: refs [(7,3),(5,10)] and addedStreamIds [10,11] for playlist 5
                // give [(7,3),(5,10),(5,11)].
                refs.isEmpty() -> settings.addedStreamIds.map { streamId -> playlistId to streamId }
                    .distinct()
                else -> refs
                    .plus(settings.addedStreamIds.map { streamId -> playlistId to streamId })
                    .distinct()
            }
        }

        /** [getAllChannelRefs] under the name the group pages call it by. */
        @JvmStatic
        fun buildChannelKeys(playlistId: Long, settings: GroupSettingsManager.GroupSettings): List<Pair<Long, Int>> =
            getAllChannelRefs(playlistId, settings)

        private fun buildKey(groupId: String, playlistId: Long): String {
            // Example: playlist 5 and group "sports" give "5-sports". Readers split at the first
            // '-', so a negative playlist id would produce a key they skip.
            return "$playlistId-$groupId"
        }
    }
}
