/*
 * Builds the guide rows for the selected playlist and category, then hands them to the row
 * adapter. Channels are filtered on the Default dispatcher, and the empty-state message is set
 * before any database work starts. Timeline programmes are loaded on IO and logos are resolved,
 * then each channel becomes an EpgRowData on the Default dispatcher. Each row has its programmes,
 * shifted by the group's EPG offset, and the activity's current time window.
 */
package app.epg2

import android.view.View
import app.compat.StreamHelper
import app.kotlin.SupportUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.EpgLogoResolver
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

internal suspend fun EpgGuideActivity.loadEpgRows(
    channels: List<Channel>,
    selectedPlaylistId: String?,
    selectedCategoryId: String,
    categoryEpgChannels: Map<String, String>,
    epgByTvgId: Map<String, String>,
    showEmptyMessage: Boolean,
) {
    val filtered = withContext(Dispatchers.Default) {
        EpgFilterResolver.filterChannels(
            channels = channels,
            selectedPlaylistId = selectedPlaylistId,
            selectedCategoryId = selectedCategoryId,
            categoryEpgChannels = categoryEpgChannels,
        )
    }

    // The message tells "no channels at all" apart from "none in this group". Loading still goes
    // on with the empty list, so the adapter receives empty rows.
    if (filtered.isEmpty()) {
        emptyMessageView?.visibility = View.VISIBLE
        emptyMessageView?.text = if (channels.isEmpty()) {
            "No channels found. Check your playlist in Live TV."
        } else {
            "No channels in this group."
        }
    } else {
        emptyMessageView?.visibility = View.GONE
    }

    val database = AppDatabase.getInstance(this)
    val projections = withContext(Dispatchers.IO) {
        loadTimelineProjection(
            filtered,
            epgByTvgId,
            database,
        )
    }
    val displayChannels = EpgLogoResolver.resolveGuideLogos(this, filtered)

    val rows = withContext(Dispatchers.Default) {
        val groupSettings = GroupSettingsStore(this@loadEpgRows)
        val recordingStore = RecordingStore(this@loadEpgRows)
        val epgOffsetMinutesCache = mutableMapOf<String, Long>()

        displayChannels.map { channel ->
            val tvgId = channel.tvgId.orEmpty()
            val streamKey = "${channel.playlistId}_${channel.streamId}"
            // The fallback is looked up by the key playlistId_streamId. For example, playlist p1
            // with stream 42 gives "p1_42".
            val fallbackTvgId = epgByTvgId[streamKey].orEmpty()
            // Programmes found by tvg-id win; otherwise the EPG id mapped to the stream is used.
            val programmes = tvgId.takeIf(String::isNotEmpty)?.let(projections::get)?.takeIf(List<*>::isNotEmpty)
                ?: fallbackTvgId.takeIf(String::isNotEmpty)?.let(projections::get)
                ?: emptyList()

            val playlistId = channel.playlistId
            // Settings are read once for each playlist and category pair, and later channels in
            // the same group reuse the cached value.
            val cacheKey = "$playlistId:${channel.categoryId}"
            // The group's EPG offset is stored in minutes and applied in seconds.
            val epgOffsetMs = epgOffsetMinutesCache.getOrPut(cacheKey) {
                groupSettings.getSettings(channel.categoryId, playlistId).epgOffsetMinutes * 60L
            }.takeIf { it != 0L }

            val immortalProgrammes = epgOffsetMs?.let { offset ->
                if (programmes.isEmpty()) programmes else {
                    programmes.map { programme ->
                        val offsetStart = programme.startUnix + offset
                        val offsetEnd = programme.endUnix + offset
                        programme.copy(startUnix = offsetStart, endUnix = offsetEnd)
                    }
                }
            } ?: programmes

            val rowStart = windowStartUnix
            val rowEnd = windowEndUnix
            val recordingItems = recordingStore.findScheduledFor(channel.streamId, playlistId)

            EpgRowData(
                channel = channel,
                windowStartUnix = rowStart,
                windowEndUnix = rowEnd,
                segments = SupportUtils.fillProgrammeGaps(immortalProgrammes, rowStart, rowEnd)
                    .let { immortals -> StreamHelper.markRecordingSegments(channel, immortals, recordingItems) },
            )
        }
    }

    // The category key uses "all" when no playlist is selected. For example, category 12 gives
    // "all|12". The fingerprint check always accepts.
    rowAdapter.submitChannelRows(
        newRows = rows,
        newCategoryKey = "${selectedPlaylistId ?: "all"}|$selectedCategoryId",
        isFingerprintMatch = { true },
        onComplete = { if (showEmptyMessage) showCachedLoadHint() },
    )
}
