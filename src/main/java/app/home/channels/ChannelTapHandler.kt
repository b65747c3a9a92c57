/*
 * Handles a channel tap in the home EPG grid, with mode picking open/play or preview. In open
 * mode, a set current category toggles the highlighted row; a finished time range leads to
 * catch-up details; a timeline channel gets an info dialog; otherwise the tap previews and selects
 * the channel, or plays it. In preview mode it shows the preview and, for a positive dayOffset,
 * keeps at most one past-EPG load in nextEpgJob for the tapped cell.
 */
package app.home.channels

import android.graphics.Color
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.epg2.EpgChannelUtils
import app.settings.ChannelDialogs
import app.ui.DialogHelper
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity

@Suppress("UNUSED_VARIABLE", "RemoveRedundantQualifierName", "NOTHING_TO_INLINE", "SENSELESS_COMPARISON", "UNUSED_ANONYMOUS_PARAMETER", "USELESS_CAST", "USELESS_IS_CHECK", "REDUNDANT_INLINE_SUSPEND_FUNCTION_TYPE", "KotlinRedundantDiagnosticSuppress")
internal class ChannelTapHandler(
    private val activity: TvHomeActivity,
    private val mode: Int // 0 = open or play the channel, otherwise show its preview
) : (Channel, EpgTimelineProgramme?, Long, Long) -> Unit {
    override fun invoke(channel: Channel, programme: EpgTimelineProgramme?, catchupStart: Long, catchupEnd: Long) {
        val a = activity
        if (mode == 0) {
            // A set current category turns the tap into a highlight toggle: tapping the
            // highlighted stream again clears it to -1, and tapping another stream moves it;
            // nothing plays.
            if (a.currentCategory != null) {
                if (a.epgRowIndex == channel.streamId) {
                    a.epgRowIndex = -1; a.epgRowAdapter.setHighlightedChannel(-1)
                } else {
                    a.epgRowIndex = channel.streamId; a.epgRowAdapter.setHighlightedChannel(channel.streamId)
                }
                a.updateReorderOverlay(); return
            }
            val nowSec = System.currentTimeMillis() / 1000
            // Only a range that has fully ended counts. Start 1000, end 2800 and now 3000 passes,
            // while an end of 3100 or a start of 0 falls through to normal playback.
            val hasTimeRange = catchupStart > 0 && catchupEnd > catchupStart && catchupEnd <= nowSec
            if (hasTimeRange) {
                if (programme != null && a.hasCatchup(channel) && channel.tvArchive == 1) {
                    val isPast = catchupEnd > catchupStart && catchupStart < nowSec
                    // Archive days are clamped to 1..30, so a duration of 0 still allows one day;
                    // with 7 days the start must be no earlier than now minus 604800 seconds.
                    val withinRetention = catchupStart >= nowSec - (channel.tvArchiveDuration.coerceIn(1, 30) * 86400L)
                    if (isPast && withinRetention) {
                        if (!EntitlementManager(a).isEntitlementValid()) {
                            DialogHelper.showPremiumUpsell(a, "Catch-up")
                        } else {
                            a.pendingRefresh = true
                            EpgChannelUtils.showProgrammeDetails(
                                a,
                                channel,
                                programme.copy(startUnix = catchupStart, endUnix = catchupEnd)
                            )
                        }
                    } else {
                        Toast.makeText(a, R.string.err_no_catchup, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(a, R.string.err_no_catchup, Toast.LENGTH_SHORT).show()
                }
            } else {
                val isTimeline = a.viewModel.timelineChannels.contains(channel.streamId, channel.playlistId)
                if (isTimeline) {
                    a.pendingDialog = null
                    val timelineMessageView = TextView(a).apply {
                        setText(R.string.msg_timeline_info); setTextColor(Color.parseColor("#CFD8DC")); textSize = 14f; setPadding(0, a.dpToPx(8f), 0, a.dpToPx(14f))
                    }
                    ChannelDialogs.showCustomDialog(a, channel.name, timelineMessageView, "", a.getString(R.string.ok), null, null).show()
                } else {
                    val sameChannel = a.currentChannel?.playlistId == channel.playlistId && a.currentChannel?.streamId == channel.streamId
                    val autoplayOnFocus = a.appearanceSettings.preferences.getBoolean("autoplay_channels", true)
                    // epgRowCount holds the stream last previewed by a tap. A first tap on a new
                    // channel previews and selects it, and a second tap on it, or a tap on the
                    // current channel, plays it; with autoplay off every tap plays.
                    val shouldAutoplay = autoplayOnFocus && (a.epgRowCount != channel.streamId || a.currentChannel?.playlistId != channel.playlistId) && !sameChannel
                    if (shouldAutoplay) {
                        a.epgRowCount = channel.streamId; a.updatePreview(channel, programme)
                        if (!sameChannel) { a.selectChannel(channel) }
                    } else {
                        a.playChannel(channel, programme, false)
                    }
                }
            }
        } else {
            if (a.categoryPanelVisible) a.setCategoryPanelVisible(false, false)
            val current = a.currentChannel
            // The record is kept only for a tap on the current channel's recorded stream, so any
            // other tap restarts the preview-then-play sequence.
            if (channel.streamId != a.epgRowCount || current == null || channel.playlistId != current.playlistId) { a.epgRowCount = -1 }
            a.showPreview(channel, programme); val cell = Pair(channel.playlistId, channel.streamId)
            if (a.dayOffset > 0 && !a.epgExhausted) {
            val category = a.selectedCategory
            if (category == null) { } else {
                // Each early exit cancels the pending job and clears epgCell, so no load started
                // for an earlier cell keeps running; only playlist types 0 and 3 are loaded.
                if (!a.hasCatchup(channel)) { a.nextEpgJob?.cancel(null); a.epgCell = null; return }
                val supportsPastEpg = listOf(0, 3).contains(a.viewModel.playlists.firstOrNull { it.id == channel.playlistId }?.type)
                if (!supportsPastEpg) { a.nextEpgJob?.cancel(null); a.epgCell = null; return }
                // An already loaded cell needs no job; the pending one is cancelled only if it was
                // started for another cell.
                if (cell in a.epgLoadedCategoryIds) { if (a.epgCell != cell) { a.nextEpgJob?.cancel(null); a.epgCell = null }; return }
                val row = a.epgRowAdapter.rows.firstOrNull { it.channel.playlistId == channel.playlistId && it.channel.streamId == channel.streamId } ?: return
                val nowSec = System.currentTimeMillis() / 1000
                // A row that already holds a finished programme needs no further loading.
                val hasPastEpg = row.segments.isNotEmpty() && row.segments.any { it.programme != null && it.endUnix <= nowSec && it.startUnix < nowSec }; if (hasPastEpg) { a.nextEpgJob?.cancel(null); a.epgCell = null; return }
                val categoryId = category.categoryId
                // Focus time, end time and category state are read here and passed to loadPastEpg
                // with the values they had at tap time.
                val expectedFocusTime = a.lastFocusTime
                val endTime = a.epgEndTime
                val stateFp = a.buildCategoryState(category)
                val consolidatedState = stateFp.invoke(channel)
                a.epgCell = cell
                a.nextEpgJob?.cancel(null)
                a.nextEpgJob = a.lifecycleScope.launch {
                    a.loadPastEpg(expectedFocusTime, categoryId, cell, channel, row, endTime, nowSec, consolidatedState)
                }
            } } else if (a.dayOffset <= 0) {
                a.nextEpgJob?.cancel(null); a.epgCell = null
            }
        }
    }
}
