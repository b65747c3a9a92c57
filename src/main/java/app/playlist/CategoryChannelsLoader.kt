/*
 * Builds the ordered channel list shown for one category. load() checks the active parental policy
 * first. It then picks a source by category id prefix, pin flag or regular group, and drops
 * blocked, hidden and snapshot-key channels while syncing the favourite flag. Next it applies the
 * favourites-only setting, merges channels with matching names, sorts, and passes the result to
 * finish(). Custom group aggregates and channels added to a group come from
 * loadChannelsForPlaylist(), which resolves (playlist id, stream id) references through the
 * channel cache with selectChannels(). Order matters here: favourite flags are set before the
 * favourites-only filter and the merge, and both of those read them.
 */
package app.playlist

import android.content.Context
import app.addon.ui.OrderComparator
import app.cast.SortComparator
import app.tracking.DispatchLambda
import app.util.TextAndPrefUtils
import tv.mitalin.iptv.data.ChannelNameNormalizer
import tv.mitalin.iptv.data.EpgLogoResolver
import tv.mitalin.iptv.data.GroupSettingsManager.GroupSettings
import tv.mitalin.iptv.data.IndexedCandidate
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

/**
 * Loads the channel list for a category.
 *
 * It handles:
 *   1. Custom categories (CUSTOM_ALL_X, CUSTOM_GROUP_X) and custom group aggregates
 *      (ALL_CUSTOM_GROUP_X, ASSIGNED_CUSTOM_X)
 *   2. Pinned categories: favourites, recently-viewed, all-channels
 *   3. Regular groups, including the group's removed and added channels
 *   4. Parental, hidden and removed channel filters plus the favourite flag
 *   5. Favourites-only groups and merging of duplicate channels
 *   6. Sorting based on the group settings or the global channel sort
 *   7. Final resolution through EpgLogoResolver
 */
class CategoryChannelsLoader(
    private val repository: HomeViewModel,
    private val category: Category,
    private val refreshable: Boolean,
) {

    suspend fun load(): List<Channel> {
        val parentalPolicy = ParentalControl(repository.app()).activePolicy()
        // When the active policy does not allow live channels, nothing is loaded at all and every
        // category comes back empty.
        if (!parentalPolicy.live) return emptyList()

        // ── Build fast-lookup key sets ─────────────────────────────────────────
        val hiddenKeys = repository.channelFilter.hiddenKeys()
        // Channels whose key is in this set are dropped in the filtering loop below, just like
        // hidden ones.
        val snapshotKeys = repository.channelFilter.snapshotKeys()
        val favoriteKeys = repository.favouriteKeys

        // ── Build playlist map ─────────────────────────────────────────────────
        val allPlaylists = repository.loadPlaylists()
        val playlistById = allPlaylists.associateBy { it.id }

        // A custom owner playlist id wins over the category's own playlist id; the result decides
        // which playlist supplies regular group channels and which id group settings are looked up
        // under.
        val ownerPlaylistId = category.customOwnerPlaylistId ?: category.playlistId
        val playlistForCat = ownerPlaylistId?.let { playlistById[it] }

        // ── Fetch channels ────────────────────────────────────────────────────
        val channels: List<Channel> = when {
            // ── Custom category ───────────────────────────────────────────────
            category.categoryId.startsWith("CUSTOM_ALL_") -> {
                val name = category.categoryId.removePrefix("CUSTOM_ALL_")
                repository.customPlaylistStore.loadChannels(entryId = name)
            }

            // ── Assigned custom category ─────────────────────────────────────
            category.categoryId.startsWith("CUSTOM_GROUP_") -> {
                val name = category.categoryId.removePrefix("CUSTOM_GROUP_")
                repository.customPlaylistStore.loadChannels(groupId = name)
            }

            // ── All-group aggregates (ALL_CUSTOM_GROUP_X, ASSIGNED_CUSTOM_X)
            category.categoryId.startsWith("ALL_CUSTOM_GROUP_") ||
            category.categoryId.startsWith("ASSIGNED_CUSTOM_") -> {
                // A missing owner becomes 0, which the check below treats as invalid, so the
                // aggregate is empty.
                val ownerPlaylistIdInput = ownerPlaylistId ?: 0L
                val selText = category.originalCategoryId
                when {
                    // Empty is returned for a non-positive owner id, a blank group id, or a group
                    // the parental policy blocks; otherwise the channels come only from the
                    // references held in that group's settings.
                    ownerPlaylistIdInput <= 0L || selText.isBlank() ||
                        TextAndPrefUtils.isGroupBlocked(ownerPlaylistIdInput, ":", selText, parentalPolicy) -> emptyList()
                    else -> {
                        val selSettings = repository.groupSettingsStore.getSettings(selText, ownerPlaylistIdInput)
                        loadChannelsForPlaylist(repository = repository, playlistById = playlistById, playlistId = ownerPlaylistIdInput, settings = selSettings, excluded = emptySet())
                    }
                }
            }

            // ── Symbolic pins (favourites / recently viewed / all channels) ─
            category.isFavouritesPin -> repository.loadFavouriteChannels(category.playlistId, refreshable)
            category.isRecentPin -> repository.loadRecentChannels(category.playlistId, false)
            category.isAllChannelsPin -> repository.loadAllChannels(category.playlistId)

            // ── Regular group ─────────────────────────────────────────────────
            category.originalCategoryId.isNotEmpty() && playlistForCat != null -> {
                val pid = playlistForCat.id
                val groupId = category.originalCategoryId
                if (TextAndPrefUtils.isGroupBlocked(pid, ":", groupId, parentalPolicy)) {
                    emptyList()
                } else {
                    val settings = repository.groupSettingsStore.getSettings(groupId, pid)
                    // A custom group has no source channels of its own, so it starts empty and is
                    // filled only by the added references below.
                    var groupChannels: List<Channel> = if (settings.isCustomGroup) {
                        emptyList()
                    } else {
                        val cached = repository.channelCache.getCategoryChannels(playlistForCat, groupId)
                        // A cache hit gets the playlist overrides applied. A miss returns empty
                        // when this load may not refresh; otherwise the group is loaded from the
                        // source.
                        if (!cached.isNullOrEmpty()) {
                            repository.applyPlaylistOverrides(playlistForCat, cached, repository.playlistOverrides(playlistForCat))
                        } else if (!refreshable) {
                            emptyList()
                        } else {
                            repository.loadGroupChannelsFromSource(playlistForCat, groupId)
                        }
                    }
                    // Apply the channels removed from / added to the group
                    if (settings.removedStreamIds.isNotEmpty()) {
                        // Removal is by stream id alone, so a removed id drops every channel in
                        // the group with that stream id, whatever its playlist.
                        val removed = settings.removedStreamIds.toHashSet()
                        groupChannels = groupChannels.filter { it.streamId !in removed }
                    }
                    if (settings.addedStreamIds.isEmpty() && settings.addedChannelRefs.isEmpty()) {
                        groupChannels
                    } else {
                        // The (playlist id, stream id) pairs already present are passed as
                        // exclusions, so an added reference to a channel the group already holds
                        // is not appended a second time.
                        val present = HashSet<Pair<Long, Int>>()
                        for (ch in groupChannels) {
                            present.add(Pair(ch.playlistId, ch.streamId))
                        }
                        groupChannels + loadChannelsForPlaylist(repository = repository, playlistById = playlistById, playlistId = pid, settings = settings, excluded = present)
                    }
                }
            }

            else -> emptyList()
        }

        // Read here but used only by the global fallback sort, and not for the favourites pin.
        val numberSort = repository.appSettings.preferences.getBoolean("sort_channels_by_number", false)

        // ── Build enriched list (blocked + hidden + removed + favourite flag) ──
        val combined = ArrayList<Channel>(channels.size)

        for (ch in channels) {
            // This dash-joined key is what the hidden, snapshot and favourite key sets are matched
            // against.
            val key = TextAndPrefUtils.channelKey(ch.playlistId, ch.streamId, "-")

            // Remove blocked and hidden channels
            if (TextAndPrefUtils.isGroupBlocked(ch.playlistId, ":", ch.categoryId, parentalPolicy)) continue
            if (key in hiddenKeys) continue
            if (key in snapshotKeys) continue

            // Enrich with "is favourite" flag for the star icon in UI
            val isFav = key in favoriteKeys
            // A copy is made only when the stored flag differs from the favourite set, so
            // unchanged channels are reused as they are.
            combined.add(if (ch.isFavourite != isFav) ch.copy(isFavourite = isFav) else ch)
        }

        // ── Look up group settings ────────────────────────────────────────────
        val groupSettings: GroupSettings? = when {
            // Regular groups and custom aggregates use their own settings, with playlist id 0 when
            // no owner is known; pins other than favourites get no settings and so sort mode 0.
            category.originalCategoryId.isNotEmpty() -> {
                val pid = ownerPlaylistId ?: 0L
                repository.groupSettingsStore.getSettings(category.originalCategoryId, pid)
            }
            category.isFavouritesPin -> {
                val pid = category.playlistId ?: 0L
                val fav = repository.groupSettingsStore.getSettings("__favourites__", pid)
                // When the cross-playlist favourites pin has no sort mode saved, the favourites
                // settings of the first loaded playlist are used instead, or playlist id 0 if
                // there are none.
                if (fav.sortMode == 0 && category.playlistId == null) {
                    val firstPid = allPlaylists.firstOrNull()?.id ?: 0L
                    repository.groupSettingsStore.getSettings("__favourites__", firstPid)
                } else {
                    fav
                }
            }
            else -> null
        }

        // ── Favourites-only filter ────────────────────────────────────────────
        val postFavChannels = if (groupSettings?.favouritesOnly == true) {
            // Runs after the flag sync above, so isFavourite reflects the current favourite keys
            // rather than the stored value.
            combined.filter { it.isFavourite }
        } else {
            combined
        }

        // ── Merge channels whose names normalise to the same key ──────────────
        // Skipped for recent, custom and custom-owned categories.
        val playlistKey = PlaybackSettingsStore(repository.app()).getChannelDeduplicationMode()
        // For these categories, merging by name is skipped and the list keeps every entry in the
        // order loaded.
        val isSpecialCategory = category.isRecentPin ||
            (groupSettings?.isCustomGroup == true) ||
            category.categoryId.startsWith("ALL_CUSTOM_GROUP_") ||
            category.categoryId.startsWith("ASSIGNED_CUSTOM_") ||
            category.categoryId.startsWith("CUSTOM_GROUP_") ||
            category.categoryId.startsWith("CUSTOM_ALL_") ||
            category.customOwnerPlaylistId != null
        val dedupedChannels = if (isSpecialCategory) {
            postFavChannels
        } else {
            // Called with each channel's playlist id and cast to Boolean. Channels for which it
            // yields false are kept as they are and never merged.
            val eligibleForDedup = DispatchLambda(6, repository, playlistKey)
            if (postFavChannels.size < 2) {
                postFavChannels
            } else {
                // In the "all_playlists" view duplicates are merged across playlists,
                // otherwise only within the same playlist.
                val isAllPlaylistsVirtual = playlistKey == "all_playlists"
                // LinkedHashMap keeps groups in first-seen order. Each channel lands either in a
                // group or in singletonIndices, keyed by its position in postFavChannels.
                val groups = LinkedHashMap<String, MutableList<IndexedCandidate>>()
                val singletonIndices = HashMap<Int, Channel>()
                for ((index, ch) in postFavChannels.withIndex()) {
                    if (!(eligibleForDedup.invoke(ch.playlistId) as Boolean)) {
                        singletonIndices[index] = ch
                        continue
                    }
                    val parsed = ChannelNameNormalizer.parseRawName(ch.name)
                    val canonicalKey = parsed.canonicalKey
                    // A name that normalises to a blank key cannot be matched, so that channel is
                    // kept unmerged.
                    if (canonicalKey.isBlank()) {
                        singletonIndices[index] = ch
                        continue
                    }
                    // For example, canonical key "k" on playlist 5 gives "PL:5::k", which merges
                    // only within playlist 5. In the all_playlists mode it gives "ALL::k", which
                    // merges the same name across playlists.
                    val dedupKey = if (isAllPlaylistsVirtual) "ALL::$canonicalKey" else "PL:${ch.playlistId}::$canonicalKey"
                    groups.getOrPut(dedupKey) { ArrayList() }.add(IndexedCandidate(index, ch, parsed))
                }

                val hasAnyDupes = groups.values.any { it.size > 1 }
                // With no group holding two or more entries, the list is returned untouched and
                // the rebuild is skipped.
                if (!hasAnyDupes) {
                    postFavChannels
                } else {
                    val mergedDupes = HashMap<Int, Channel>(groups.size)

                    for (group in groups.values) {
                        // A merged channel takes the position of the group's first member;
                        // positions of the other members appear in neither map, so they drop out
                        // of the rebuilt list.
                        val canonicalIdx = group.first().originalIndex
                        if (group.size == 1) {
                            mergedDupes[canonicalIdx] = group.first().channel
                            continue
                        }
                        // The merged entry counts as a favourite if any member is one, even when
                        // the chosen best channel is not.
                        val isFav = group.any { it.channel.isFavourite }
                        // The best member is the maximum under SortComparator; its tvgId and logo
                        // are kept unless blank, in which case the first non-blank value among
                        // members in list order is used.
                        val best = (group.maxWithOrNull(SortComparator(3, null))) ?: group.first()
                        val bestTvgId = best.channel.tvgId?.takeIf { it.isNotBlank() }
                            ?: group.firstNotNullOfOrNull { it.channel.tvgId?.takeIf { s -> s.isNotBlank() } }
                        val bestLogo = best.channel.logoUrl?.takeIf { it.isNotBlank() }
                            ?: group.firstNotNullOfOrNull { it.channel.logoUrl?.takeIf { s -> s.isNotBlank() } }
                        // Copies only when the favourite flag, tvgId or logo actually change.
                        val needsCopy = best.channel.isFavourite != isFav ||
                                        best.channel.tvgId != bestTvgId ||
                                        best.channel.logoUrl != bestLogo
                        mergedDupes[canonicalIdx] = if (needsCopy) best.channel.copy(
                            isFavourite = isFav,
                            tvgId = bestTvgId,
                            logoUrl = bestLogo,
                        ) else best.channel
                    }

                    // Rebuild in original order
                    val rebuilt = ArrayList<Channel>(singletonIndices.size + mergedDupes.size)
                    // For example, [A, B, A2] where A and A2 share a key becomes [best of A and
                    // A2, B]: index 0 holds the merged entry, index 1 is B, and index 2 is in
                    // neither map.
                    for (i in 0 until postFavChannels.size) {
                        val single = singletonIndices[i]
                        if (single != null) { rebuilt.add(single); continue }
                        mergedDupes[i]?.let { rebuilt.add(it) }
                    }
                    rebuilt
                }
            }
        }

        // ── Sort — apply per group settings ───────────────────────────────────
        val customOrder = repository.appSettings.getChannelNamePrefixes()
        val manualOrder = repository.appSettings.getChannelNameSuffixes()
        val groupKey = groupSettings
        // Without group settings the mode is 0, which falls into the global sort branch.
        val sortMode = groupKey?.sortMode ?: 0

        val sorted: List<Channel> = when (sortMode) {

            1 -> dedupedChannels.sortedWith(OrderComparator(customOrder, 2, manualOrder))

            2 -> repository.sortByRelevance(dedupedChannels)

            // ── Manual order saved for the group ──────────────────────────────
            3 -> {
                // Manual order is skipped for the favourites pin across all playlists. It is also
                // skipped for a custom group that has added references but no saved order; such a
                // group keeps the order of its references.
                val skipManual = category.isFavouritesPin && category.playlistId == null ||
                    groupKey != null && groupKey.isCustomGroup && groupKey.addedChannelRefs.isNotEmpty() &&
                    groupKey.manualOrder.isEmpty()
                if (skipManual) {
                    dedupedChannels
                } else {
                    val groupManualOrder = groupKey?.manualOrder ?: emptyList()
                    if (groupManualOrder.isEmpty()) {
                        dedupedChannels
                    } else {
                        // For example, saved order [30, 10] ranks stream 30 as 0 and 10 as 1, so
                        // channels [10, 20, 30] become [30, 10, 20]. Unlisted streams rank
                        // Int.MAX_VALUE and, since the sort is stable, keep their relative order
                        // at the end.
                        val rankMap = groupManualOrder.withIndex().associate { it.value to it.index }
                        dedupedChannels.sortedWith(compareBy { rankMap[it.streamId] ?: Int.MAX_VALUE })
                    }
                }
            }

            // ── No group sort — fall back to the global channel sort ─────────
            else -> {
                var result: List<Channel> = dedupedChannels
                // Custom categories are never re-sorted here and keep the order their store
                // returns.
                if (!category.categoryId.startsWith("CUSTOM_GROUP_") &&
                    !category.categoryId.startsWith("CUSTOM_ALL_")) {
                    // The favourites pin honours channels_sort but ignores the number sort.
                    if (category.isFavouritesPin) {
                        if (repository.appSettings.preferences.getInt("channels_sort", 0) == 1) {
                            result = result.sortedWith(OrderComparator(customOrder, 2, manualOrder))
                        }
                    } else {
                        if (repository.appSettings.preferences.getInt("channels_sort", 0) == 1) {
                            result = result.sortedWith(OrderComparator(customOrder, 2, manualOrder))
                        }
                        // Runs after the channels_sort pass; because sortedWith is stable,
                        // channels with equal numbers keep the order the first pass gave them.
                        if (numberSort) {
                            result = result.sortedWith(compareBy { it.num })
                        }
                    }
                }
                result
            }
        }
        // Every branch, empty results included, goes through finish() before being returned.
        return finish(sorted)
    }

    /**
     * Loads the channels referenced by [settings] for [playlistId], skipping the
     * references in [excluded], and returns them in reference order.
     */
    private suspend fun loadChannelsForPlaylist(
        repository: HomeViewModel,
        playlistById: Map<Long, PlaylistEntity>,
        playlistId: Long,
        settings: GroupSettings,
        excluded: Set<Pair<Long, Int>>,
    ): List<Channel> {
        // Excluded pairs are removed before any loading. When nothing is left, no playlist or
        // cache is touched.
        val refs = GroupSettingsStore.getAllChannelRefs(playlistId, settings).filter { it !in excluded }
        if (refs.isEmpty()) return emptyList()
        val channelsByRef = HashMap<Pair<Long, Int>, Channel>(refs.size)
        // With the memory saver on, only the wanted ids are read from a playlist whose channels
        // are cached; otherwise the playlist's full channel list is scanned.
        val memorySaver = repository.app()
            .getSharedPreferences("memory_saver", Context.MODE_PRIVATE)
            .getBoolean("memory_saver_enabled", false)
        for ((refPlaylistId, playlistRefs) in refs.groupBy { it.first }) {
            // References to playlists that are not loaded are dropped silently.
            val playlist = playlistById[refPlaylistId] ?: continue
            val playlistSettings = repository.playlistSettingsManager.getSettings(refPlaylistId)
            val wantedIds = HashSet<Int>(playlistRefs.size * 2)
            for (ref in playlistRefs) {
                wantedIds.add(ref.second)
            }
            val found = ArrayList<Channel>(wantedIds.size)
            val cache = repository.channelCache
            val loaded: Collection<Channel> = if (memorySaver && cache.hasCachedChannels(playlist)) {
                cache.getChannelsByIds(playlist, wantedIds, false).values
            } else {
                cache.getChannels(playlist)
            }
            // Channels in groups that the playlist's own settings block are excluded, even when
            // referenced directly.
            val direct = selectChannels(loaded, wantedIds, playlistSettings.blockedGroupIds)
            found.addAll(direct)
            // Compares distinct stream ids found against those wanted; the fallback search below
            // runs only when some are still missing.
            if (direct.mapTo(HashSet()) { it.streamId }.size < wantedIds.size) {
                // Look for the still missing streams in the playlist's grouped channels
                val missing = wantedIds.toHashSet()
                for (ch in direct) {
                    missing.remove(ch.streamId)
                }
                if (missing.isNotEmpty()) {
                    // Only entries of channelsByGroup whose key starts with this playlist's prefix
                    // are searched, and the search stops as soon as every missing id is found.
                    val prefix = TextAndPrefUtils.keyPrefix(":", refPlaylistId)
                    for ((key, groupChannels) in repository.channelsByGroup) {
                        if (key.startsWith(prefix)) {
                            val extra = selectChannels(groupChannels, missing, playlistSettings.blockedGroupIds)
                            if (extra.isNotEmpty()) {
                                found.addAll(extra)
                                for (ch in extra) {
                                    missing.remove(ch.streamId)
                                }
                                if (missing.isEmpty()) break
                            }
                        }
                    }
                }
            }
            if (found.isNotEmpty()) {
                // Overrides are applied once per playlist to everything found. Results are keyed
                // by (playlist id, stream id), so a later channel with the same pair replaces an
                // earlier one.
                for (ch in repository.applyPlaylistOverrides(playlist, found, repository.playlistOverrides(playlist))) {
                    channelsByRef[Pair(refPlaylistId, ch.streamId)] = ch
                }
            }
        }
        // Output follows reference order: references with no channel found are left out, and a
        // reference listed twice yields its channel twice.
        return refs.mapNotNull { channelsByRef[it] }
    }

    /** Channels whose stream id is wanted and whose group is not blocked. */
    private fun selectChannels(
        channels: Iterable<Channel>,
        wantedIds: Set<Int>,
        blockedGroupIds: Set<String>,
    ): ArrayList<Channel> {
        // Sized for the wanted ids, since at most one match per id is expected from a single
        // source.
        val result = ArrayList<Channel>(wantedIds.size)
        for (ch in channels) {
            if (ch.streamId in wantedIds && ch.categoryId !in blockedGroupIds) {
                result.add(ch)
            }
        }
        return result
    }

    /** Resolves the finished list through [EpgLogoResolver]. */
    private suspend fun finish(
        list: List<Channel>,
    ): List<Channel> {
        // All of load()'s results pass through here, so guide and logo resolution is applied to
        // the final, sorted list only.
        return EpgLogoResolver.resolveGuideLogos(repository.app(), list)
    }

}
