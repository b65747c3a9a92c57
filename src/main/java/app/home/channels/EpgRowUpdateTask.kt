package app.home.channels

import app.epg2.EpgChannelUtils
import app.epg2.EpgRowData
import kotlinx.coroutines.delay
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Loads the EPG row of one channel after a short settle delay and hands it to
 * the home EPG row adapter.
 *
 * The row is only requested and delivered while the activity is alive, still
 * shows a day offset, keeps the same focus time and the adapter still shows
 * the same category.
 */
class EpgRowUpdateTask(
    private val activity: TvHomeActivity,
    private val selectedTime: Long,
    private val epgKey: String,
    private val entry: Pair<Long, Int>,
    private val channel: Channel,
    private val cachedEpg: EpgRowData?,
    private val startUnix: Long,
    private val endUnix: Long,
    private val windowLength: Long
) {

    suspend fun run() {
        // The delay lets focus settle. If focus moves in the meantime, lastFocusTime changes and
        // the checks below drop this task.
        delay(250)
        var t = selectedTime
        if (activity.isFinishing || activity.isDestroyed) return
        if (activity.dayOffset <= 0 || activity.lastFocusTime != t) return
        var adapter = activity.epgRowAdapter
        if (adapter.categoryKey != epgKey) return
        val ids = activity.epgLoadedCategoryIds
        // Keep at most 100 entries by dropping the first one
        if (ids.size >= 100) {
            val iterator = ids.iterator()
            if (iterator.hasNext()) {
                iterator.next()
                iterator.remove()
            }
        }
        // The entry is recorded before resolving, so it stays even when no row comes back.
        ids.add(entry)
        val row = EpgChannelUtils.launchResolve(activity, channel, cachedEpg ?: return, t, startUnix, endUnix, windowLength)
        if (row == null) return
        // These checks repeat because the activity or adapter may have changed while launchResolve
        // suspended.
        if (activity.isFinishing || activity.isDestroyed) return
        if (activity.dayOffset <= 0 || activity.lastFocusTime != t) return
        adapter = activity.epgRowAdapter
        if (adapter.categoryKey != epgKey) return
        val anchorTime = adapter.focusedStart
        // A positive adapter anchor takes precedence over the selected time.
        t = if (anchorTime > 0L) anchorTime else t
        adapter.updateProgramme(channel.playlistId, channel.streamId, row, t)
        val pending = activity.pendingChannel
        if (pending != null && pending.playlistId == channel.playlistId &&
            pending.streamId == channel.streamId) {
            // The range is half-open: a segment from 1000 to 2000 matches at t=1000 but not at
            // t=2000.
            val prog = row.segments.firstOrNull { t < it.endUnix && it.startUnix <= t }
            activity.updatePreview(channel, prog?.programme)
        }
    }
}
