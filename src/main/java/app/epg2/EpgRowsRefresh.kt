/*
 * Merges freshly loaded programmes into the guide rows now shown for one category. Only rows whose
 * channel's tvgId is in tvgIds and has a non-empty list are rebuilt: an optional group offset is
 * applied, gaps are filled across the window and recording markers are added. Nothing changes if
 * the activity is closing or showing another category.
 */
package app.epg2

import app.kotlin.SupportUtils
import app.compat.StreamHelper
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

internal class EpgRowsRefresh(
    val activity: EpgGuideActivity,
    val rowKey: String,
    val tvgIds: Set<String>,
    val programmesByTvgId: Map<String, List<tv.mitalin.iptv.data.db.EpgTimelineProgramme>>,
    val applyOffset: Boolean,
    val settings: GroupSettingsStore,
    val startTime: Long,
    val endTime: Long,
    val streamRepository: RecordingStore,
) {
    fun refresh() {
        if (activity.isFinishing || activity.isDestroyed) return
        // The adapter may have moved to another category while this data loaded, and replacing its
        // rows would show the wrong channels.
        if (activity.rowAdapter.categoryKey != rowKey) return
        val currentRows = activity.rowAdapter.rows
        if (currentRows.isEmpty()) return
        var updatedAny = false
        val merged = currentRows.map { row ->
            val tvgId = row.channel.tvgId?.takeIf { it.isNotEmpty() }
            // A null or empty tvgId, or one outside tvgIds, keeps its existing row unchanged.
            val fresh = tvgId?.takeIf { it in tvgIds }?.let { programmesByTvgId[it] }
            if (fresh.isNullOrEmpty()) row else {
                updatedAny = true
                val channel = row.channel
                val offsetMillis = if (applyOffset) {
                    val gs = settings.getSettings(channel.categoryId, channel.playlistId)
                    // The offset is minutes times 60, added to startUnix and endUnix, so 30
                    // minutes shifts each programme by 1800.
                    gs.epgOffsetMinutes * 60L
                } else 0L
                val withOffset = if (offsetMillis == 0L) fresh else fresh.map { p ->
                    p.copy(startUnix = p.startUnix + offsetMillis, endUnix = p.endUnix + offsetMillis)
                }
                val scheduledRecordings = streamRepository.findScheduledFor(channel.streamId, channel.playlistId)
                val filled = SupportUtils.fillProgrammeGaps(withOffset, startTime, endTime)
                EpgRowData(
                    channel = channel,
                    windowStartUnix = startTime,
                    windowEndUnix = endTime,
                    segments = StreamHelper.markRecordingSegments(channel, filled, scheduledRecordings),
                )
            }
        }
        // When no row matched, the adapter is left untouched.
        if (updatedAny) activity.rowAdapter.replaceChannelRows(rowKey, merged)
    }
}
