/*
 * Fills in deferred EPG rows in batches of 64 keys. Each batch is loaded on Dispatchers.Default
 * and merged into the adapter only while the overlay, time window and category still match.
 */
package app.epg2

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

suspend fun FullscreenGuideOverlay.epgRowLoadJob(
    rowCache: WindowBuildResult,
    timeWindow: WindowBounds,
    categoryId: String,
    rows: ArrayList<EpgRowData>,
    listener: ChannelOffsetLookup,
) {
    val windowSnapshot = timeWindow.startUnix
    for (batch in rowCache.deferredKeys.chunked(64)) {
        // This check runs before every batch. A hidden overlay, a moved window or a changed
        // category stops all remaining batches.
        if (visibility != View.VISIBLE || rangeStartMs != windowSnapshot) return
        if (epgRowAdapter.categoryKey != categoryId) return

        val archiveIds = withContext(Dispatchers.Default) {
            GuideDataLoader(
                context,
                batch,
                timeWindow.startUnix,
                timeWindow.endUnix,
                ArrayList(rows.map { it.channel }),
                rowCache.programmesByKey,
                listener,
                ChannelProjections.RAW_TVG_ID,
            ).load()
        }

        // A stale result is dropped, but the remaining batches are still loaded.
        if (visibility == View.VISIBLE && rangeStartMs == windowSnapshot &&
            epgRowAdapter.categoryKey == categoryId
        ) {
            epgRowAdapter.replaceChannelRows(categoryId, archiveIds)
        }
    }
}
