/*
 * Builds the live player's overlay metadata for one stream by merging the multiview lookup or
 * channel cache, stored names, group settings, catalogue group names, the synced EPG plan and
 * channel history. It picks the channel, works out its 1-based list position and a "playlist /
 * group" subtitle, and ranks candidate guide ids. It then loads a programme window for those ids
 * to find the current and next programmes. The enriched channel is written to history and returned
 * together with the requested programme's description.
 */
package app.player

import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.EpgLogoResolver
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.HistoryWriter
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Resolves the overlay data of the live player: the channel, its subtitle
 * (playlist / group), the current and next programme and the description of
 * the requested programme.
 */
internal suspend fun PlayerActivity.resolveNowPlayingForLive(
    playlistId: Long,
    streamId: Int,
    sourceKey: String?,
    requestedProgrammeId: Long
): LiveChannelMetadata {
    val db = AppDatabase.getInstance(this@resolveNowPlayingForLive)
    // The history row is keyed "playlistId-streamId"; its tvgId becomes a fallback guide id
    // further down.
    val lastChannelEntity = db.channelHistoryDao().get("$playlistId-$streamId")
    val cache = ChannelCache.getInstance(this@resolveNowPlayingForLive)
    // A multiview hit takes precedence over the cached channel when `ch` is chosen below.
    val multiviewHit = MultiviewSources(this@resolveNowPlayingForLive) { emptySet() }
        .resolve(MultiviewSourceId(playlistId, streamId), false)
    val playlist = db.playlistDao().getById(playlistId)
    val chFromCache = playlist?.let { pl ->
        cache.getChannel(pl, streamId)
    }
    // This runs when the cached channel has no tvgId. It scans every cached category's channels
    // and keeps the tvgId of the first entry with this streamId.
    val categoryIdFromCache = if (playlist != null && chFromCache?.tvgId.isNullOrBlank()) {
        cache.getCategories(playlist, false).values.asSequence().flatten()
            .firstOrNull { it.streamId == streamId }?.tvgId
    } else null
    val ch = multiviewHit ?: chFromCache
    val ctx = this@resolveNowPlayingForLive
    // Names saved in the name store override the channel's own name.
    val nameStore = ChannelNameStore(ctx)
    val resolvedChannelName = if (ch != null) nameStore.getName(playlistId, streamId, ch.name)
    else nameStore.getName(playlistId, streamId, channelName)
    // When guideCategoryId is blank, PlaybackState.currentUserAgent is used instead, or "" if that
    // is null.
    val guideCategory = guideCategoryId.ifBlank { PlaybackState.currentUserAgent ?: "" }
    val categoryId = when {
        // With playlistId 7, a guideCategory of "PL_CAT_7_12" yields categoryId "12". Otherwise
        // the channel's categoryId is used, falling back to categoryName.
        guideCategory.startsWith("PL_CAT_${playlistId}_") -> guideCategory.removePrefix("PL_CAT_${playlistId}_")
        else -> (ch?.categoryId ?: "").ifBlank { categoryName }
    }

    val groupSettingsStore = GroupSettingsStore(ctx)
    // The position is resolved in priority order: the pending track list, then a custom group's
    // channel refs, then the filtered and sorted category. If none of these matches, the channel's
    // own num is used, or 0 when there is no channel.
    val globalPosition: Int = run {
        val pendingIdx = PlaybackState.pendingTracks.indexOfFirst { it.playlistId == playlistId && it.streamId == streamId }
        // A pending index of 2 becomes position 3.
        if (pendingIdx >= 0) return@run pendingIdx + 1
        if (categoryId.isNotBlank()) {
            if (playlist != null) {
                val gs = groupSettingsStore.getSettings(categoryId, playlistId)
                if (gs.isCustomGroup && gs.addedChannelRefs.isNotEmpty()) {
                    val flatKeys = GroupSettingsStore.getAllChannelRefs(playlistId, gs)
                    val idx = flatKeys.indexOfFirst { it.first == playlistId && it.second == streamId }
                    if (idx >= 0) return@run idx + 1
                } else {
                    val allLive = cache.getChannels(playlist)
                    if (allLive.isNotEmpty()) {
                        val rawCats = cache.getCategoryChannels(playlist, categoryId).orEmpty()
                        val filtered = groupSettingsStore.filterChannels(categoryId, playlistId, rawCats, allLive)
                        // Sort mode 3 is the manual order, 1 sorts by display name.
                        val sorted = when {
                            gs.sortMode == 3 &&
                                gs.manualOrder.isNotEmpty() -> {
                                // This maps streamId to its manual index. Streams missing from the
                                // manual order get Int.MAX_VALUE and sort last, and because
                                // sortedWith is stable they keep their filtered order.
                                val order = gs.manualOrder.withIndex().associate { it.value to it.index }
                                filtered.sortedWith(compareBy { order[it.streamId] ?: Int.MAX_VALUE })
                            }
                            gs.sortMode == 1 ->
                                filtered.sortedWith(compareBy { nameStore.getName(playlistId, it.streamId, it.name) })
                            else -> filtered
                        }
                        val posLocal = sorted.indexOfFirst { it.streamId == streamId }
                        if (posLocal >= 0) return@run posLocal + 1
                    }
                }
            }
        }
        ch?.num ?: 0
    }

    val categoryDisplayNameForGuide = when {
        // A non-blank referer replaces the group name when the guide category is set but is not a
        // PL_CAT_ id.
        guideCategory.isNotBlank() && !guideCategory.startsWith("PL_CAT_") &&
            !PlaybackState.currentReferer.isNullOrBlank() -> PlaybackState.currentReferer!!.trim()
        categoryId.isNotBlank() -> {
            val groupName = CatalogueCache(ctx).getCategories(playlistId)
                ?.firstOrNull { it.categoryId == categoryId }?.categoryName
            groupSettingsStore.getDisplayName(playlistId, categoryId, groupName ?: "").trim()
        }
        else -> ""
    }
    val playlistLabel = playlist?.label?.trim()?.takeIf { it.isNotEmpty() }
    // Blank parts are dropped. For example, label "Home" and group "News" give "Home / News", one
    // part alone gives just that part, and no parts give "".
    val subtitleStr = listOfNotNull(playlistLabel, categoryDisplayNameForGuide.takeIf { it.isNotEmpty() })
        .joinToString(" / ")
    val syncedEpgStore = SyncedEpgStore.get(ctx)
    val syncedPlan = syncedEpgStore.getPlan(playlistId)
    // History ids that contain ":missing_" are discarded.
    val historyTvgId = lastChannelEntity?.tvgId?.takeIf { it.isNotBlank() && !it.contains(":missing_") }
    // This takes the first non-blank id in this order: raw tvgId, cached tvgId, the id found by
    // scanning categories, then the history id. Ids starting with "tepg:" are skipped.
    val preferredTvgId = listOfNotNull(
        ch?.rawTvgId?.takeIf { it.isNotBlank() && !it.startsWith("tepg:") },
        chFromCache?.tvgId?.takeIf { it.isNotBlank() && !it.startsWith("tepg:") },
        categoryIdFromCache?.takeIf { it.isNotBlank() },
        historyTvgId?.takeIf { !it.startsWith("tepg:") }
    ).firstOrNull()
    val planKey = syncedPlan?.key(playlistId, streamId, preferredTvgId)
    // distinct() keeps the first occurrence, so the order sets the lookup priority. The unfiltered
    // planKey at the end can still add a ":missing_" key as the last candidate.
    val candidateTvgIds = listOfNotNull(
        sourceKey?.takeIf { it.isNotBlank() && !it.contains(":missing_") },
        planKey?.takeIf { it.isNotBlank() && !it.contains(":missing_") },
        historyTvgId,
        ch?.tvgId?.takeIf { it.isNotBlank() && !it.contains(":missing_") },
        preferredTvgId?.takeIf { it.isNotBlank() },
        planKey?.takeIf { it.isNotBlank() }
    ).distinct()

    // EPG times are compared in Unix seconds.
    val now = System.currentTimeMillis() / 1000
    // The group offset is in minutes. For example, 30 shifts every programme 1800 seconds later.
    val groupOffsetSeconds = if (categoryId.isNotBlank()) {
        (groupSettingsStore.getSettings(categoryId, playlistId).epgOffsetMinutes) * 60L
    } else 0L

    val allProgrammes: Iterable<EpgTimelineProgramme> = run {
        if (candidateTvgIds.isNotEmpty()) {
            // Six hours back, eighteen hours ahead.
            db.epgDao().getTimelineProjectionForChannelsWithFallback(
                candidateTvgIds, now - 21600L, now + 64800L
            )
                .map {
                    if (groupOffsetSeconds != 0L) {
                        // The offset is applied after the query, so the six- and eighteen-hour
                        // window is measured on unshifted times.
                        it.copy(startUnix = it.startUnix + groupOffsetSeconds, endUnix = it.endUnix + groupOffsetSeconds)
                    } else it
                }
                .sortedWith(compareBy { it.startUnix })
        } else {
            emptyList()
        }
    }

    // Intervals are half-open. A programme ending exactly at now is not current, and the list is
    // sorted by start, so the earliest match wins.
    val current = allProgrammes.firstOrNull { it.startUnix <= now && now < it.endUnix }
    val next = when {
        // next is the first programme starting at or after the current one ends. When nothing is
        // airing, it is the first programme starting after now.
        current != null -> allProgrammes.firstOrNull { it.startUnix >= current.endUnix }
        else -> allProgrammes.firstOrNull { it.startUnix > now }
    }
    // Only the current programme's description is loaded from the database; the next programme
    // gets an empty description.
    val currentEntity = current?.let { prog ->
        val d = db.epgDao().getProgrammeById(prog.id)
        EpgProgrammeEntity(prog.id, prog.channelTvgId, prog.title, d?.description ?: "", prog.startUnix, prog.endUnix)
    }
    val nextEntity = next?.let { prog ->
        EpgProgrammeEntity(prog.id, prog.channelTvgId, prog.title, "", prog.startUnix, prog.endUnix)
    }
    // The guide id comes from the airing programme first, then the first candidate without
    // ":missing_", then the channel's own tvgId.
    val resolvedTvgId = current?.channelTvgId ?: candidateTvgIds.firstOrNull { !it.contains(":missing_") } ?: ch?.tvgId
    val channel = ch?.copy(
        name = resolvedChannelName.ifBlank { ch.name },
        categoryId = categoryId,
        tvgId = resolvedTvgId?.takeUnless { it.isBlank() },
        num = if (globalPosition > 0) globalPosition else ch.num,
        rawTvgId = preferredTvgId
    )?.let { seed ->
        listOf(seed).let { EpgLogoResolver.resolveGuideLogos(this@resolveNowPlayingForLive, it) }.firstOrNull()
    }
    // Each call that resolves a channel records it in history, which feeds the tvgId read back
    // from the history row at the start of later calls.
    if (channel != null) HistoryWriter.recordChannel(ctx, channel)
    // Description of the programme picked in the guide, if one was passed.
    val selectedProgrammeIdValid = requestedProgrammeId > 0L
    val selected: EpgProgrammeEntity? = when {
        !selectedProgrammeIdValid -> null
        // This reuses the already-built current entity, which carries the loaded description,
        // instead of querying again.
        currentEntity?.id == requestedProgrammeId -> currentEntity
        else -> db.epgDao().getProgrammeById(requestedProgrammeId)
    }
    val selectedDescription = when {
        selectedProgrammeIdValid -> selected?.description
        else -> null
    }
    // selectedDescription is null when no positive id was passed or the programme was not found.
    return LiveChannelMetadata(channel, subtitleStr, currentEntity, nextEntity, selectedDescription)
}
