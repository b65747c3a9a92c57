package app.home.channels

import androidx.lifecycle.lifecycleScope
import app.epg2.ChannelProjections
import app.epg2.EpgCacheBuilder
import app.epg2.WindowBounds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Builds the EPG rows off the main thread and applies them to [TvHomeActivity.epgRowAdapter] on the
 * main thread, then starts the archive probe and the load of the pending rows.
 */
suspend fun TvHomeActivity.loadEpgRows(
    channels: ArrayList<Channel>,
    anchorIndex: Int,
    win: WindowBounds,
    offsetMinutes: EpgOffsetLookup,
    reqCatId: String?,
    reqCatKey: String,
    centerTime: Long,
    reqMode: String,
    reqHours: Float,
    anchorCh: Channel,
    wasAppending: Boolean,
) {
    try {
        val result = withContext(Dispatchers.Default) {
            EpgCacheBuilder.build(this@loadEpgRows, win.startUnix, win.endUnix, channels, ChannelProjections.TVG_ID, anchorIndex, offsetMinutes)
        }
        // Every early return clears epgLoading, so an abandoned or stale build never leaves
        // loading stuck on.
        if (isFinishing || isDestroyed) {
            epgLoading = false
            return
        }
        // Discard the result if the category changed while it was being built.
        if (!(reqCatId == selectedCategoryId2 && reqCatKey == selectedCategory?.categoryId)) {
            epgLoading = false
            return
        }
        // A newer request may already have moved the adapter to another category.
        if (epgRowAdapter.categoryKey != reqCatKey) {
            epgLoading = false
            return
        }
        if (epgRowAdapter.rows.size != channels.size) {
            // channel list changed meanwhile; discard stale batch
            epgLoading = false
            return
        }
        dayOffset = win.pastHoursBack
        lastFocusTime = win.startUnix
        epgEndTime = win.endUnix
        guideHalfHour = TvHomeActivity.currentHalfHourSeconds()
        buildTimeHeader()
        updateEpgTimelineZoom()
        refreshEpgRows()
        // Segment ranges are half-open, so a centerTime on a boundary belongs to the later
        // segment.
        val newRow = result.rows.getOrNull(anchorIndex)
        val cellProg = newRow?.segments
            ?.firstOrNull { centerTime in it.startUnix..<(it.endUnix) }
        // Whole-hour snap example: segment start 3600 and centerTime 9000 give 5400 / 3600 * 3600
        // + 3600 = 7200.
        val targetedTime = when {
            cellProg == null -> centerTime
            cellProg.programme != null -> cellProg.startUnix
            // A blank past the last programme snaps to the half-hour grid of the window, kept inside
            // the blank.
            cellProg.isTrailingBlank -> (win.startUnix + (centerTime - win.startUnix) / 1800L * 1800L)
                .coerceIn(cellProg.startUnix, maxOf(cellProg.startUnix, cellProg.endUnix - 1))
            centerTime < cellProg.startUnix -> cellProg.startUnix
            centerTime >= cellProg.endUnix -> cellProg.endUnix
            // snap to the full hour inside the segment
            else -> (centerTime - cellProg.startUnix) / 3600L * 3600L + cellProg.startUnix
        }
        // Horizontal scroll offset of the targeted time from the window start.
        val scrollX = if (win.pastHoursBack == 0 && reqMode == "Back-reset-past-window") {
            0
        } else if (reqHours <= 0f) {
            0
        } else {
            ((targetedTime - win.startUnix) / 60f * reqHours).toInt().coerceAtLeast(0)
        }
        epgRowAdapter.setChannelRows(reqCatKey, result.rows, Pair(anchorCh.playlistId, anchorCh.streamId), centerTime)
        // scrollX is minutes past the window start times reqHours, floored at 0. For example, 90
        // minutes at 4.0 gives 360. It is applied without animation.
        epgScrollController.setValue(scrollX, reqMode, animated = false)
        epgLoading = false
        val nowProg = newRow?.segments
            ?.firstOrNull { centerTime in it.startUnix..<(it.endUnix) }
        showPreview(anchorCh, nowProg?.programme)
        // The archive probe runs only when appending, for an archive-flagged channel on a type 0
        // playlist, and once per channel key.
        if (wasAppending && newRow != null && anchorCh.tvArchive == 1) {
            val key = Pair(anchorCh.playlistId, anchorCh.streamId)
            val playlist = viewModel.playlists.firstOrNull { it.id == anchorCh.playlistId }
            val archiveCapable = playlist != null && playlist.type == 0
            val nowSec = System.currentTimeMillis() / 1000L
            if (archiveCapable && !archiveProbed.contains(key)) {
                // keep at most 100 probed channels, dropping the oldest
                if (archiveProbed.size >= 100) {
                    val iterator = archiveProbed.iterator()
                    if (iterator.hasNext()) {
                        iterator.next()
                        iterator.remove()
                    }
                }
                archiveProbed.add(key)
                lastArchiveProbeKey = key
                archiveProbeJob = lifecycleScope.launch {
                    EpgHistoryScrollJob(this@loadEpgRows, anchorCh, newRow, win, nowSec, offsetMinutes, reqCatKey, centerTime, reqHours).scrollToTimestamp()
                }
            }
        }
        // Rows left unbuilt in this pass load in a separate job held in epgScrollJob.
        if (result.deferredKeys.isNotEmpty()) {
            epgScrollJob = lifecycleScope.launch {
                EpgRowLoadJob(result, this@loadEpgRows, win, reqCatKey, channels, offsetMinutes).loadEpgRows()
            }
        }
    } catch (e: CancellationException) {
        epgLoading = false
        throw e
    } catch (e: Throwable) {
        // any other failure only clears the loading flag
        epgLoading = false
    }
}
