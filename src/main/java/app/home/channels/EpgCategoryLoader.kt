/*
 * Builds the guide rows for one category. It installs a row mapper in holder, loads the category's
 * channels on the IO dispatcher, fills guideCache first from ProgrammeCache and then from the
 * database, and maps channels plus cached programmes to rows. Each check of epgGeneration against
 * activity.activeLoadToken drops a load that was overtaken by a newer one. With loadAll false,
 * only the rows around the focused channel are read, under a short timeout, and the other ids come
 * back as pending. With loadAll true, every missing id is read in chunks of 64 through
 * loadChunkEpg, which writes to both caches.
 */
package app.home.channels

import android.database.sqlite.SQLiteException
import android.os.SystemClock
import android.util.Log
import app.kotlin.SupportUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Returns null when a newer load took over or a database read failed, and EpgResult.EMPTY when the
 * category has no channels.
 */
suspend fun epgCategoryLoader(
    activity: TvHomeActivity,
    playlistId: Long,
    category: Category,
    windowStartSec: Long,
    windowEndSec: Long,
    holder: Ref.ObjectRef<(List<Channel>, Map<String, List<EpgTimelineProgramme>>) -> List<*>>,
    epgGeneration: Int,
    loadAll: Boolean,
    guideCache: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
    compactRows: Boolean,
    showCatchup: Boolean,
    nowSec: Long,
    firstLoad: Boolean,
    userInitiated: Boolean,
): EpgResult? {
    val viewModel = activity.viewModel
    val overrides = viewModel.groupSettingsStore.getSettings(category.originalCategoryId, playlistId)
    // The group's offset is turned from minutes into seconds, so 90 minutes becomes 5400.
    val epgOffsetSec = overrides.epgOffsetMinutes * 60L
    // A new map for each call, handed only to the mapper and kept apart from guideCache.
    val guideCache2 = hashMapOf<Pair<Long, String>, Any?>()
    // Scheduled recordings are keyed by the (playlistId, streamId) pair, so the mapper can find a
    // channel's schedules by that pair.
    val channelGroups = RecordingStore(activity)
        .loadScheduled().groupBy { Pair(it.playlistId, it.streamId) }
    val gapProgrammes = SupportUtils.fillProgrammeGaps(emptyList(), windowStartSec, windowEndSec)
    // The mapper is stored before any suspension, so the holder.element calls below, and any
    // caller holding the same ref, map rows with this window and these settings.
    holder.element = ChannelEpgMapper(
        compactRows,
        showCatchup,
        epgOffsetSec,
        guideCache2,
        gapProgrammes,
        windowStartSec,
        windowEndSec,
        playlistId,
        channelGroups,
        activity,
    )
    SystemClock.elapsedRealtime()
    val channels: List<Channel> = withContext(Dispatchers.IO) {
        activity.viewModel.channelsForCategory(category, true)
    }
    // Reading channels suspended this load, so a newer load may have started and its token would
    // no longer match.
    if (epgGeneration != activity.activeLoadToken) return null
    if (channels.isEmpty()) {
        return EpgResult.EMPTY
    }
    val appDatabase = AppDatabase.getInstance(activity)
    // Only cache hits are copied in. Misses stay absent from guideCache, so the next step counts
    // them as missing.
    for (channel in channels) {
        val tvgId = channel.tvgId?.takeIf { it.isNotEmpty() }
        if (tvgId != null && !guideCache.containsKey(tvgId)) {
            @Suppress("UNCHECKED_CAST")
            val cached = ProgrammeCache.instance.getProgrammes(playlistId, windowStartSec, windowEndSec, tvgId) as List<EpgTimelineProgramme>?
            if (cached != null) {
                guideCache[tvgId] = cached
            }
        }
    }
    val allTvgIds = channels.mapNotNull { it.tvgId?.takeIf { id -> id.isNotEmpty() } }
    // distinct reads duplicate tvg ids only once. An id stored with an empty list counts as
    // present and is not read again.
    val missingIds = allTvgIds.distinct()
        .filter { !guideCache.containsKey(it) }

    if (!loadAll) {
        // Only rows around the focused channel are loaded now; the rest is returned as pending.
        val currentState = activity.playbackState?.takeIf { it.categoryId == category.categoryId }
        // Focus comes first from playback in this category, then from a pending focus for this
        // category, then from a saved position when restoring is on, and otherwise is 0.
        val focusIndex = if (currentState != null) {
            currentState.indexOfChannel(channels)
        } else {
            val pendingIndex = activity.pendingFocusIndex
                ?.takeIf { activity.pendingFocusCategoryId == category.categoryId }
            if (pendingIndex != null) {
                pendingIndex
            } else if (activity.restoreSavedPositions && category.categoryId == activity.savedPositionCategoryId) {
                activity.savedPositions[category.categoryId] ?: 0
            } else {
                0
            }
        }
        val maxBound = (channels.size - 1).coerceAtLeast(0)
        // The coercion keeps an out-of-range index, such as -1, inside the list. With 100 channels
        // and focus 3 the window is 0..25; with focus 95 it is 89..99.
        val centerIndex = focusIndex.coerceIn(0, maxBound)
        val startIdx = (centerIndex - 6).coerceAtLeast(0)
        val endIdx = (centerIndex + 22).coerceAtMost(channels.size - 1)

        // A LinkedHashSet keeps the first-seen order and drops tvg ids that more than one channel
        // in the window shares.
        val pendingIds = LinkedHashSet<String>()
        for (i in startIdx..endIdx) {
            channels[i].tvgId?.takeIf { it.isNotEmpty() }?.let { id ->
                if (!guideCache.containsKey(id)) pendingIds.add(id)
            }
        }
        if (pendingIds.isNotEmpty()) {
            val pendingIdsList = pendingIds.toList()
            val timeoutMs = if (activity.activeGuideState == null) 180L else 350L
            SystemClock.elapsedRealtime()
            // On a timeout this gives null. The window's ids then stay in pendingIds and are
            // reported as pending rather than failing the load.
            val freshBatch = withTimeoutOrNull(timeoutMs) {
                programmeDbRefreshJob(appDatabase, pendingIdsList, windowStartSec, windowEndSec)
            }
            if (freshBatch != null) {
                for (id in pendingIdsList) {
                    // An id with no rows is stored as an empty list, so later loads treat it as
                    // loaded.
                    val programmes = freshBatch[id] ?: emptyList()
                    guideCache[id] = programmes
                    ProgrammeCache.instance.putProgrammes(
                        playlistId, id, windowStartSec, windowEndSec, programmes,
                    )
                }
                // These ids are now cached, so clearing the set keeps them out of the pending
                // list.
                pendingIds.clear()
            }
        }
        val stillPending = pendingIds.toList()
        // If window ids A and B timed out and C lies outside the window, pending becomes [A, B,
        // C].
        val otherMissing = missingIds.filter { !pendingIds.contains(it) && !guideCache.containsKey(it) }
        val pending = stillPending + otherMissing
        if (epgGeneration == activity.activeLoadToken) {
            val channelProgrammes = holder.element(channels, guideCache)
            return EpgResult(channels, channelProgrammes, pending)
        }
        return null
    }

    try {
        // For example, 130 missing ids are read as chunks of 64, 64 and 2.
        for (chunk in missingIds.chunked(64)) {
            loadChunkEpg(
                windowStartSec,
                windowEndSec,
                category,
                guideCache,
                playlistId,
                appDatabase,
                chunk,
            )
        }
    } catch (e: SQLiteException) {
        // A failing chunk ends the whole load with null. Chunks that were already read stay in
        // both caches.
        Log.w("EpgCategoryLoad", "Could not refresh the displayed guide", e)
        return null
    }
    if (epgGeneration != activity.activeLoadToken) return null
    val channelProgrammes = holder.element(channels, guideCache)
    // The full load leaves nothing pending.
    return EpgResult(channels, channelProgrammes, emptyList())
}

/** The guide of one category: its channels, their rows, and the tvg ids still to load. */
data class EpgResult(
    val channels: List<Channel>,
    val rows: List<*>,
    val pendingIds: List<String>,
) {
    /**
     * One shared empty result, returned when a category has no channels.
     */
    companion object {
        @JvmField
        val EMPTY = EpgResult(emptyList(), emptyList<Any?>(), emptyList())
    }
}

/** Reads the programmes of one chunk of tvg ids into [guideCache] and ProgrammeCache. */
internal suspend fun loadChunkEpg(
    windowStartSec: Long,
    windowEndSec: Long,
    category: Category,
    guideCache: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
    playlistId: Long,
    appDatabase: AppDatabase,
    chunk: List<String>,
) {
    // One query covers the whole chunk.
    val batch = programmeDbRefreshJob(appDatabase, chunk, windowStartSec, windowEndSec)
    for (id in chunk) {
        // Ids without programmes are kept as empty lists so they are not read again.
        val programmes = batch[id] ?: emptyList()
        guideCache[id] = programmes
        // The same playlist and window key lets the first pass of a later load find these
        // programmes in ProgrammeCache.
        ProgrammeCache.instance.putProgrammes(playlistId, id, windowStartSec, windowEndSec, programmes)
    }
}
