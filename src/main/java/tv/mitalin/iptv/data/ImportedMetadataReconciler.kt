/*
 * Applies backup metadata that was left pending in shared preferences to a freshly loaded
 * playlist, matching backup category and channel references against this playlist's live
 * categories and channels. reconcile reads the pending JSON and builds lookup maps from the
 * constructor lists. It then writes group settings, renames, order and custom groups, and walks
 * the channel overrides through findChannel, collecting renames, EPG entries, organiser edits,
 * favourites, state, group membership and sort orders. Those are committed store by store at the
 * end. An exception not caught by an inner runCatching stops the run, is logged, and makes it
 * return false with the pending entry kept.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import java.util.regex.Pattern
import org.json.JSONObject
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

/**
 * Holds one playlist's id and its current categories and channels; the lists are only read to
 * build the case-insensitive lookup maps that reconcile matches backup entries against.
 */
class ImportedMetadataReconciler(
    private val context: Context,
    private val playlistId: Long,
    private val categories: List<Category>,
    private val channels: List<Channel>,
) {

    // Finds the channel a backup entry refers to in this playlist: by stream id,
    // then by the channel key read as a number, then by case-insensitive
    // original name, name and channel key.
    private fun findChannel(
        byStreamId: Map<Int, Channel>,
        byName: Map<String, Channel>,
        backupStreamId: Int?,
        chKey: String?,
        origName: String?,
        name: String?
    ): Channel? {
        // A backup stream id only wins if that id still exists here; otherwise matching falls
        // through to the weaker keys below.
        if (backupStreamId != null) byStreamId[backupStreamId]?.let { return it }

        if (chKey != null) {
            val key = chKey.trim()
            // A numeric key such as " 1024 " trims to 1024 and is looked up as a stream id; a
            // non-numeric key yields null and skips this step.
            key.toIntOrNull()?.let { byStreamId[it]?.let { ch -> return ch } }
        }

        if (origName != null && !origName.isBlank()) {
            val on = origName.trim().lowercase()
            // byName keys are trimmed, lower-cased channel names, so "  BBC One " matches "bbc
            // one"; when two channels share a name, the later one in the list is the one stored.
            byName[on]?.let { return it }
        }

        if (name != null && !name.isBlank()) {
            val n = name.trim().lowercase()
            byName[n]?.let { return it }
        }

        // The channel key is tried a second time as a name, for backups whose key is the channel's
        // name rather than its id.
        if (chKey != null && !chKey.isBlank()) {
            val k = chKey.trim().lowercase()
            byName[k]?.let { return it }
        }

        // Null leaves the fallback choice to the caller; reconcile then uses the backup's own
        // stream id, and custom groups drop the key.
        return null
    }

    /**
     * Returns false when nothing is pending for this playlist or the run throws, and true only
     * after every step has been written.
     */
    suspend fun reconcile(): Boolean {
        val prefs = context.getSharedPreferences("pending_backup_reconcile", Context.MODE_PRIVATE)
        // Pending data is stored per playlist under "pl_<id>", for example "pl_7" for playlist 7.
        val pendingJson = prefs.getString("pl_$playlistId", null) ?: return false

        return runCatching {
            val json = JSONObject(pendingJson)

            val catByIdLower = LinkedHashMap<String, Category>()
            // If two categories share a lower-cased id or name, the later one overwrites the
            // earlier in these maps.
            for (c in categories) catByIdLower[c.categoryId.trim().lowercase()] = c
            val catByNameLower = LinkedHashMap<String, Category>()
            for (c in categories) catByNameLower[c.categoryName.trim().lowercase()] = c

            // ── 1. Hidden / blocked category groups ────────────────────────────────
            run {
                val store = PlaylistSettingsStore(context)
                val current = store.getSettings(playlistId)
                // Imported groups are only added to the current sets; nothing already hidden or
                // blocked is removed.
                val hidden = current.hiddenGroupIds.toMutableSet()
                json.optJSONArray("hiddenGroups")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // Entries that resolve to no category in this playlist are dropped
                        // silently.
                        val resolved = ChannelHelper.resolveGroupId(arr.optString(i), catByIdLower, catByNameLower)
                        if (resolved != null) hidden.add(resolved)
                    }
                }
                val blocked = current.blockedGroupIds.toMutableSet()
                json.optJSONArray("blockedGroups")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val resolved = ChannelHelper.resolveGroupId(arr.optString(i), catByIdLower, catByNameLower)
                        if (resolved != null) blocked.add(resolved)
                    }
                }
                // Sets compare by content, so settings are only written when the import actually
                // added a group.
                if (hidden != current.hiddenGroupIds || blocked != current.blockedGroupIds) {
                    store.saveSettings(
                        playlistId,
                        current.copy(hiddenGroupIds = hidden, blockedGroupIds = blocked)
                    )
                }
            }

            // ── 2. Group renames ──────────────────────────────────────────────────
            val groupStore = GroupSettingsStore(context)
            json.optJSONObject("groupRenames")?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val oldKey = keys.next()
                    // A missing value gives an empty string here, so blank renames are skipped
                    // rather than clearing a name.
                    val newName = obj.optString(oldKey).trim()
                    if (newName.isNotEmpty()) {
                        // Renames are keyed by the resolved id of this playlist, not by the
                        // backup's key; unresolvable keys are ignored.
                        val canonical = ChannelHelper.resolveGroupId(oldKey, catByIdLower, catByNameLower)
                        if (canonical != null) groupStore.renameGroup(playlistId, canonical, newName)
                    }
                }
            }

            // ── 3. Category order ─────────────────────────────────────────────────
            json.optJSONArray("groupOrder")?.let { arr ->
                if (arr.length() > 0) {
                    // The linked set keeps the backup's order and drops repeats, so an id listed
                    // twice keeps its first position.
                    val accepted = LinkedHashSet<String>()
                    for (i in 0 until arr.length()) {
                        val rawId = arr.optString(i)
                        // Category ids are resolved into this playlist; custom_ ids are
                        // kept as they are, anything unresolvable is dropped.
                        val resolved = ChannelHelper.resolveGroupId(rawId, catByIdLower, catByNameLower)
                            ?: rawId.takeIf { it.startsWith("custom_") }
                        // Blank results are rejected so an empty entry never enters the saved
                        // order.
                        if (resolved != null && !resolved.isBlank()) {
                            accepted.add(resolved)
                        }
                    }
                    // Append this playlist's categories missing from the backup order.
                    categories.forEach { accepted.add(it.categoryId) }
                    if (accepted.isNotEmpty()) {
                        val orderStore = context.getSharedPreferences("group_order", Context.MODE_PRIVATE)
                        // The whole order for this playlist is replaced by a JSON array of ids
                        // under "playlist_<id>".
                        orderStore.edit()
                            .putString("playlist_$playlistId", Gson().toJson(accepted.toList().distinct()))
                            .apply()
                    }
                }
            }

            // Indexes of this playlist's channels by stream id and by lower-cased name.
            val byStreamId = LinkedHashMap<Int, Channel>()
            // With duplicate stream ids, the last channel in the list is the one indexed.
            for (ch in channels) byStreamId[ch.streamId] = ch
            val byName = LinkedHashMap<String, Channel>()
            for (ch in channels) byName[ch.name.trim().lowercase()] = ch

            // ── 4. Custom groups ──────────────────────────────────────────────────
            json.optJSONArray("customGroups")?.let { groups ->
                for (i in 0 until groups.length()) {
                    val g = groups.optJSONObject(i) ?: continue
                    val rawId = g.optString("id").trim()
                    // A group with no or blank name is stored as "Custom Group".
                    val name = g.optString("name").trim().ifBlank { "Custom Group" }
                    // Ids without the custom_ prefix are sanitised and namespaced.
                    val localId = if (rawId.startsWith("custom_")) rawId
                    else "custom_sparkle_" + Pattern.compile("[^a-zA-Z0-9_]").matcher(rawId).replaceAll("_")
                    // Stream ids of this playlist's channels that match the group's channel keys.
                    val streamIds = mutableListOf<Int>()

                    val channelKeys = g.optJSONArray("channelKeys")
                    if (channelKeys != null) {
                        for (j in 0 until channelKeys.length()) {
                            val chKey = channelKeys.optString(j)
                            // Each key is tried as a stream id, then as a name; for example "ESPN
                            // HD" is not a number, so it matches by the name "espn hd".
                            val ch = findChannel(byStreamId, byName, chKey.toIntOrNull(), chKey, null, chKey)
                            if (ch != null) streamIds.add(ch.streamId)
                        }
                    }
                    // The group is added even when no key matched, with an empty member list;
                    // repeated matches are removed first.
                    groupStore.addCustomGroup(playlistId, name, localId, streamIds.distinct())
                }
            }

            // ── 5. Channel overrides ───────────────────────────────────────────────
            val channelsArr = json.optJSONArray("channelOverrides")
            // With no overrides, none of the channel-level state below is touched, but the pending
            // entry is still removed at the end.
            if (channelsArr != null && channelsArr.length() > 0) {
                val db = AppDatabase.getInstance(context)

                val validFavourites = mutableListOf<FavouriteEntity>()
                val hiddenStreamIds = mutableListOf<Int>()
                val blockedStreamIds = mutableListOf<Int>()
                // Renamed channels: stream id → new name.
                val channelEditsMap = LinkedHashMap<Int, String>()
                // Custom group id → member stream ids.
                val customGroupMembers = LinkedHashMap<String, MutableList<Int>>()
                // Category id → (sort order, stream id) pairs.
                val sortOrders = LinkedHashMap<String, MutableList<Pair<Int, Int>>>()
                val pendingSynced = mutableListOf<SyncedEpgChannel>()
                val pendingEdits = mutableListOf<ChannelOrganiserEdits.Edit>()
                // One timestamp in seconds is shared by every favourite created in this import.
                val addedAt = System.currentTimeMillis() / 1000L

                val entity = db.playlistDao().getById(playlistId)
                val epgRegistry = EpgSourceRegistry.getInstance(context)
                if (entity != null) {
                    // A failed registration is ignored; sourcesFor may then return nothing and the
                    // default source id stays null.
                    runCatching {
                        epgRegistry.registerPlaylist(entity)
                    }
                }

                // The first registered EPG source becomes the source for every imported EPG entry.
                val defaultEpgSrcId = epgRegistry.sourcesFor(playlistId).firstOrNull()?.id
                // Web sync needs both the preference flag, which defaults to true, and an entry
                // for this playlist in the linked-playlist map.
                val webSyncEnabled = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                    .getBoolean("account_web_sync_enabled", true) &&
                    WebSyncAccountStore(context).linkedPlaylists()[playlistId] != null

                for (i in 0 until channelsArr.length()) {
                    val obj = channelsArr.optJSONObject(i) ?: continue

                    val chKey = obj.optString("channelKey")
                    // Null when the backup has no streamId field, so it cannot be confused with an
                    // id of 0.
                    val rawId = if (obj.has("streamId")) obj.optInt("streamId") else null
                    val name = obj.optString("name").takeIf { !it.isBlank() }
                    val origName = obj.optString("originalName").takeIf { !it.isBlank() }
                    val isActuallyRenamed = obj.optBoolean("isRenamed", false)
                    val epgId = obj.optString("epgId").takeIf { !it.isBlank() }
                    // Offsets are clamped to at most one day either way; for example 2000 becomes
                    // 1440 and -3000 becomes -1440.
                    val epgOffset = obj.optInt("epgOffsetMinutes", 0).coerceIn(-1440, 1440)
                    val logoUrl = obj.optString("logoUrl").takeIf { !it.isBlank() }

                    // Resolve the live streamId in this playlist; fall back to the
                    // backup's stream id when no channel matches.
                    val channel = findChannel(byStreamId, byName, rawId, chKey, origName, name)
                    // An entry with no live match and no backup stream id is skipped entirely.
                    val sid = channel?.streamId ?: rawId ?: continue

                    // A rename is kept when the backup flags it and the name differs
                    // case-sensitively from the live one, or when no live channel matched.
                    if (isActuallyRenamed && name != null && (channel == null || !name.equals(channel.name, false))) {
                        channelEditsMap[sid] = name
                    }

                    // Channels with an EPG id or offset get a synced EPG entry; with web
                    // sync enabled the change is also recorded as an organiser edit.
                    if (epgId == null && epgOffset == 0) {
                        if (webSyncEnabled && isActuallyRenamed && name != null && channel != null) {
                            // A stream URL key is only computed when the playlist entity has type
                            // 1; otherwise the edit carries null.
                            val urlKey = if (entity != null && entity.type == 1) {
                                SyncedEpgPlan.streamUrlKey(channel.streamUrl)
                            } else {
                                null
                            }
                            // Rename-only edits need a live channel, so unmatched channels produce
                            // no organiser edit here.
                            pendingEdits.add(ChannelOrganiserEdits.Edit(playlistId, sid, urlKey, true, name))
                        }
                    } else {
                        // The match key is the backup EPG id, else the channel's non-blank tvg id,
                        // else the live name, else the backup name.
                        val matchKey = epgId
                            ?: channel?.tvgId?.takeIf { !it.isBlank() } ?: channel?.name ?: name
                        if (matchKey != null && !matchKey.isBlank()) {
                            // The entry is queued even when no default source exists; only the
                            // organiser edit below requires one.
                            pendingSynced += SyncedEpgChannel(sid, matchKey, defaultEpgSrcId, epgOffset)
                            if (webSyncEnabled && defaultEpgSrcId != null) {
                                val urlKey = if (entity != null && entity.type == 1 && channel != null) {
                                    SyncedEpgPlan.streamUrlKey(channel.streamUrl)
                                } else {
                                    null
                                }
                                pendingEdits.add(
                                    ChannelOrganiserEdits.Edit(
                                        playlistId, sid, urlKey, isActuallyRenamed && name != null,
                                        if (isActuallyRenamed) name else null, true, matchKey,
                                        defaultEpgSrcId, epgOffset
                                    )
                                )
                            }
                        }
                    }

                    if (obj.optBoolean("isHidden", false)) hiddenStreamIds.add(sid)
                    if (obj.optBoolean("isBlocked", false)) blockedStreamIds.add(sid)
                    if (obj.optBoolean("isFavourite", false)) {
                        // The favourite id combines playlist and stream id, for example "7_1024",
                        // so the same channel always maps to the same id.
                        val favId = "${playlistId}_$sid"
                        // A flagged rename takes precedence, then the live name, the backup name
                        // and finally "Channel <sid>".
                        val favName = if (isActuallyRenamed && name != null) name
                        else channel?.name ?: name ?: "Channel $sid"
                        val fav = FavouriteEntity(
                            favId,
                            playlistId,
                            sid,
                            favName,
                            logoUrl ?: channel?.logoUrl,
                            channel?.categoryId ?: "",
                            addedAt,
                            epgId ?: channel?.tvgId,
                            channel?.tvArchive ?: 0,
                            channel?.tvArchiveDuration ?: 0
                        )
                        validFavourites.add(fav)
                    }

                    obj.optJSONArray("customGroupIds")?.let { groupIds ->
                        for (j in 0 until groupIds.length()) {
                            val groupId = groupIds.optString(j).trim()
                            if (groupId.isNotEmpty()) {
                                // Uses the same sanitising as step 4, so "my group" becomes
                                // "custom_sparkle_my_group" in both places and memberships line up
                                // with the created group.
                                val localId = if (groupId.startsWith("custom_")) groupId
                                else "custom_sparkle_" + Pattern.compile("[^a-zA-Z0-9_]").matcher(groupId).replaceAll("_")
                                customGroupMembers.getOrPut(localId) { ArrayList() }.add(sid)
                            }
                        }
                    }

                    // Sort orders are grouped by the live channel's category, so unmatched or
                    // uncategorised channels are left out.
                    if (obj.has("sortOrder") && channel != null && !channel.categoryId.isBlank()) {
                        sortOrders.getOrPut(channel.categoryId) { ArrayList() }
                            .add(obj.optInt("sortOrder") to sid)
                    }
                }

                // ── 6. Commit everything ──────────────────────────────────────────────
                if (channelEditsMap.isNotEmpty()) {
                    // Renames are written in one call as a stream-id-to-name map.
                    ChannelNameStore(context).saveRenames(
                        playlistId, channelEditsMap
                    )
                }
                if (pendingSynced.isNotEmpty()) {
                    // A failure here is swallowed, so EPG plan errors do not stop the remaining
                    // commits.
                    runCatching {
                        val planStore = SyncedEpgPlanStore.get(context)
                        val existing = planStore.getPlan(playlistId)
                        val feeds = existing?.feeds
                            ?: epgRegistry.sourcesFor(playlistId).map { SyncedEpgFeed(it.id, it.name, it.url, it.offset) }
                        // Imported entries replace existing ones for the same stream id.
                        val merged = LinkedHashMap<Int, SyncedEpgChannel>()
                        // Existing entries go in first and imported ones overwrite them, keeping
                        // existing insertion order for stream ids already present.
                        existing?.channels?.forEach { merged[it.streamId] = it }
                        for (ch in pendingSynced) merged[ch.streamId] = ch
                        planStore.savePlan(
                            playlistId,
                            SyncedEpgPlan(feeds, merged.values.toList(), existing?.revision ?: "")
                        )
                    }
                }
                // Edits from every override are submitted together in a single call.
                if (pendingEdits.isNotEmpty()) ChannelEditStore(context).addEdits(pendingEdits)
                val stateStore = ChannelStateStore(context)
                if (hiddenStreamIds.isNotEmpty()) {
                    // Hidden channels are set in one batch, while blocked channels are set one
                    // call per stream id below.
                    stateStore.setHiddenChannels(playlistId, hiddenStreamIds, true)
                }
                for (sid in blockedStreamIds) stateStore.setBlocked(playlistId, sid, true)
                if (validFavourites.isNotEmpty()) {
                    // Favourites are written only after all overrides have been read, in one
                    // batch.
                    db.favouriteDao().insertAll(validFavourites)
                }
                for ((groupId, members) in customGroupMembers) {
                    // Stream ids are de-duplicated because one channel may list the same group
                    // more than once.
                    groupStore.addChannelsToGroup(playlistId, groupId, members.distinct())
                }
                for ((categoryId, orders) in sortOrders) {
                    // A category with one entry has nothing to order and is skipped; for example
                    // pairs (3,10), (1,20), (2,30) give the order 20, 30, 10.
                    if (orders.size > 1) {
                        val ordered = orders.sortedWith(compareBy<Pair<Int, Int>> { it.first }).map { it.second }
                        groupStore.setChannelOrder(playlistId, categoryId, ordered.distinct())
                    }
                }
            }

            // The pending entry is removed only after every step succeeded; a failed run leaves it
            // in place for a later call.
            prefs.edit().remove("pl_$playlistId").apply()
            true
        }.onFailure { e ->
            Log.w("ExternalBackupImporter", "reconcileImportedMetadata($playlistId) failed", e)
        }.getOrDefault(false)
    }
}
