/*
 * Builds the EPG rows for a time window off the main thread, then commits them to the overlay only
 * if the overlay is still visible and the same load and category are current. It updates the time
 * range and header, works out where the selected programme sits, scrolls to it and hands the rows
 * to the adapter. It may also launch a position sync for an archive channel, and a batched load
 * for deferred rows. Every exit path clears catchupActive.
 */
package app.epg2

import android.view.View
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

suspend fun FullscreenGuideOverlay.epgProgrammeSelectJob(
    windowRows: ArrayList<EpgRowData>,
    selectedRowIndex: Int,
    timeWindow: WindowBounds,
    listener: ChannelOffsetLookup,
    generation: Int,
    categoryId: String,
    requestedUnixSeconds: Long,
    alignMode: String,
    minPx: Float,
    channel: Channel,
    tvArchive: Boolean,
) {
    try {
    val windowSnapshot = timeWindow.startUnix
    // The cache is built on Dispatchers.Default, so the overlay may have changed by the time it
    // returns.
    val rowCache = withContext(Dispatchers.Default) {
        EpgCacheBuilder.build(context, timeWindow.startUnix, timeWindow.endUnix, windowRows.map { it.channel }, ChannelProjections.TVG_ID, selectedRowIndex, listener)
    }
    // Each of the following guards drops the result when it has gone stale: the overlay is hidden,
    // a newer generation has started, the category has changed, or the row count differs.
    if (visibility != View.VISIBLE) {
        catchupActive = false
        return
    }
    if (generation != loadGeneration) {
        catchupActive = false
        return
    }
    if (selectedCategory?.categoryId != categoryId) {
        catchupActive = false
        return
    }
    if (epgRowAdapter.categoryKey != categoryId) {
        catchupActive = false
        return
    }
    if (epgRowAdapter.rows.size != windowRows.size) {
        catchupActive = false
        return
    }

    catchupHours = timeWindow.pastHoursBack
    rangeStartMs = windowSnapshot
    rangeEndMs = timeWindow.endUnix
    rebuildTimeHeader()
    updateTimeWindow()

    // Align to the programme start, or to the hour block within an empty segment.
    val selectedRow = rowCache.rows.getOrNull(selectedRowIndex)
    // Finds the segment that contains the requested time. If no segment contains it, the requested
    // time itself is used.
    val initialAlignUnix = selectedRow?.segments?.firstOrNull { segment ->
        requestedUnixSeconds >= segment.startUnix && requestedUnixSeconds < segment.endUnix
    }?.let { segment ->
        val segmentStart = segment.startUnix
        val segmentEnd = segment.endUnix
        val requestedClamped = requestedUnixSeconds
        when {
            segment.programme != null -> segmentStart
            segment.isTrailingBlank -> EpgSegment.snapTrailingStep(segmentStart, segmentEnd, windowSnapshot, requestedClamped)
            requestedClamped < segmentStart -> segmentStart
            requestedClamped >= segmentEnd -> segmentEnd
            else -> {
                // Floors to whole hours from the segment start. For example, start 1000 and
                // requested 8500 give 7500 / 3600 = 2, so the result is 1000 + 7200 = 8200.
                val roundedHours = (requestedClamped - segmentStart) / 3600L
                roundedHours * 3600L + segmentStart
            }
        }
    } ?: requestedUnixSeconds

    var initialScrollX = 0
    // With no past hours and the "overlayBackReset" mode, the scroll stays at 0.
    if (timeWindow.pastHoursBack != 0 || alignMode != "overlayBackReset") {
        if (minPx > 0f) {
            // Seconds are converted to minutes and multiplied by minPx. For example, 1800 s / 60 ×
            // 4 = 120 px. A negative delta leaves the scroll at 0.
            val delta = ((initialAlignUnix - windowSnapshot) / 60f * minPx).toInt()
            if (delta >= 0) {
                initialScrollX = delta
            }
        }
    }

    epgRowAdapter.setChannelRows(
        categoryId,
        rowCache.rows,
        Pair(channel.playlistId, channel.streamId),
        requestedUnixSeconds,
    )
    progressModel.setValue(initialScrollX, alignMode, false)
    catchupActive = false
    val selectedIdentity = when {
        tvArchive -> Pair(channel.playlistId, channel.streamId)
        else -> null
    }
    if (selectedIdentity != null &&
        selectedRow != null &&
        channel.tvArchive == 1 &&
        viewModel.playlists.find { it.id == channel.playlistId }?.type == 0
    ) {
        val now = System.currentTimeMillis() / 1000L
        if (!pendingChannelIds.contains(selectedIdentity)) {
            // The pending set is capped at 100 entries by removing whichever entry its iterator
            // yields first.
            if (pendingChannelIds.size >= 100) {
                pendingChannelIds.iterator().let { if (it.hasNext()) { it.next(); it.remove() } }
            }
            pendingChannelIds.add(selectedIdentity)
            lastArchiveKey = selectedIdentity
            progressLoadJob = scope.launch {
                ProgrammePositionSync(
                    this@epgProgrammeSelectJob, channel, selectedRow, timeWindow,
                    now, listener, categoryId, requestedUnixSeconds, minPx,
                ).invoke(this)
            }
        }
    }

    // Rows left out of the first build are filled in later by epgRowLoadJob.
    if (rowCache.deferredKeys.isNotEmpty()) {
        archiveLoadJob = scope.launch {
            epgRowLoadJob(rowCache, timeWindow, categoryId, windowRows, listener)
        }
    }
    } catch (e: CancellationException) {
        catchupActive = false
        throw e
    } catch (e: Throwable) {
        catchupActive = false
    }
}
