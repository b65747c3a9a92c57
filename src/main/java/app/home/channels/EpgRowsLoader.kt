/*
 * Loads one category's channel rows into the home guide, then fills in missing programme data and
 * prefetches neighbouring categories. load() compares requestIndex with activity.activeLoadToken
 * before and after each suspending step and returns or stops once they differ. The activity builds
 * rows on Dispatchers.Default and they are submitted to epgRowAdapter. After each 64-ID chunk of
 * deferred programme data is read through loadChunkEpg, the rows are rebuilt and replaced;
 * loadChunkEpg fills the shared channelsByTvgId map and ProgrammeCache. Finally it launches a
 * prefetch of up to three adjacent categories and asks the activity to load programmes from the
 * first visible row.
 */
package app.home.channels

import tv.mitalin.iptv.data.db.getTimelineByTvgIds
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

class EpgRowsLoader(
    private val preload: Boolean,
    private val activity: TvHomeActivity,
    private val requestIndex: Int,
    private val category: Category,
    private val keepExisting: Boolean,
    private val includeHidden: Boolean,
    private val windowSeconds: Long,
    private val loadEpg: Boolean,
) {
    /**
     * Must run in a coroutine tied to the activity; every activity field it reads or writes is
     * shared with other loads, so the token checks guard each write.
     */
    suspend fun load() {
        if (preload && activity.pendingCategoryId != null && activity.epgRowAdapter.rows.isNotEmpty()) {
            // When preload is set, a pending category exists and rows are already shown, the load
            // waits 110 ms, so a quick later selection that changes the token makes the check
            // below return.
            delay(110)
        }
        if (requestIndex != activity.activeLoadToken) return

        activity.prefsManager.setLastSelectedCategoryId(category.categoryId)
        val effectiveStart = activity.lastFocusTime
        val effectiveEnd = activity.epgEndTime
        // Owner playlist wins over the category's own playlist, and 0 is used when both are null;
        // this id keys the cache writes in loadChunkEpg.
        val effectivePlaylistId = category.customOwnerPlaylistId ?: category.playlistId ?: 0L
        val categoryId = category.categoryId
        // Any one of the three conditions turns on the owner filter in buildPreparedCategory.
        val ownerProtected = categoryId.startsWith("ALL_CUSTOM_GROUP_") ||
                categoryId.startsWith("ASSIGNED_CUSTOM_") ||
                category.customOwnerPlaylistId != null
        val strictParental = categoryId.startsWith("CUSTOM_ALL_")

        // Shared with buildPreparedCategory as prefetched EPG and filled later by loadChunkEpg, so
        // rows rebuilt after each chunk see every programme loaded so far.
        val channelsByTvgId = ConcurrentHashMap<String, List<EpgTimelineProgramme>>()
        // A mutable int box handed to both buildPreparedCategory and buildRowsFromPrepared, so
        // both read and write the same value.
        val epgQueriesStartedAt = Ref.IntRef()

        val prepared = withContext(Dispatchers.Default) {
            activity.buildPreparedCategory(
                playlistId = effectivePlaylistId,
                category = category,
                effectiveStart = effectiveStart,
                effectiveEnd = effectiveEnd,
                epgQueriesStartedAt = epgQueriesStartedAt,
                requestIndex = requestIndex,
                includeHidden = includeHidden,
                prefetchedEpg = channelsByTvgId,
                applyStrictParental = strictParental,
                applyOwnerFilter = ownerProtected,
                windowSeconds = windowSeconds,
                loadEpg = loadEpg,
                reorderVisible = preload,
            )
        }
        if (prepared == null || requestIndex != activity.activeLoadToken) return

        val preserveSearch = keepExisting && activity.epgScrollController.value != 0
        // Marks this category while deferred EPG is still pending; it is reset to null after the
        // chunk loop only if it still names this category and the token is unchanged.
        activity.lastSearchQuery = if (prepared.deferredMissingTvgIds.isNotEmpty()) categoryId else null
        // The match callback notifies the selection only while this request is still current and
        // returns that same result; onComplete commits the prepared category.
        activity.epgRowAdapter.submitChannelRows(prepared.rows, newCategoryKey = categoryId, isFingerprintMatch = {
            val current = requestIndex == activity.activeLoadToken
            if (current) {
                activity.notifyCategorySelection(categoryId)
            }
            current
        }, onComplete = {
            activity.commitPreparedCategory(categoryId, prepared, category, preserveScrollPosition = preload, clearSearch = preserveSearch, windowSeconds = windowSeconds)
        })

        val missingEpg = prepared.deferredMissingTvgIds
        if (missingEpg.isNotEmpty() && requestIndex == activity.activeLoadToken) {
            val db = AppDatabase.getInstance(activity)
            // Missing IDs are read 64 at a time, so 150 IDs give chunks of 64, 64 and 22, each
            // followed by a full row rebuild.
            for (chunk in missingEpg.chunked(64)) {
                if (requestIndex != activity.activeLoadToken) break
                loadChunkEpg(effectiveStart, effectiveEnd, category, channelsByTvgId, effectivePlaylistId, db, chunk)
                if (requestIndex != activity.activeLoadToken) break
                val chunkRows = withContext(Dispatchers.Default) {
                    activity.buildRowsFromPrepared(requestIndex, prepared, channelsByTvgId, epgQueriesStartedAt)
                } ?: continue
                // Continue rather than break: the next pass stops at the token check, but if only
                // the selected category changed, later chunks are still read and cached.
                if (requestIndex != activity.activeLoadToken || activity.selectedCategory?.categoryId != categoryId) continue

                activity.epgRowAdapter.replaceChannelRows(categoryId, chunkRows)
                // Preview candidate order is the pending channel, then the row at the adapter's
                // focused position, then the first row.
                val channelToPlay = activity.pendingChannel ?: chunkRows.getOrNull(activity.epgRowAdapter.focusedPosition)?.channel ?: chunkRows.firstOrNull()?.channel
                if (channelToPlay != null && activity.currentProgramme == null) {
                    val epgRow = chunkRows.find { it.channel.playlistId == channelToPlay.playlistId && it.channel.streamId == channelToPlay.streamId }
                    val nowUnix = System.currentTimeMillis() / 1000
                    // Times are in seconds, and a segment covers now when startUnix <= now <
                    // endUnix.
                    val nowProgramme = epgRow?.segments?.find { nowUnix in it.startUnix until it.endUnix }?.programme
                    if (nowProgramme != null) {
                        activity.updatePreview(channelToPlay, nowProgramme)
                    }
                }
                // Counts as non-TV only when the UI mode is not television and neither leanback
                // nor television is a system feature; a missing UiModeManager gives null, which
                // also counts as not television.
                val isNonTvDevice = (activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION &&
                        !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                        !activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                if (isNonTvDevice) {
                    val guideCells = activity.buildGuideCells(chunkRows)
                    activity.channelListController?.updateChannels(chunkRows.map { it.channel }, guideCells)
                }
            }
            if (requestIndex == activity.activeLoadToken && categoryId == activity.lastSearchQuery) {
                activity.lastSearchQuery = null
            }
        }

        if (requestIndex != activity.activeLoadToken) return
        // Cancels the previous prefetch before a new one may be stored below, so at most one job
        // is kept in channelLoadJob.
        activity.channelLoadJob?.cancel()
        val allCategories = activity.viewModel.categories.value ?: emptyList()
        if (allCategories.isNotEmpty()) {
            val index = allCategories.indexOfFirst { it.categoryId == categoryId }
            if (index >= 0) {
                // Collect up to 2 following content categories, then fill up to 3 in total
                // with preceding ones, skipping headers and parentally-locked categories.
                val prefetchList = buildList {
                    for (offset in 1..allCategories.size) {
                        if (size >= 2) break
                        val candidate = allCategories.getOrNull(index + offset) ?: break
                        if (!candidate.isHeader && !activity.parentalPrefs.isCategoryLocked(candidate.categoryId)) {
                            add(candidate)
                        }
                    }
                    // Example: with categories A H B C D and the current one at C, H being a
                    // header, the first loop adds only D, then this loop adds B and A to reach
                    // three.
                    for (offset in 1..allCategories.size) {
                        if (size >= 3) break
                        val candidate = allCategories.getOrNull(index - offset) ?: break
                        if (!candidate.isHeader && !activity.parentalPrefs.isCategoryLocked(candidate.categoryId)) {
                            add(candidate)
                        }
                    }
                }
                if (prefetchList.isNotEmpty()) {
                    // Stored in channelLoadJob so the next load's cancel call stops it.
                    activity.channelLoadJob = activity.lifecycleScope.launch(Dispatchers.Default) {
                        activity.prefetchAdjacentCategories(prefetchList, requestIndex, effectiveStart, effectiveEnd)
                    }
                }
            }
        }

        val lm = activity.recyclerEpgRows.layoutManager as? LinearLayoutManager
        // findFirstVisibleItemPosition returns -1 when nothing is visible, and that case and a
        // missing LinearLayoutManager both fall back to row 0.
        val firstVisiblePosition = lm?.findFirstVisibleItemPosition()?.let { if (it >= 0) it else 0 } ?: 0
        activity.loadCategoryProgrammes(category, firstVisiblePosition)
    }

    companion object {
        /**
         * Runs the database query on Dispatchers.IO and records a result for every ID in the
         * chunk.
         */
        private suspend fun loadChunkEpg(
            start: Long,
            end: Long,
            category: Category,
            channelsByTvgId: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
            effectivePlaylistId: Long,
            db: AppDatabase,
            chunk: List<String>
        ) {
            SystemClock.elapsedRealtime()
            val epgChunk = withContext(Dispatchers.IO) { db.epgDao().getTimelineByTvgIds(chunk, start, end) }
            for (tvgId in chunk) {
                // IDs the query did not return get an empty list, so they are stored and cached as
                // having no programmes in this window rather than left absent.
                val programmes = epgChunk[tvgId] ?: emptyList()
                channelsByTvgId[tvgId] = programmes
                ProgrammeCache.instance.putProgrammes(effectivePlaylistId, tvgId, start, end, programmes)
            }
        }
    }
}
