/*
 * Reconciles a fetched web configuration with what the device stores locally: playlists, category
 * and group settings, hidden items, favourites, logo overrides, addon choices and profiles. It
 * then uploads the groups and profiles sections when they differ. Everything runs in one invoke()
 * call, in this order: refresh playlist credentials, optionally refetch the configuration, rebuild
 * the group list for each playlist, push the groups, then rebuild the active profile and every
 * other profile and push the profiles. Maps built early (channelsByKey, groupsByKey,
 * streamNamesByPlaylist, uncachedPlaylists, preservedPlaylists) are read by every later phase, so
 * the phases cannot be reordered. The returned copy carries a serverRevision that reflects
 * whatever was pushed.
 */
package tv.mitalin.iptv.data

import account.AccountLookup
import android.content.Context
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import custom.CustomPlaylistReader
import java.util.Locale
import java.util.UUID
import tracking.TrackingIntegrations
import tv.mitalin.iptv.addon.AddonCollectionsStore
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.sports.SportsPortablePreferences
import tv.mitalin.iptv.data.worker.MediaCategorySyncWorker

/**
 * Merges the local playlists, groups and profiles into the web configuration and uploads the
 * changed sections. Returns the merged configuration, or null when there is no configuration.
 */
class ChannelIdResolver(
    private val config: WebConfig?,
    private val context: Context,
    private val forcePush: Boolean,
    private val accountKey: String,
    private val webIdsByServer: Map<Pair<String?, String?>, String>,
    private val syncTimestamp: Long?
) {

    /**
     * Returns null only when config is null. With forcePush set, the credential refresh, the
     * remote refetch, the custom-group upload marks and the profile-link bookkeeping are skipped.
     * Local values then replace server values even when they are empty.
     */
    suspend operator fun invoke(): WebConfig? {
        val initial = config ?: return null
        val client = WebSyncClient(context.applicationContext)
        // Refreshes credentials only for playlists that have a stored link whose web id is also
        // present in the configuration. Playlists matched only by server and username are not
        // refreshed here. runCatching swallows a failure for one playlist so the rest still run.
        if (!forcePush) {
            val links = PlaylistLinkStore(context).getAll()
            val playlistsById = initial.playlists.associateBy { it.id }
            val entities = AppDatabase.getInstance(context).playlistDao().getAllOrdered()
            for (entity in entities) {
                val webId = links[entity.id] ?: continue
                val playlist = playlistsById[webId] ?: continue
                runCatching {
                    MediaCategorySyncWorker.refreshCredentials(context, entity, playlist.id, playlist.credentialVersion)
                }
            }
        }
        var working = initial
        // When the server reports changes that are not yet in the configuration, the merge runs on
        // a freshly fetched copy. A failed or null fetch falls back to the initial configuration
        // instead of aborting.
        if (!forcePush && WebConfigSync.hasRemoteChanges(context, accountKey, client, initial, webIdsByServer)) {
            working = runCatching { WebConfigSync.fetchConfig(client, accountKey) }.getOrNull() ?: initial
        }

        // A parental PIN unlocked for the current session allows profile changes.
        val pin = SyncSupport.unlockedPin.takeIf { SystemClock.elapsedRealtime() < SyncSupport.unlockExpiresAt }
        // Because && binds tighter than ||, the profile set is unlocked when the configuration has
        // neither a PIN version nor a PIN verifier, or when the session PIN has not expired and is
        // not blank. This flag later gates adding and removing profiles, and decides whether local
        // profiles replace the server list outright.
        val unlocked = working.parentalPinVersion == null && working.parentalPinVerifier == null ||
            pin != null && !pin.isBlank()

        val database = AppDatabase.getInstance(context)
        val groupSettings = GroupSettingsRepository(context)
        val hiddenCategories = HiddenCategoryStore(context)
        val hiddenChannels = HiddenChannelStore(context)
        val catalog = CatalogCache(context)
        // Mutable working copy of the server groups. At the push step it is compared element by
        // element against working.groups, so any edit made below triggers a push.
        val groups = working.groups.toMutableList()
        val channels = WebConfigSync.loadChannels(context, working, webIdsByServer)
        // Keyed by playlist web id and stream id. A later put for the same key replaces the
        // channel, while the key keeps its first insertion position.
        val channelsByKey = LinkedHashMap<Pair<String?, String?>, WebChannel>()
        for (channel in channels) {
            channelsByKey[channel.playlistId to channel.streamId] = channel
        }
        // Channels with a stream key win over entries without one.
        for (channel in channels.filter { it.streamKey != null }) {
            // The second pass re-inserts only channels with a stream key. Example: if (p, "12")
            // appears first without a key and later with one, the keyed channel is what remains in
            // the map.
            channelsByKey[channel.playlistId to channel.streamId] = channel
        }
        // uncachedPlaylists holds web ids of type-1 playlists whose categories are not cached. For
        // these, the hidden channels, favourites and logo overrides already on the server are
        // kept. preservedPlaylists holds web ids whose groups were not rebuilt here, so their
        // server group order, renames and channel orders are copied through unchanged.
        val uncachedPlaylists = LinkedHashSet<String>()
        val preservedPlaylists = LinkedHashSet<String>()
        // Both caches are keyed by the local playlist id and are shared with the profile phases
        // below, so categories and stream names are loaded at most once per playlist.
        val categoriesByPlaylist = HashMap<Long, List<Category>>()
        val streamNamesByPlaylist = HashMap<Long, MutableMap<Int, String>>()

        val entities = database.playlistDao().getAllOrdered()
        val entitiesById = entities.associateByTo(LinkedHashMap<Long, PlaylistEntity>()) { it.id }
        val links = PlaylistLinkStore(context).getAll()
        // A playlist's web id comes from the link store first and from its server URL and username
        // pair second. Playlists with neither are left out of every step below.
        val webIds = entities.mapNotNull { entity ->
            val webId = links[entity.id] ?: webIdsByServer[entity.serverUrl to entity.username]
            if (webId != null) entity.id to webId else null
        }.toMap()

        for (entity in entities) {
            val webId = webIds[entity.id] ?: continue
            if (entity.type == 1 && !WebConfigSync.hasCachedCategories(context, catalog, entity)) {
                uncachedPlaylists.add(webId)
            }
            // Categories are loaded even for uncached playlists because the profile phase reuses
            // this cache.
            val categories = categoriesByPlaylist.getOrPut(entity.id) { WebConfigSync.loadCategories(catalog, entity) }
            val hasGroups = working.groups.any { it.playlistId == webId }
            // Groups are rebuilt only for cached playlists that either have local categories or
            // have no server groups yet. Example: empty local categories while the server already
            // holds groups for this web id sends the playlist to preservedPlaylists, so an empty
            // catalogue never wipes existing server groups.
            if (webId !in uncachedPlaylists && (categories.isNotEmpty() || !hasGroups)) {
                val login = AccountLookup.current(context)?.login ?: ""
                val accountId = login.trim().lowercase(Locale.ROOT)
                // The flag lives in a preferences file named by AccountKeys.hash of the trimmed,
                // lower-cased login, so each account keeps its own import state.
                val syncPrefs = context.getSharedPreferences("account_sync_" + AccountKeys.hash(accountId), 0)
                // The group catalogue is rebuilt until it has been imported once for this account.
                if (!syncPrefs.getBoolean("group_catalogue_" + entity.id, false)) {
                    val categoryIds = categories.mapTo(HashSet()) { it.categoryId }
                    val visible = groupSettings.visibleCategories(entity.id, categories)
                    val custom = groupSettings.customCategories(entity.id)
                    val streamNames = streamNamesByPlaylist.getOrPut(entity.id) { HashMap() }
                    val prefix = webId + ""

                    // Category key a group of this playlist is stored under locally.
                    fun categoryKeyOf(group: WebGroup): String {
                        val key = group.id.removePrefix(prefix)
                        val sourceId = group.sourceId?.takeUnless { it.isBlank() }
                        if (sourceId != null) return sourceId
                        if (key.startsWith("custom_")) return key
                        return group.name.takeUnless { it.isBlank() || it !in categoryIds } ?: key
                    }

                    // For type-1 playlists, collects the stream ids that were added by hand to
                    // visible categories, existing groups and custom categories and are neither
                    // known channels nor already named. Their names are then loaded in one
                    // catalogue call before channel ids are resolved.
                    if (entity.type == 1) {
                        val missing = HashSet<Int>()
                        for (category in visible) {
                            collectMissingStreamIds(channelsByKey, webId, streamNames, missing,
                                groupSettings.settingsFor(category.categoryId, entity.id).addedStreamIds)
                        }
                        for (group in groups) {
                            if (group.playlistId != webId) continue
                            val key = categoryKeyOf(group)
                            if (!key.isBlank()) {
                                collectMissingStreamIds(channelsByKey, webId, streamNames, missing,
                                    groupSettings.settingsFor(key, entity.id).addedStreamIds)
                            }
                        }
                        for (category in custom) {
                            collectMissingStreamIds(channelsByKey, webId, streamNames, missing,
                                groupSettings.settingsFor(category.categoryId, entity.id).addedStreamIds)
                        }
                        if (missing.isNotEmpty()) {
                            streamNames.putAll(WebConfigSync.loadStreamNames(context, catalog, entity, missing))
                        }
                    }

                    // New groups are created only for visible categories that no group of this
                    // playlist already represents by sourceId, by name (for unsourced groups), by
                    // stripped id or by full id. Creation stops once the whole list holds 40000
                    // groups.
                    if (visible.isNotEmpty()) {
                        val playlistGroups = groups.filter { it.playlistId == webId }
                        val sourceIds = playlistGroups.mapNotNullTo(HashSet()) { it.sourceId }
                        val unsourcedNames = playlistGroups
                            .filter { it.sourceId == null || it.sourceId!!.isBlank() }
                            .mapTo(HashSet()) { it.name }
                        val groupIds = playlistGroups.mapTo(HashSet()) { it.id }
                        val strippedIds = groupIds.mapTo(HashSet()) { it.removePrefix(prefix) }
                        // New groups are placed after the highest existing position for this
                        // playlist. Example: positions 0 and 3 give 4 for the first new group; a
                        // playlist with no groups starts at 0.
                        var position = (playlistGroups.maxOfOrNull { it.position } ?: -1) + 1
                        for ((index, category) in visible.withIndex()) {
                            val groupId = webId + "" + WebConfigSync.groupIdSuffix(category.categoryId)
                            if (category.categoryId in sourceIds || category.categoryName in unsourcedNames ||
                                category.categoryId in strippedIds || groupId in groupIds || groups.size >= 40000
                            ) continue
                            val settings = groupSettings.settingsFor(category.categoryId, entity.id)
                            val channelIds = resolveGroupChannelIds(entitiesById, webIds, streamNamesByPlaylist,
                                context, catalog, channelsByKey, entity.id, settings)
                            val (showInAll, assigned) = resolveGroupPlaylists(webIds, settings)
                            // The lookup sets are updated as groups are added, so a category id
                            // listed twice in visible produces only one group.
                            sourceIds.add(category.categoryId)
                            groupIds.add(groupId)
                            strippedIds.add(groupId.removePrefix(prefix))
                            // Names are cut to 512 characters. A blank name becomes a 1-based
                            // label from the category's place in visible: the third visible
                            // category becomes "Category 3".
                            var name = category.categoryName.take(512)
                            if (name.isBlank()) name = "Category " + (index + 1)
                            groups.add(WebGroup(groupId, webId, name, null, position++, category.categoryId,
                                channelIds, showInAll, assigned))
                        }
                    }

                    // Drops this playlist's custom groups whose custom_ source no longer exists in
                    // the local custom categories. Groups with a null or non-custom sourceId are
                    // untouched.
                    val customIds = custom.mapTo(HashSet()) { it.categoryId }
                    groups.removeAll {
                        it.playlistId == webId && it.sourceId?.startsWith("custom_") == true && it.sourceId !in customIds
                    }
                    // Recomputes channel ids, name, source key and playlist assignment for every
                    // group of this playlist, including the ones just added, from local group
                    // settings. A copy is made only when a field differs, so unchanged groups stay
                    // equal to the server copy and do not cause a push.
                    for (index in groups.indices) {
                        val group = groups[index]
                        if (group.playlistId != webId) continue
                        val key = categoryKeyOf(group)
                        if (key.isBlank()) continue
                        val settings = groupSettings.settingsFor(key, entity.id)
                        val channelIds = resolveGroupChannelIds(entitiesById, webIds, streamNamesByPlaylist,
                            context, catalog, channelsByKey, entity.id, settings)
                        val (showInAll, assigned) = resolveGroupPlaylists(webIds, settings)
                        // A local rename is written into the group itself only for custom groups.
                        // Renames of other groups go into the profile's groupRenames in the
                        // profile phase.
                        val name = (if (settings.isCustomGroup) settings.renamedName else null) ?: group.name
                        if (group.channelIds != channelIds || group.name != name || group.sourceId != key ||
                            group.showInAllPlaylists != showInAll || group.assignedPlaylistIds != assigned
                        ) {
                            groups[index] = group.copy(name = name, sourceId = key, channelIds = channelIds,
                                showInAllPlaylists = showInAll, assignedPlaylistIds = assigned)
                        }
                    }

                    // Custom categories that still have no group are appended after the current
                    // highest position. Their id joins the web id directly with the category id,
                    // without groupIdSuffix.
                    var nextPosition = (groups.filter { it.playlistId == webId }.maxOfOrNull { it.position } ?: -1) + 1
                    for (category in custom) {
                        val exists = groups.any {
                            it.playlistId == webId && (it.sourceId ?: it.id.removePrefix(prefix)) == category.categoryId
                        }
                        // A custom category counts as present when a group's sourceId, or when
                        // absent its stripped id, equals the category id. The 40000 cap applies
                        // here too.
                        if (exists || groups.size >= 40000) continue
                        val settings = groupSettings.settingsFor(category.categoryId, entity.id)
                        val channelIds = resolveGroupChannelIds(entitiesById, webIds, streamNamesByPlaylist,
                            context, catalog, channelsByKey, entity.id, settings)
                        val (showInAll, assigned) = resolveGroupPlaylists(webIds, settings)
                        val groupId = webId + "" + category.categoryId
                        var name = category.categoryName.take(512)
                        if (name.isBlank()) name = "Custom Group"
                        groups.add(WebGroup(groupId, webId, name, null, nextPosition++, category.categoryId,
                            channelIds, showInAll, assigned))
                    }
                    // Skips the preservedPlaylists line, so only playlists rebuilt in this branch
                    // are left out of it.
                    continue
                }
            }
            preservedPlaylists.add(webId)
        }

        var groupsPushed = false
        // pushGroups receives both the new and the previous JSON together with the preserved
        // playlist set. Its boolean result is the only signal that groups reached the server, and
        // later steps use it to pick the revision.
        if (groups != working.groups || forcePush) {
            val newGroups = Gson().toJsonTree(groups).asJsonArray
            val oldGroups = Gson().toJsonTree(working.groups).asJsonArray
            groupsPushed = WebConfigSync.pushGroups(context, accountKey, client, newGroups, oldGroups, forcePush,
                working.serverRevision, preservedPlaylists)
        }

        // Marks a custom category as uploaded when the server copy already has its group, or when
        // the group is in the pushed list and the push succeeded. A failed push leaves new custom
        // groups unmarked.
        if (!forcePush) {
            for (entity in database.playlistDao().getAllOrdered()) {
                val webId = PlaylistLinkStore(context).getAll()[entity.id]
                    ?: webIdsByServer[entity.serverUrl to entity.username] ?: continue
                for (category in groupSettings.customCategories(entity.id)) {
                    val onServer = working.groups.any {
                        it.playlistId == webId && (it.sourceId ?: it.id.removePrefix(webId + "")) == category.categoryId
                    }
                    val uploaded = groups.any {
                        it.playlistId == webId && (it.sourceId ?: it.id.removePrefix(webId + "")) == category.categoryId
                    }
                    if (onServer || groupsPushed && uploaded) {
                        groupSettings.markUploaded(category.categoryId, entity.id)
                    }
                }
            }
        }

        // Indexes each group under several aliases. The primary key (sourceId, else name, else
        // stripped id) always overwrites, so a later group with the same primary key takes it. The
        // remaining aliases are added only if free. Lookups below use (web id, category id).
        val groupsByKey = LinkedHashMap<Pair<String?, String?>, WebGroup>()
        for (group in groups) {
            val key = group.sourceId?.takeUnless { it.isBlank() }
                ?: group.name.takeUnless { it.isBlank() }
                ?: group.id.removePrefix(group.playlistId + "")
            groupsByKey[group.playlistId to key] = group
            group.sourceId?.takeUnless { it.isBlank() }?.let { groupsByKey.putIfAbsent(group.playlistId to it, group) }
            group.name.takeUnless { it.isBlank() }?.let { groupsByKey.putIfAbsent(group.playlistId to it, group) }
            group.id.removePrefix(group.playlistId + "").takeUnless { it.isBlank() }
                ?.let { groupsByKey.putIfAbsent(group.playlistId to it, group) }
        }

        val groupOrders = GroupOrderStore(context)
        // The active local profile name defaults to "Default". It is matched to a server profile
        // by name first, then through the web id stored for that name.
        val activeName = context.getSharedPreferences("profile_prefs", 0)
            .getString("active_profile", "Default") ?: "Default"
        val profileIds = ProfileIdStore(context)
        val activeWebId = profileIds.webIdForName(activeName)
        val activeProfile = working.profiles.firstOrNull { it.name == activeName }
            ?: activeWebId?.let { id -> working.profiles.firstOrNull { it.id == id } }
        // With no server profile to update and the set locked, only the group changes are
        // returned. The revision becomes the client's latest, or the fallback string when the
        // client reports none.
        if (activeProfile == null && !unlocked) {
            return if (groupsPushed) {
                working.copy(groups = groups).also { it.serverRevision = client.latestRevision ?: "mutated" }
            } else {
                working
            }
        }
        // An unlocked device without a matching server profile gets a new random id, and the
        // profile is appended as new below.
        val profileId = activeProfile?.id ?: UUID.randomUUID().toString()
        val profileName = activeProfile?.name ?: activeName
        val playlistMode = ParentalPolicyStore(context).policyFor(activeName).playlistMode
        val selectedPlaylistIds = ProfilePlaylistStore(context).selectedPlaylistIds(activeName).toMutableSet()
        val playlistLinks = PlaylistLinkStore(context).getAll()
        val linkedEntities = database.playlistDao().getAllOrdered()
        val customPlaylistIds = CustomPlaylistReader(context).entries()
            .associateTo(LinkedHashMap()) { it.localId to it.id }
        val webIdByLocal = WebConfigSync.mapLocalToWebIds(linkedEntities, playlistLinks, webIdsByServer, customPlaylistIds)

        // Selected playlists are sent only in "selected" mode. Local ids without a web id are
        // dropped.
        val selectedWebIds = if (playlistMode == "selected") {
            selectedPlaylistIds.mapNotNull { webIdByLocal[it] }.toMutableList()
        } else {
            ArrayList()
        }
        val hiddenGroups = activeProfile?.hiddenGroups?.toMutableList() ?: ArrayList()
        val hiddenChannelIds = activeProfile?.hiddenChannels?.toMutableList() ?: ArrayList()
        // deepCopy keeps edits to these objects from changing the profile inside working, which is
        // compared against the result later.
        val namesInGuide = activeProfile?.appSettings?.get("channelNamesInGuide")
            ?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy() ?: JsonObject()
        val logoOverrides = activeProfile?.appSettings?.get("channelLogoOverrides")
            ?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy() ?: JsonObject()
        val logoStore = LogoOverrideStore(context)
        val groupOrder = ArrayList<String>()
        // VOD and series group orders are prefixed with the web id. The web ids seen here are
        // recorded, so that server entries for the same playlists are replaced by local order
        // rather than duplicated.
        val vodOrder = groupOrders.orderByPlaylist("")
        val seriesOrder = groupOrders.orderByPlaylist("series")
        val vodPlaylists = LinkedHashSet<String>()
        for ((localId, ids) in vodOrder) {
            val webId = webIdByLocal[localId] ?: continue
            vodPlaylists.add(webId)
            for (id in ids) groupOrder.add("" + webId + ":" + id)
        }
        val seriesPlaylists = LinkedHashSet<String>()
        for ((localId, ids) in seriesOrder) {
            val webId = webIdByLocal[localId] ?: continue
            seriesPlaylists.add(webId)
            for (id in ids) groupOrder.add("series:" + webId + ":" + id)
        }
        // Keep server entries of playlists that have no local order.
        for (entry in activeProfile?.groupOrder ?: emptyList()) {
            val parts = entry.split(*charArrayOf())
            if (parts.size >= 3 && (parts[0] == "" && parts[1] !in vodPlaylists ||
                    parts[0] == "series" && parts[1] !in seriesPlaylists)
            ) {
                groupOrder.add(entry)
            }
        }
        val renames = LinkedHashMap<String, String>()
        // Server ids of groups belonging to preserved playlists. They are passed to
        // filterChannelOrder here and removed from other profiles' rebuilt channel orders below.
        val preservedGroupIds = working.groups.asSequence()
            .filter { it.playlistId in preservedPlaylists }
            .map { it.id }
            .toSet()
        val channelOrder = SyncSupport.filterChannelOrder(activeProfile?.channelOrder, preservedGroupIds)
        val profilePlaylistIds = ProfilePlaylistStore(context).selectedPlaylistIds(activeName)

        for (entity in database.playlistDao().getAllOrdered()) {
            // An empty profile playlist selection means every playlist is processed.
            if (profilePlaylistIds.isNotEmpty() && entity.id !in profilePlaylistIds) continue
            val webId = PlaylistLinkStore(context).getAll()[entity.id]
                ?: webIdsByServer[entity.serverUrl to entity.username] ?: continue
            val groupPrefix = webId + ""
            val categories = categoriesByPlaylist.getOrPut(entity.id) { WebConfigSync.loadCategories(catalog, entity) }
            val visible = groupSettings.visibleCategories(entity.id, categories)
            // Group order, renames and hidden groups are rebuilt from local data only for rebuilt
            // playlists whose categories are not empty while the server has groups. Otherwise the
            // server's order entries and renames for this playlist's prefix are copied through.
            if (webId !in preservedPlaylists &&
                !(categories.isEmpty() && working.groups.any { it.playlistId == webId })
            ) {
                val order = groupOrders.categoryOrder(entity.id)
                // Sorts visible categories by their stored position, and categories missing from
                // the order go last. Example: order [b, a] with visible [a, b, c] gives b, a, c.
                // The sort is stable, so unordered categories keep their visible order.
                val sorted = if (order.isNotEmpty()) {
                    val positions = order.withIndex().associateTo(LinkedHashMap()) { it.value to it.index }
                    visible.sortedWith(compareBy { positions[it.categoryId] ?: Int.MAX_VALUE })
                } else {
                    visible
                }
                for (category in sorted) {
                    // Categories that have no group are left out of the order and renames.
                    val id = groupsByKey[webId to category.categoryId]?.id ?: continue
                    groupOrder.add(id)
                    val renamedName = groupSettings.settingsFor(category.categoryId, entity.id).renamedName
                    if (renamedName != null) renames[id] = renamedName
                }
                // Hidden groups for this playlist are cleared, then refilled from the locally
                // hidden live and series categories that map to a group.
                hiddenGroups.removeAll { it.startsWith(groupPrefix) }
                for (categoryId in hiddenCategories.hiddenLiveCategories(entity.id) +
                    hiddenCategories.hiddenSeriesCategories(entity.id)) {
                    val id = groupsByKey[webId to categoryId]?.id ?: continue
                    if (id !in hiddenGroups) hiddenGroups.add(id)
                }
            } else {
                for (id in (activeProfile?.groupOrder ?: emptyList()).filter { it.startsWith(groupPrefix) }) {
                    if (id !in groupOrder) groupOrder.add(id)
                }
                val kept = (activeProfile?.groupRenames ?: emptyMap()).filterKeys { it.startsWith(groupPrefix) }
                for ((key, value) in kept) renames[key] = value
            }

            val channelPrefix = webId + ""
            if (webId !in uncachedPlaylists) {
                // Hidden channel keys have the form localId-streamId, and only keys of this
                // playlist are used. Example: key "5-120" for playlist 5 yields stream "120".
                // Without a known channel the id falls back to the prefix joined with the stream
                // id.
                hiddenChannelIds.removeAll { it.startsWith(channelPrefix) }
                for (key in hiddenChannels.hiddenLiveKeys() + hiddenChannels.hiddenVodKeys()) {
                    if (key.substringBefore('-') != entity.id.toString()) continue
                    val streamId = key.substringAfter('-')
                    val id = channelsByKey[webId to streamId]?.id ?: (webId + "" + streamId)
                    if (id !in hiddenChannelIds) hiddenChannelIds.add(id)
                }
            }
            val streamNames = streamNamesByPlaylist.getOrPut(entity.id) { HashMap() }
            // Logo overrides are taken from local storage only for playlists that are both cached
            // and rebuilt. For other playlists the server's entries stay as they are.
            val logos = if (webId !in uncachedPlaylists && webId !in preservedPlaylists) {
                logoStore.overridesFor(entity.id)
            } else {
                emptyMap()
            }
            // Loads names for streams referenced by manual channel orders or logo overrides but
            // absent from channelsByKey, so the id fallbacks below can use names.
            if (entity.type == 1 && webId !in preservedPlaylists) {
                val missing = HashSet<Int>()
                for (category in visible) {
                    if (groupsByKey[webId to category.categoryId]?.id == null) continue
                    for (streamId in groupSettings.settingsFor(category.categoryId, entity.id).manualOrder) {
                        if (channelsByKey[webId to streamId.toString()] == null && !streamNames.containsKey(streamId)) {
                            missing.add(streamId)
                        }
                    }
                }
                for (streamId in logos.keys) {
                    if (channelsByKey[webId to streamId.toString()] == null && !streamNames.containsKey(streamId)) {
                        missing.add(streamId)
                    }
                }
                if (missing.isNotEmpty()) {
                    streamNames.putAll(WebConfigSync.loadStreamNames(context, catalog, entity, missing))
                }
            }
            if (webId !in uncachedPlaylists && webId !in preservedPlaylists) {
                // This playlist's server logo entries are replaced. Each stream id resolves to the
                // channel id, else a name-based id, else the prefix joined with the stream id.
                logoOverrides.keySet().removeAll { it.startsWith(channelPrefix) }
                for ((streamId, value) in logos) {
                    val id = channelsByKey[webId to streamId.toString()]?.id
                        ?: streamNames[streamId]?.let { webId + "" + it }
                        ?: (webId + "" + streamId)
                    logoOverrides.addProperty(id, value)
                }
            }
            for (category in visible) {
                val settings = groupSettings.settingsFor(category.categoryId, entity.id)
                val id = groupsByKey[webId to category.categoryId]?.id ?: continue
                // A guide-names entry is written when the feature is enabled, when there are
                // per-channel overrides, or when the profile already has an entry. In the last
                // case, disabling it overwrites the old entry with enabled false. allChannels is
                // written only when both flags are set.
                if (settings.showChannelNamesInGuide || !settings.channelNameGuideOverrides.isNullOrEmpty() ||
                    namesInGuide.has(id)
                ) {
                    val overrides = JsonObject()
                    for ((key, value) in settings.channelNameGuideOverrides ?: emptyMap()) {
                        overrides.addProperty(key, value)
                    }
                    val entry = JsonObject()
                    entry.addProperty("enabled", settings.showChannelNamesInGuide)
                    if (settings.showChannelNamesInGuide && settings.showChannelNamesInGuideAll) {
                        entry.addProperty("allChannels", true)
                    }
                    entry.add("channels", overrides)
                    namesInGuide.add(id, entry)
                }
                // A non-empty local manual order replaces the server channel order for this group,
                // duplicates removed. An empty one leaves the server value untouched.
                if (webId !in preservedPlaylists) {
                    val manualOrder = settings.manualOrder
                    if (manualOrder.isNotEmpty()) {
                        val ids = ArrayList<String>()
                        for (streamId in manualOrder) {
                            val channelId = channelsByKey[webId to streamId.toString()]?.id
                                ?: streamNames[streamId]?.let { webId + "" + it }
                                ?: (webId + "" + streamId)
                            ids.add(channelId)
                        }
                        val distinct = ids.distinct()
                        if (distinct.isNotEmpty()) channelOrder[id] = distinct
                    }
                }
            }
        }

        val addonStore = AddonStore(context)
        // Addons are matched by matchKey of the manifest URL, or by the lower-cased URL when there
        // is no key. If no visible local addon matches, the server addon order is kept.
        val addonIdsByKey = working.addons.associateTo(LinkedHashMap()) {
            (addonStore.matchKey(it.manifestUrl) ?: it.manifestUrl.lowercase(Locale.ROOT)) to it.id
        }
        val visibleAddonIds = addonStore.visibleUrls().mapNotNull { url ->
            addonIdsByKey[addonStore.matchKey(url) ?: url.lowercase(Locale.ROOT)]
        }
        val addonOrder = visibleAddonIds.ifEmpty { activeProfile?.addonOrder ?: emptyList() }.distinct()
        val avatars = AvatarStore(context)
        val appSettings = activeProfile?.appSettings?.deepCopy() ?: JsonObject()
        // animatedChannelsScrolling is never sent. It is also removed when settings are copied to
        // new profiles and in the final per-profile pass.
        appSettings.remove("animatedChannelsScrolling")
        // An empty guide-names object leaves whatever was copied from the server. An empty logo
        // map instead removes the key.
        if (namesInGuide.size() > 0) {
            appSettings.add("channelNamesInGuide", namesInGuide)
        }
        if (logoOverrides.size() > 0) {
            appSettings.add("channelLogoOverrides", logoOverrides)
        } else {
            appSettings.remove("channelLogoOverrides")
        }
        val sourcesJson = context.applicationContext.getSharedPreferences("external_logo_sources", 0)
            .getString("sources_json", null) ?: ""
        // The stored logo sources are parsed leniently, and unparsable or non-array JSON counts as
        // none. With no local sources and a server profile that had the key, an empty array is
        // written so the server list is cleared.
        val logoSources = if (!sourcesJson.isBlank()) {
            val element = runCatching { JsonParser.parseString(sourcesJson) }.getOrNull()
            if (element != null && element.isJsonArray) SyncSupport.parseLogoSources(element.asJsonArray) else emptyList()
        } else {
            emptyList()
        }
        if (logoSources.isNotEmpty()) {
            val array = JsonArray()
            for (source in SyncSupport.normalizeLogoSources(logoSources)) {
                val item = JsonObject()
                item.addProperty("", source.id)
                item.addProperty("name", source.name)
                item.addProperty("url", source.url)
                array.add(item)
            }
            appSettings.add("externalLogoSources", array)
        } else if (activeProfile != null) {
            val previous = activeProfile.appSettings
            if (previous != null && previous.has("externalLogoSources")) {
                appSettings.add("externalLogoSources", JsonArray())
            }
        }
        // Local app settings overwrite keys copied from the server profile.
        for ((key, value) in SyncSupport.localAppSettings(context).entrySet()) {
            appSettings.add(key, value)
        }
        val playlistContent = appSettings.get("playlistContent")?.takeIf { it.isJsonObject }?.asJsonObject
        val mergedContent = WebConfigSync.mergePlaylistContent(playlistContent,
            ProfilePlaylistStore(context).contentSettings(activeName), webIdByLocal)
        if (mergedContent != null) {
            appSettings.add("playlistContent", mergedContent)
        }
        // Non-numeric or unlinked local playlist ids are dropped. An empty result falls back to
        // the server order.
        val playlistOrder = ProfileOrderStore(context).order(activeName, "playlists")
            .mapNotNull { value -> value.toLongOrNull()?.let { webIdByLocal[it] } }
            .ifEmpty { activeProfile?.playlistOrder ?: emptyList() }
            .distinct()
        val sports = activeProfile?.sports
        val policy = ParentalPolicyStore(context).policyFor(activeName)
        val serverOrder = activeProfile?.serverOrder?.distinct()
        val catalogOrder = activeProfile?.catalogOrder?.distinct()
        val disabledCatalogs = activeProfile?.disabledCatalogs?.distinct()
        val serverCatalogOrder = activeProfile?.serverCatalogOrder?.distinct()
        val disabledServerCatalogs = activeProfile?.disabledServerCatalogs?.distinct()
        val kind = context.getSharedPreferences("profile_kind", 0)
            .getString("profile_" + activeName, "default") ?: "default"
        val avatar = avatars.defaultAvatar(activeName)
        val updatedProfile = WebProfile(
            profileId, profileName, kind, avatar,
            selectedWebIds.distinct(), hiddenGroups.distinct(), hiddenChannelIds.distinct(), groupOrder.distinct(),
            channelOrder, renames, null,
            addons = (activeProfile?.addons ?: emptyList()).distinct(),
            servers = (activeProfile?.servers ?: emptyList()).distinct(),
            playlistOrder = playlistOrder,
            addonOrder = addonOrder,
            serverOrder = serverOrder,
            catalogOrder = catalogOrder,
            disabledCatalogs = disabledCatalogs,
            serverCatalogOrder = serverCatalogOrder,
            disabledServerCatalogs = disabledServerCatalogs,
            sports = sports,
            appSettings = appSettings,
            parental = policy
        )

        val profiles = working.profiles.toMutableList()
        // The updated active profile replaces the entry with its id, or is appended when that id
        // is new.
        val existingIndex = profiles.indexOfFirst { it.id == profileId }
        if (existingIndex >= 0) {
            profiles[existingIndex] = updatedProfile
        } else {
            profiles.add(updatedProfile)
        }
        profileIds.link(profileId, profileName)

        // Local profiles that are not on the server yet are added when changes are allowed.
        val localProfiles = LocalProfileStore(context)
        val localNames = localProfiles.profileNames()
        for (name in localNames) {
            // A local profile is added only when it is non-blank, has no linked web id, matches no
            // profile name ignoring case, and the set is unlocked.
            if (name.isBlank() || profileIds.webIdForName(name) != null) continue
            if (profiles.any { it.name.equals(name, ignoreCase = true) }) continue
            if (!unlocked) continue
            val newId = UUID.randomUUID().toString()
            val sourceName = localProfiles.sourceProfile(name)
            // The profile it was created from is located by its linked web id or by its name.
            val source = if (sourceName != null) {
                val sourceWebId = profileIds.webIdForName(sourceName)
                profiles.firstOrNull { sourceWebId != null && it.id == sourceWebId || it.name == sourceName }
            } else {
                null
            }
            val sourceSettings = source?.appSettings
            // Settings come from the source profile minus integrations and
            // animatedChannelsScrolling. If the source is the active profile but was not found,
            // the device's local app settings are used.
            val copiedSettings = if (sourceSettings != null) {
                sourceSettings.deepCopy().apply {
                    remove("integrations")
                    remove("animatedChannelsScrolling")
                }
            } else if (sourceName == activeName) {
                SyncSupport.localAppSettings(context).apply {
                    remove("integrations")
                    remove("animatedChannelsScrolling")
                }
            } else {
                null
            }
            // Sports data is copied from the source profile, or else read for the new name from
            // local sports preferences. A failing read gives null.
            val copiedSports = source?.sports?.deepCopy()
                ?: if (sourceName != null) {
                    runCatching { SportsPortablePreferences(context, name).snapshot() }.getOrNull()
                } else {
                    null
                }
            val newKind = context.getSharedPreferences("profile_kind", 0)
                .getString("profile_" + name, "default") ?: "default"
            val newAvatar = avatars.defaultAvatar(name)
            // New profiles start with empty playlists, hidden lists, order and renames. The final
            // pass below fills them from local stores.
            profiles.add(WebProfile(newId, name, newKind, newAvatar, emptyList(), emptyList(), emptyList(),
                emptyList(), emptyMap(), emptyMap(), emptyList(), sports = copiedSports, appSettings = copiedSettings))
            profileIds.link(newId, name)
            localProfiles.markSynced(name)
        }
        // Server profiles whose local profile was deleted are removed.
        for (profile in if (unlocked) profiles.toList() else emptyList()) {
            val localName = profileIds.nameForWebId(profile.id)
            if (localName == null || localName in localNames) continue
            profiles.removeAll { it.id == profile.id }
            profileIds.prefs.edit().remove(profile.id).apply()
        }

        // Local favourites are turned into channel ids. Favourites of uncached playlists and
        // streams with no known channel are skipped. Server favourites of uncached playlists are
        // re-added after them.
        val favourites = database.favouriteDao().observeAllSnapshot()
        val favouriteIds = LinkedHashSet<String>()
        val favouriteLinks = PlaylistLinkStore(context).getAll()
        val webIdByEntity = database.playlistDao().getAllOrdered().associateTo(LinkedHashMap()) {
            it.id to (favouriteLinks[it.id] ?: webIdsByServer[it.serverUrl to it.username])
        }
        for (favourite in favourites) {
            val webId = webIdByEntity[favourite.playlistId] ?: continue
            if (webId in uncachedPlaylists) continue
            val channel = channelsByKey[webId to favourite.streamId.toString()]
            if (channel != null) {
                val id = channel.id ?: continue
                favouriteIds.add(id)
            }
        }
        val keptFavourites = (activeProfile?.favourites ?: emptyList()).filter { it.substringBefore("") in uncachedPlaylists }
        // Local favourites come first, and the set keeps only the first occurrence of a duplicate
        // id.
        val mergedFavourites = (favouriteIds + keptFavourites).toList()
        val activeIndex = profiles.indexOfFirst { it.id == profileId }
        if (activeIndex >= 0) {
            // The active profile's addons come from its saved URLs. Unlike the addon order, these
            // are matched only by matchKey; URLs without a key are dropped. Unparsable saved JSON
            // gives no addons.
            val matchedAddonIds = LinkedHashMap<String, String>()
            for (addon in working.addons) {
                val key = AddonStore(context).matchKey(addon.manifestUrl)
                if (key != null) matchedAddonIds[key] = addon.id
            }
            val store = AddonStore(context)
            val savedJson = context.getSharedPreferences("profile_addons", 0).getString("profile_" + activeName, null)
            val savedUrls: List<String> = if (savedJson == null) {
                emptyList()
            } else {
                runCatching {
                    Gson().fromJson<List<String>>(savedJson, object : TypeToken<List<String>>() {}.type)
                }.getOrElse { emptyList() }
            }
            val selectedAddons = savedUrls.mapNotNull { url -> store.matchKey(url)?.let { matchedAddonIds[it] } }.distinct()
            profiles[activeIndex] = profiles[activeIndex].copy(favourites = mergedFavourites, addons = selectedAddons)
        }

        // When two local playlists resolve to the same web id, the later one in database order
        // owns it.
        val localIdByWebId = LinkedHashMap<String, Long>()
        val entitiesByLocalId = LinkedHashMap<Long, PlaylistEntity>()
        for (entity in database.playlistDao().getAllOrdered()) {
            entitiesByLocalId[entity.id] = entity
            val webId = PlaylistLinkStore(context).getAll()[entity.id]
                ?: webIdsByServer[entity.serverUrl to entity.username]
            if (webId != null) localIdByWebId[webId] = entity.id
        }
        // Maps localId-streamId to channel id for resolveChannelId. Channels without a stream id
        // or local playlist are skipped.
        val channelIdByKey = LinkedHashMap<String, String>()
        for (channel in channels) {
            val localId = localIdByWebId[channel.playlistId] ?: continue
            val streamId = channel.streamId ?: continue
            channelIdByKey["$localId-$streamId"] = channel.id
        }
        // The stripped id and the name are registered only if free, while a non-blank sourceId
        // always overwrites. A group's source category therefore wins over another group's name
        // that happens to match.
        val groupIdByKey = LinkedHashMap<String, String>()
        for (group in groups) {
            val localId = localIdByWebId[group.playlistId] ?: continue
            group.id.removePrefix(group.playlistId + "").takeUnless { it.isBlank() }
                ?.let { groupIdByKey.putIfAbsent("$localId-$it", group.id) }
            group.name.takeUnless { it.isBlank() }?.let { groupIdByKey.putIfAbsent("$localId-$it", group.id) }
            group.sourceId?.takeUnless { it.isBlank() }?.let { groupIdByKey["$localId-$it"] = group.id }
        }

        // Other local profiles: load their payloads and the stream names they refer to.
        val payloads = LinkedHashMap<String, ProfileManager.ProfilePayload>()
        val missingByPlaylist = LinkedHashMap<Long, MutableSet<Int>>()
        // The active profile is skipped because it was rebuilt above. Payloads are kept only for
        // names that have one.
        for (name in localNames) {
            if (name.isBlank() || name == activeName) continue
            val payload = LocalProfileStore(context).payload(name) ?: continue
            payloads[name] = payload
            // Malformed hidden keys whose parts are not numbers are skipped.
            for (key in payload.hiddenChannelIds ?: emptySet()) {
                val localId = key.substringBefore('-').toLongOrNull() ?: continue
                val streamId = key.substringAfter('-').toIntOrNull() ?: continue
                collectMissingStream(entitiesByLocalId, webIdByLocal, channelsByKey, streamNamesByPlaylist,
                    missingByPlaylist, localId, streamId)
            }
            for (favourite in payload.favourites ?: emptyList()) {
                collectMissingStream(entitiesByLocalId, webIdByLocal, channelsByKey, streamNamesByPlaylist,
                    missingByPlaylist, favourite.playlistId, favourite.streamId)
            }
            for ((localId, settingsByGroup) in payload.groupSettings ?: emptyMap()) {
                for (settings in settingsByGroup.values) {
                    for (streamId in settings.manualOrder) {
                        collectMissingStream(entitiesByLocalId, webIdByLocal, channelsByKey, streamNamesByPlaylist,
                            missingByPlaylist, localId, streamId)
                    }
                }
            }
        }
        // Missing names are loaded once per playlist, after every payload has been scanned.
        // Playlists that are no longer stored locally are skipped.
        for ((localId, missing) in missingByPlaylist) {
            val entity = entitiesByLocalId[localId]
            if (entity == null || missing.isEmpty()) continue
            streamNamesByPlaylist.getOrPut(localId) { HashMap() }
                .putAll(WebConfigSync.loadStreamNames(context, catalog, entity, missing))
        }

        val namesInGuideByProfile = LinkedHashMap<String, JsonObject>()
        for ((name, payload) in payloads) {
            // A payload is applied to the profile whose linked local name, or whose own name,
            // matches. A payload without a matching profile is ignored.
            val index = profiles.indexOfFirst { (profileIds.nameForWebId(it.id) ?: it.name) == name }
            if (index < 0) continue
            val hiddenFromPayload = ArrayList<String>()
            // Hidden channels of uncached or unlinked playlists are not rebuilt. The server
            // entries for uncached playlists are kept after them.
            for (key in payload.hiddenChannelIds ?: emptySet()) {
                val localId = key.substringBefore('-').toLongOrNull() ?: continue
                val webId = webIdByLocal[localId]
                if (webId == null || webId in uncachedPlaylists) continue
                val streamId = key.substringAfter('-').toIntOrNull() ?: continue
                resolveChannelId(webIdByLocal, channelIdByKey, channelsByKey, streamNamesByPlaylist, localId, streamId)
                    ?.let { hiddenFromPayload.add(it) }
            }
            val keptHidden = profiles[index].hiddenChannels.filter { it.substringBefore("") in uncachedPlaylists }
            val mergedHidden = (hiddenFromPayload + keptHidden).distinct()
            val hiddenGroupIds = ArrayList<String>()
            for ((localId, ids) in payload.hiddenGroupIds ?: emptyMap()) {
                hiddenGroupIds.addAll(ids.mapNotNull { groupIdByKey["$localId-$it"] })
            }
            // Favourites are ordered by sortOrder before they are resolved, so the uploaded list
            // follows the local order.
            val payloadFavourites = (payload.favourites ?: emptyList())
                .sortedWith(compareBy<FavouriteEntity> { it.sortOrder })
                .mapNotNull { favourite ->
                    val webId = webIdByLocal[favourite.playlistId]
                    if (webId == null || webId in uncachedPlaylists) {
                        null
                    } else {
                        resolveChannelId(webIdByLocal, channelIdByKey, channelsByKey, streamNamesByPlaylist,
                            favourite.playlistId, favourite.streamId)
                    }
                }
            val keptProfileFavourites = (profiles[index].favourites ?: emptyList())
                .filter { it.substringBefore("") in uncachedPlaylists }
            val mergedProfileFavourites = (payloadFavourites + keptProfileFavourites).distinct()

            // Group order is rebuilt the same way as for the active profile. After that come the
            // payload's live group ids that map through groupIdByKey; unmapped ids are dropped.
            val order = ArrayList<String>()
            val payloadVodPlaylists = LinkedHashSet<String>()
            for ((localId, ids) in payload.vodGroupOrder ?: emptyMap()) {
                val webId = webIdByLocal[localId] ?: continue
                payloadVodPlaylists.add(webId)
                for (id in ids) order.add("" + webId + ":" + id)
            }
            val payloadSeriesPlaylists = LinkedHashSet<String>()
            for ((localId, ids) in payload.seriesGroupOrder ?: emptyMap()) {
                val webId = webIdByLocal[localId] ?: continue
                payloadSeriesPlaylists.add(webId)
                for (id in ids) order.add("series:" + webId + ":" + id)
            }
            for (entry in profiles[index].groupOrder ?: emptyList()) {
                val parts = entry.split(*charArrayOf())
                if (parts.size >= 3 && (parts[0] == "" && parts[1] !in payloadVodPlaylists ||
                        parts[0] == "series" && parts[1] !in payloadSeriesPlaylists)
                ) {
                    order.add(entry)
                }
            }
            for ((localId, ids) in payload.groupOrder ?: emptyMap()) {
                for (id in ids) {
                    groupIdByKey["$localId-$id"]?.let { order.add(it) }
                }
            }

            val profileRenames = LinkedHashMap<String, String>()
            val profileChannelOrder = LinkedHashMap<String, List<String>>()
            val names = profiles[index].appSettings?.get("channelNamesInGuide")
                ?.takeIf { it.isJsonObject }?.asJsonObject?.deepCopy() ?: JsonObject()
            // Renames, guide names and manual channel orders are keyed by the web group id
            // resolved from localId-groupKey. Settings for groups that cannot be resolved are
            // dropped.
            for ((localId, settingsByGroup) in payload.groupSettings ?: emptyMap()) {
                for ((groupKey, settings) in settingsByGroup) {
                    val id = groupIdByKey["$localId-$groupKey"] ?: continue
                    val renamedName = settings.renamedName
                    if (renamedName != null) profileRenames[id] = renamedName
                    if (settings.showChannelNamesInGuide || !settings.channelNameGuideOverrides.isNullOrEmpty() ||
                        names.has(id)
                    ) {
                        val overrides = JsonObject()
                        for ((key, value) in settings.channelNameGuideOverrides ?: emptyMap()) {
                            overrides.addProperty(key, value)
                        }
                        val entry = JsonObject()
                        entry.addProperty("enabled", settings.showChannelNamesInGuide)
                        if (settings.showChannelNamesInGuide && settings.showChannelNamesInGuideAll) {
                            entry.addProperty("allChannels", true)
                        }
                        entry.add("channels", overrides)
                        names.add(id, entry)
                    }
                    if (settings.manualOrder.isNotEmpty()) {
                        profileChannelOrder[id] = settings.manualOrder.mapNotNull {
                            resolveChannelId(webIdByLocal, channelIdByKey, channelsByKey, streamNamesByPlaylist, localId, it)
                        }.distinct()
                    }
                }
            }
            if (names.size() > 0) {
                namesInGuideByProfile[name] = names
            }
            val keptHiddenGroups = profiles[index].hiddenGroups.filter { it.startsWith("") || it.startsWith("series:") }
            // Channel orders of preserved groups are taken only from the server. The filtered
            // server map is put last, so its entries overwrite payload entries that have the same
            // key.
            profileChannelOrder.keys.removeAll(preservedGroupIds)
            profileChannelOrder.putAll(SyncSupport.filterChannelOrder(profiles[index].channelOrder, preservedGroupIds))
            profiles[index] = profiles[index].copy(
                hiddenGroups = (keptHiddenGroups + hiddenGroupIds.distinct()).distinct(),
                hiddenChannels = mergedHidden,
                groupOrder = order.distinct(),
                channelOrder = profileChannelOrder,
                groupRenames = profileRenames,
                favourites = mergedProfileFavourites
            )
        }

        val knownAddonIds = working.addons.map { it.id }.toHashSet()
        val addonIdsByUrlKey = working.addons.associateTo(LinkedHashMap()) {
            (addonStore.matchKey(it.manifestUrl) ?: it.manifestUrl.lowercase(Locale.ROOT)) to it.id
        }
        // The final pass covers every profile, including the active one and newly added ones, and
        // fills parental policy, addons, settings, avatar and orders from the stores for that
        // profile's local name.
        for (index in 0 until profiles.size) {
            val localName = profileIds.nameForWebId(profiles[index].id) ?: profiles[index].name
            val storedPolicy = ParentalPolicyStore(context).policyFor(localName)
            // The stored parental policy is remapped to web ids and groups before it is embedded.
            val remapped = SyncSupport.remapParentalPolicy(storedPolicy, webIdByLocal, groups)
            profiles[index].parental
            val profilePolicy = remapped.copy(
                addons = remapped.addons,
                addonMode = remapped.addonMode,
                blockedGroups = remapped.blockedGroups.filter { !it.startsWith("") && !it.startsWith("series:") }.distinct()
            )
            val savedJson = context.getSharedPreferences("profile_addons", 0).getString("profile_" + localName, null)
            val savedUrls: List<String> = if (savedJson == null) {
                emptyList()
            } else {
                runCatching {
                    Gson().fromJson<List<String>>(savedJson, object : TypeToken<List<String>>() {}.type)
                }.getOrElse { emptyList() }
            }
            val disabledAddonIds = addonStore.disabledUrls(localName).mapNotNull { url ->
                addonIdsByUrlKey[addonStore.matchKey(url) ?: url.lowercase(Locale.ROOT)]
            }.distinct()
            // The active profile gets the device's local app settings. Other profiles only get the
            // guide-names object rebuilt from their payload.
            val settings = profiles[index].appSettings?.deepCopy() ?: JsonObject()
            settings.remove("animatedChannelsScrolling")
            if (localName == activeName) {
                for ((key, value) in SyncSupport.localAppSettings(context).entrySet()) {
                    settings.add(key, value)
                }
            } else {
                val names = namesInGuideByProfile[localName]
                if (names != null) settings.add("channelNamesInGuide", names)
            }
            val content = settings.get("playlistContent")?.takeIf { it.isJsonObject }?.asJsonObject
            val merged = WebConfigSync.mergePlaylistContent(content,
                ProfilePlaylistStore(context).contentSettings(localName), webIdByLocal)
            if (merged != null) {
                settings.add("playlistContent", merged)
            }
            val disabledArray = JsonArray()
            for (id in disabledAddonIds) disabledArray.add(id)
            // The disabled-addon list is written when it is non-empty or the key already exists.
            // It is also written when the server profile had disabled addons, so that list gets
            // cleared. Example: nothing disabled locally, no key, server ["x"] writes an empty
            // array.
            if (disabledArray.size() <= 0 && !settings.has("disabledAddons")) {
                if (!profiles[index].disabledAddons.isNullOrEmpty()) {
                    settings.add("disabledAddons", disabledArray)
                }
            } else {
                settings.add("disabledAddons", disabledArray)
            }
            val collections = AddonCollectionsStore(context)
            // Addon collections are sent only when forced or when marked dirty. An empty array is
            // written only when the key already exists.
            if (forcePush || collections.isDirty(localName)) {
                val array = collections.toJsonArray(localName)
                if (array.size() > 0 || settings.has("collections")) {
                    settings.add("collections", array)
                }
            }
            val integrations = TrackingIntegrations(context).stateFor(localName)
            // Integration state is written when any of the three is linked, or when the key
            // already exists so unlinking is sent.
            if (integrations.primary.isLinked() || integrations.secondary.isLinked() ||
                integrations.tertiary.isLinked() || settings.has("integrations")
            ) {
                context.getSharedPreferences("tracking_integrations_prefs", 0)
                Gson()
                settings.add("integrations", TrackingIntegrations.toJson(integrations))
            }
            val storedAvatar = avatars.prefs.getString("profile_" + localName, null)
                ?.takeIf { AvatarCatalog.isKnown(it) }
            // Avatar order: a stored avatar that AvatarCatalog knows, then the server avatar, then
            // the default for the name.
            val profileAvatar = storedAvatar ?: profiles[index].avatar ?: avatars.defaultAvatar(localName)
            val original = working.profiles.firstOrNull { it.id == profiles[index].id }
            val serverAddons = (original?.addons ?: emptyList()).filter { it in knownAddonIds }.distinct()
            // As in the active-profile step, a URL is matched by matchKey or by its lower-cased
            // form when there is no key.
            val selectedAddonIds = savedUrls.mapNotNull { url ->
                addonIdsByUrlKey[addonStore.matchKey(url) ?: url.lowercase(Locale.ROOT)]
            }.distinct()
            val orders = ProfileOrderStore(context)
            val profilePlaylistOrder = orders.order(localName, "playlists")
                .mapNotNull { value -> value.toLongOrNull()?.let { webIdByLocal[it] } }
                .ifEmpty { profiles[index].playlistOrder ?: emptyList() }
                .distinct()
            val profileAddonOrder = if (localName == activeName) {
                addonOrder
            } else {
                orders.order(localName, "addons")
                    .mapNotNull { url -> addonIdsByUrlKey[addonStore.matchKey(url) ?: url.lowercase(Locale.ROOT)] }
                    .ifEmpty { profiles[index].addonOrder ?: emptyList() }
                    .distinct()
            }
            val knownWebIds = webIdByLocal.values.toHashSet()
            val blockedPlaylistGroups = remapped.blockedGroups.filter { it.startsWith("") || it.startsWith("series:") }
            // Hidden groups of playlists that no longer exist locally.
            val orphanHidden = profiles[index].hiddenGroups.filter {
                val parts = it.split(':')
                parts.size >= 3 && (parts[0] == "" || parts[0] == "series") && parts[1] !in knownWebIds
            }
            val otherHidden = profiles[index].hiddenGroups.filter { !it.startsWith("") && !it.startsWith("series:") }

            // An empty local server order falls back to the server value unless forcePush, in
            // which case the empty local value is sent.
            var profileServerOrder: List<String>? = orders.order(localName, "servers").distinct()
            if (profileServerOrder!!.isEmpty() && !forcePush) {
                profileServerOrder = profiles[index].serverOrder?.distinct()
            }
            val localCatalogOrder = orders.order(localName, "addon_catalog_order").distinct()
            val hasCatalogOrder = orders.hasOrder(localName, "addon_catalog_order")
            // The local catalogue setting is used when it is non-empty, when it was ever stored
            // (hasOrder), or when forced. Otherwise the server value stays. The same rule applies
            // to the three settings below.
            val profileCatalogOrder = if (localCatalogOrder.isEmpty() && !hasCatalogOrder && !forcePush) {
                profiles[index].catalogOrder?.distinct()
            } else {
                localCatalogOrder
            }
            val localDisabledCatalogs = orders.order(localName, "addon_disabled_catalogs").distinct()
            val hasDisabledCatalogs = orders.hasOrder(localName, "addon_disabled_catalogs")
            val profileDisabledCatalogs = if (localDisabledCatalogs.isEmpty() && !hasDisabledCatalogs && !forcePush) {
                profiles[index].disabledCatalogs?.distinct()
            } else {
                localDisabledCatalogs
            }
            val localServerCatalogOrder = orders.order(localName, "server_catalog_order").distinct()
            val hasServerCatalogOrder = orders.hasOrder(localName, "server_catalog_order")
            val profileServerCatalogOrder =
                if (localServerCatalogOrder.isEmpty() && !hasServerCatalogOrder && !forcePush) {
                    profiles[index].serverCatalogOrder?.distinct()
                } else {
                    localServerCatalogOrder
                }
            val localDisabledServerCatalogs = orders.order(localName, "server_disabled_catalogs").distinct()
            val hasDisabledServerCatalogs = orders.hasOrder(localName, "server_disabled_catalogs")
            val profileDisabledServerCatalogs =
                if (localDisabledServerCatalogs.isEmpty() && !hasDisabledServerCatalogs && !forcePush) {
                    profiles[index].disabledServerCatalogs?.distinct()
                } else {
                    localDisabledServerCatalogs
                }
            val profileKind = context.getSharedPreferences("profile_kind", 0)
                .getString("profile_" + localName, "default") ?: "default"
            val mergedHiddenGroups = ((otherHidden + blockedPlaylistGroups) + orphanHidden).distinct()
            // Each profile's own policy mode decides whether playlists, addons and servers are
            // sent as selected lists or as empty lists.
            val profileSelectedPlaylists = if (storedPolicy.playlistMode == "selected") {
                ProfilePlaylistStore(context).selectedPlaylistIds(localName).mapNotNull { webIdByLocal[it] }.distinct()
            } else {
                emptyList()
            }
            val profileAddons = if (storedPolicy.addonMode == "selected") {
                // In selected mode with nothing chosen locally and no saved URLs, the server's
                // known addons are kept instead of an empty list.
                if (selectedAddonIds.isEmpty() && savedUrls.isEmpty() && serverAddons.isNotEmpty()) serverAddons else selectedAddonIds
            } else {
                emptyList()
            }
            val disabledAddons = profiles[index].disabledAddons
            val profileServers = if (storedPolicy.serverMode == "selected") {
                val stored = context.getSharedPreferences("profile_servers", 0)
                    .getStringSet("servers_" + localName, emptySet())
                (stored?.toList() ?: emptyList()).distinct()
            } else {
                emptyList()
            }
            profiles[index] = profiles[index].copy(
                kind = profileKind,
                avatar = profileAvatar,
                playlists = profileSelectedPlaylists,
                hiddenGroups = mergedHiddenGroups,
                addons = profileAddons,
                disabledAddons = disabledAddons,
                servers = profileServers,
                playlistOrder = if (profilePlaylistOrder.isEmpty() && profiles[index].playlistOrder == null) null else profilePlaylistOrder,
                addonOrder = profileAddonOrder,
                serverOrder = profileServerOrder,
                catalogOrder = profileCatalogOrder,
                disabledCatalogs = profileDisabledCatalogs,
                serverCatalogOrder = profileServerCatalogOrder,
                disabledServerCatalogs = profileDisabledServerCatalogs,
                appSettings = settings,
                parental = profilePolicy
            )
        }

        // Re-links each profile id to its local name, or to its own name when none is linked.
        val saveProfiles: (List<WebProfile>) -> Unit = { saved ->
            for (profile in saved) {
                profileIds.link(profile.id, profileIds.nameForWebId(profile.id) ?: profile.name)
            }
        }
        // When locked, SyncSupport.mergeProfiles combines the server list with the rebuilt one
        // instead of replacing it.
        val result = if (unlocked) profiles else SyncSupport.mergeProfiles(working.profiles, profiles)
        // When nothing changed and the push is not forced, only the local bookkeeping runs: links
        // are saved, and collection and disabled-addon dirty flags are cleared. Profiles are not
        // pushed.
        if (!forcePush && result == working.profiles) {
            saveProfiles(result)
            val collections = AddonCollectionsStore(context)
            for (profile in result) {
                val localName = profileIds.nameForWebId(profile.id) ?: profile.name
                collections.clearDirty(localName)
                addonStore.markDisabledDirty(localName, false)
            }
            return if (groupsPushed) {
                working.copy(groups = groups).also { it.serverRevision = client.latestRevision ?: "mutated" }
            } else {
                working
            }
        }
        val profilesJson = Gson().toJsonTree(result).asJsonArray
        // The sync timestamp is recorded before the profile push is attempted.
        if (syncTimestamp != null) {
            SyncTimestamps.record(context, syncTimestamp)
        }
        // After a successful group push, the profile push must use the revision the client
        // received from it.
        val revision = if (groupsPushed) client.latestRevision else working.serverRevision
        val previousProfiles = Gson().toJsonTree(working.profiles).asJsonArray
        val profilesPushed = WebConfigSync.pushSection(context, accountKey, client, "profiles", profilesJson,
            previousProfiles, forcePush, revision)
        if (!forcePush) {
            saveProfiles(result)
        }
        if (!forcePush) {
            val collections = AddonCollectionsStore(context)
            for (profile in result) {
                val localName = profileIds.nameForWebId(profile.id) ?: profile.name
                collections.clearDirty(localName)
                addonStore.markDisabledDirty(localName, false)
            }
        }
        val updated = working.copy(profiles = result, groups = groups)
        // The revision moves to the client's latest, or to the fallback string, only when at least
        // one section was pushed. Otherwise it stays the server's.
        updated.serverRevision = if (!groupsPushed && !profilesPushed) {
            working.serverRevision
        } else {
            client.latestRevision ?: "mutated"
        }
        return updated
    }
}
