/*
 * Builds the guide's channel sections for each visible playlist, writing them into the shared
 * sectionTitleMap, sections, allChannels and tvgIdByKey collections passed in. load first filters
 * each visible playlist's categories and channels into a GroupBucket and resolves every kept
 * channel once into channelByKey. It then walks the buckets in order and turns each category into
 * a section, pulling in channels that custom or extended groups reference, even from other
 * playlists. resolveChannel builds each stored channel copy, reusing a per-playlist stream client
 * and extension through streamCache.
 */
package app.epg2

import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import app.epg2.MobileGroupOption
import app.epg2.GroupBucket

internal class EpgChannelLoader(
    private val playlists: List<PlaylistEntity>,
    private val visiblePlaylists: List<PlaylistEntity>,
    private val settingsRepository: PlaylistSettingsStore,
    private val channelRepository: ChannelCache,
    private val groupRepository: CatalogueCache,
    private val groupManager: GroupSettingsStore,
    private val categoryStore: GroupOrderStore,
    private val excludedChannelKeys: Set<String>,
    private val groupFilter: ParentalControl,
    private val sectionTitleMap: LinkedHashMap<String, String>,
    private val sections: ArrayList<MobileGroupOption>,
    private val allChannels: ArrayList<Channel>,
    private val epgPlanRepository: SyncedEpgStore,
    private val tvgIdByKey: HashMap<String, String>,
    private val activity: EpgGuideActivity,
) {
    suspend fun load() {

        // Built from all playlists, not only visible ones, so group references to a hidden
        // playlist can still load that playlist's channels.
        val entityById = playlists.associate { it.id to it }
        // Resolved channels keyed by playlist id and stream id.
        var channelByKey: HashMap<Pair<Long, Int>, Channel> = HashMap()
        // Stream client and file extension per playlist, built once.
        val streamCache = HashMap<Long, Pair<XtreamClient?, String>>(playlists.size)
        // Buckets are finished for every playlist before any section is built, so channelByKey
        // already holds all visible playlists' channels when references are resolved.
        val groups = ArrayList<GroupBucket>(visiblePlaylists.size)
        for (playlist in visiblePlaylists) {
            // Hidden categories only leave the listing, while blocked ones also keep their
            // channels out of channelByKey, so references cannot bring them back.
            val hiddenCategoryIds = settingsRepository.getHiddenGroupIds(playlist.id)
            val blocked = settingsRepository.getSettings(playlist.id).blockedGroupIds
            val rawChannels = channelRepository.getChannels(playlist)
            // Without cached categories, derive them from the channels' category ids.
            val cachedCategories: List<Category> =
                groupRepository.getCategories(playlist.id)?.takeIf { it.isNotEmpty() }
                    ?: rawChannels.mapNotNull { channel ->
                        channel.categoryId.takeIf { it.isNotEmpty() }?.let {
                            Category(categoryId = it, categoryName = it, playlistId = playlist.id)
                        }
                    }.distinctBy { it.categoryId }
            var orderedCategories: Iterable<Category> = groupManager.mergeCategories(playlist.id, cachedCategories)
            val groupOrder = categoryStore.getLiveOrder(playlist.id)
            if (groupOrder.isNotEmpty()) {
                val orderIndex = groupOrder.withIndex().associate { it.value to it.index }
                // The sort is stable, so categories absent from the saved order keep their merged
                // order at the end; order [b, a] on categories a, b, c gives b, a, c.
                orderedCategories = orderedCategories.sortedWith(
                    compareBy<Category> { orderIndex[it.categoryId] ?: Int.MAX_VALUE },
                )
            }
            val visibleCategories = orderedCategories.filterTo(ArrayList()) {
                it.categoryId !in hiddenCategoryIds && it.categoryId !in blocked &&
                    !groupFilter.isBlocked(playlist.id, it.categoryId)
            }
            val visibleCategoryIds = visibleCategories.map { it.categoryId }.toSet()
            val visibleChannels = ArrayList<Channel>(rawChannels.size)
            for (channel in rawChannels) {
                // Exclusion keys use the form playlistId-streamId, for example 7-1001.
                if (excludedChannelKeys.contains("${playlist.id}-${channel.streamId}")) continue
                if (!blocked.contains(channel.categoryId) && !groupFilter.isBlocked(playlist.id, channel.categoryId)) {
                    val enriched = resolveChannel(
                        streamCache, epgPlanRepository, tvgIdByKey, settingsRepository, activity,
                        playlist, channel,
                    )
                    // Stored even when the channel's category is hidden, so custom groups can
                    // still reference it.
                    channelByKey[Pair(playlist.id, channel.streamId)] = enriched
                    // With no visible categories at all, every channel outside a hidden category
                    // is listed.
                    if ((visibleCategoryIds.isEmpty() || channel.categoryId in visibleCategoryIds) &&
                        channel.categoryId !in hiddenCategoryIds
                    ) {
                        visibleChannels.add(enriched)
                    }
                }
            }
            // The bucket keeps the filtered category order, which later sets the section order.
            groups.add(GroupBucket(playlist, visibleCategories, visibleChannels))
        }
        for (bucket in groups) {
            val playlist = bucket.entity
            // Channels whose category is not among bucket.categories form no plain section and can
            // appear only through references or the fallback.
            val channelsByCategory = bucket.channels.groupBy { it.categoryId }
            val startSize = allChannels.size
            for (category in bucket.categories) {
                val row = groupManager.getSettings(category.categoryId, playlist.id)
                val sectionChannels: List<Channel>
                // Plain groups use only their own playlist's channels; custom groups or groups
                // with added references take the other branch.
                if (!row.isCustomGroup && row.addedChannelRefs.isEmpty()) {
                    // A group sorted by hand (sort mode 3) keeps its manual order; unlisted channels go last.
                    val manualRank = row.manualOrder.withIndex().associate { it.value to it.index }.takeIf { row.sortMode == 3 }.orEmpty()
                    // sortedBy is stable, so channels without a manual rank keep filterChannels'
                    // order, and any channel is then relabelled with this section's category.
                    sectionChannels = groupManager.filterChannels(
                        category.categoryId, playlist.id,
                        channelsByCategory[category.categoryId] ?: emptyList(), bucket.channels,
                    ).sortedBy { manualRank[it.streamId] ?: Int.MAX_VALUE }
                        .map { if (it.categoryId != category.categoryId) it.copy(categoryId = category.categoryId) else it }
                } else {
                    // The refs act as playlist-id and stream-id pairs, the same shape as
                    // channelByKey keys.
                    val refs = GroupSettingsStore.getAllChannelRefs(playlist.id, row)
                    // Load referenced channels that are not resolved yet, per owning playlist.
                    val missingByPlaylist = refs.filter { !channelByKey.containsKey(it) }.groupBy { it.first }
                    for ((otherId, keys) in missingByPlaylist) {
                        // References to a playlist that is not in playlists are skipped.
                        val other = entityById[otherId] ?: continue
                        val otherSettings = settingsRepository.getSettings(otherId)
                        val streamIds = keys.mapTo(HashSet()) { it.second }
                        // Excluded and blocked checks use the owning playlist's settings, while
                        // hidden groups of that playlist are not checked.
                        val loaded = channelRepository.getChannelsByIds(other, streamIds, false)
                        for ((streamId, channel) in loaded) {
                            if (!excludedChannelKeys.contains("$otherId-$streamId") &&
                                channel.categoryId !in otherSettings.blockedGroupIds &&
                                !groupFilter.isBlocked(otherId, channel.categoryId)
                            ) {
                                channelByKey[Pair(otherId, streamId)] = resolveChannel(
                                    streamCache, epgPlanRepository, tvgIdByKey, settingsRepository, activity,
                                    other, channel,
                                )
                            }
                        }
                    }
                    // A custom group follows the reference order and drops references that never
                    // resolved.
                    sectionChannels = if (row.isCustomGroup) {
                        refs.mapNotNull { channelByKey[it]?.copy(categoryId = category.categoryId) }
                    } else {
                        val arranged = groupManager.filterChannels(
                            category.categoryId, playlist.id,
                            channelsByCategory[category.categoryId] ?: emptyList(), bucket.channels,
                        )
                        // Added references already present after filtering are not listed twice;
                        // the rest are appended after the arranged channels.
                        val present = arranged.mapTo(HashSet()) { Pair(it.playlistId, it.streamId) }
                        val extra = refs.filter { it !in present }.mapNotNull { channelByKey[it] }
                        (arranged + extra).map {
                            if (it.categoryId != category.categoryId) it.copy(categoryId = category.categoryId) else it
                        }
                    }
                }
                if (sectionChannels.isNotEmpty()) {
                    var title = groupManager.getDisplayName(playlist.id, category.categoryId, category.categoryName)
                    // The playlist label is added only when more than one playlist is visible, so
                    // the same group name in two playlists stays distinct.
                    if (visiblePlaylists.size > 1) {
                        title = "${playlist.label} \u00b7 $title"
                    }
                    // Section keys are playlistId:categoryId, such as 7:news, and also key
                    // sectionTitleMap.
                    val key = "${playlist.id}:${category.categoryId}"
                    sectionTitleMap[key] = title
                    sections.add(MobileGroupOption(key, title, sectionChannels.size))
                    allChannels.addAll(sectionChannels)
                }
            }
            // Fall back to the playlist's own channels when no sections could supply any.
            if ((allChannels.size == startSize || bucket.categories.isEmpty()) && bucket.channels.isNotEmpty()) {
                // The fallback adds the bucket's channels in their filtered order, with no section
                // entry for them.
                allChannels.addAll(bucket.channels)
            }
        }
    }

    companion object {
        /** Builds a copy of [channel] carrying the resolved tvgId, playable stream URL and playlist info. */
        @JvmStatic
        fun resolveChannel(
            streamCache: HashMap<Long, Pair<XtreamClient?, String>>,
            epgPlanRepository: SyncedEpgStore,
            tvgIdByKey: HashMap<String, String>,
            settingsRepository: PlaylistSettingsStore,
            activity: EpgGuideActivity,
            playlist: PlaylistEntity,
            channel: Channel,
        ): Channel {
            // getOrPut reads the settings and decrypts the password only on the first channel of
            // each playlist.
            val (streamClient, extension) = streamCache.getOrPut(playlist.id) {
                val playlistSettings = settingsRepository.getSettings(playlist.id)
                // Only stream format 2 gives ts; format 1 and every other value give m3u8.
                val ext = when (playlistSettings.streamFormat) {
                    1 -> "m3u8"
                    2 -> "ts"
                    else -> "m3u8"
                }
                // Only playlists of type 0 get a client, and channels of other playlists keep
                // their stored streamUrl.
                val client = if (playlist.type == 0) {
                    XtreamClient(
                        playlist.serverUrl,
                        playlist.username,
                        SecureStringStore.decrypt(activity, playlist.password),
                        playlistSettings.userAgent,
                    )
                } else null
                Pair(client, ext)
            }
            val plan = epgPlanRepository.getPlan(playlist.id)
            val tvgId = channel.tvgId?.takeIf { it.isNotEmpty() }
            // With no plan, or a null plan key, the channel's own non-empty tvgId is kept, and
            // with neither it stays null.
            val planTvgId = plan?.key(playlist.id, channel.streamId, tvgId) ?: tvgId
            if (!tvgId.isNullOrEmpty()) {
                // Records the channel's own tvgId under keys like 7_1001, not the plan's mapped
                // value.
                tvgIdByKey["${playlist.id}_${channel.streamId}"] = tvgId
            }
            return channel.copy(
                tvgId = planTvgId,
                streamUrl = streamClient?.buildLiveStreamUrl(channel.streamId, extension) ?: channel.streamUrl,
                sourceLabel = playlist.label,
                playlistId = playlist.id,
            )
        }
    }
}
