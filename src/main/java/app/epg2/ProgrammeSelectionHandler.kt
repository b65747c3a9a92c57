/*
 * Handles a guide programme in one of two modes chosen by kind. Kind 0 compares the start and stop
 * in Unix seconds with now and then shows catch-up details, the outside-window path or playback.
 * Any other kind loads past programmes for one channel. It first checks the activity's state, then
 * replaces loadJob with a delayed coroutine keyed by pendingKey. It applies the result only if the
 * window start and the category are unchanged.
 */
package app.epg2

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.ui.DialogHelper
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity

class ProgrammeSelectionHandler(
    val activity: EpgGuideActivity,
    val kind: Int
) : Lambda<Any?>(4), Function4<Any?, Any?, Any?, Any?, Any?> {
    override fun invoke(o1: Any?, o2: Any?, o3: Any?, o4: Any?): Any? {
        when (kind) {
            0 -> {
                val channel = o1 as Channel
                val programme = o2 as EpgTimelineProgramme?
                val start = (o3 as Number).toLong()
                val stop = (o4 as Number).toLong()
                val nowUtc = System.currentTimeMillis() / 1000
                // Both bounds are inclusive: a programme from 1000 to 2000 is active both at 1000
                // and at 2000.
                val activeProgramme = start <= nowUtc && nowUtc <= stop
                when {
                    // Ended programmes with valid bounds land here first, even with a null
                    // programme, which then gets the toast.
                    start > 0L && stop > start &&
                        stop <= nowUtc -> {
                        if (programme != null && activity.canPlay(channel) && channel.tvArchive == 1 && stop > start &&
                            start < nowUtc && start >= nowUtc - channel.tvArchiveDuration.coerceIn(1, 30) * 24L * 60L * 60L) {
                            if (!EntitlementManager(activity).isPremium()) {
                                DialogHelper.showPremiumUpsell(activity, "Catch-up")
                            } else {
                                EpgChannelUtils.showProgrammeDetails(activity, channel, programme.copy(startUnix = start, endUnix = stop))
                            }
                        } else {
                            Toast.makeText(activity, R.string.catchup_not_available, Toast.LENGTH_SHORT).show()
                        }
                    }
                    // Any other case with a null programme, or a programme airing now, falls
                    // through to playback.
                    programme != null && !activeProgramme -> activity.showProgrammeOutsideWindow(channel, programme, start, stop)
                    else -> activity.playProgramme(channel, programme)
                }
            }
            else -> {
                val channel = o1 as Channel
                val programme = o2 as EpgTimelineProgramme?
                val windowStart = (o3 as Number).toLong()
                val windowEnd = (o4 as Number).toLong()
                val channelKey = Pair(channel.playlistId, channel.streamId)
                // Nothing is fetched without a look-back, while loading or without a category;
                // only the zero look-back case also drops the pending request.
                if (activity.pastHoursBack <= 0 || activity.loading || activity.rowAdapter.categoryKey == null) {
                    if (activity.pastHoursBack <= 0) {
                        activity.loadJob?.cancel()
                        activity.pendingKey = null
                    }
                    return kotlin.Unit
                }
                if (!activity.canPlay(channel)) {
                    activity.loadJob?.cancel()
                    activity.pendingKey = null
                    return kotlin.Unit
                }
                if (activity.playlists.firstOrNull { it.id == channel.playlistId }?.type !in listOf(0, 3)) {
                    activity.loadJob?.cancel()
                    activity.pendingKey = null
                    return kotlin.Unit
                }
                // A channel already in the set is not fetched again, but focusing it still cancels
                // a pending load for a different channel.
                if (activity.recentPairs.contains(channelKey)) {
                    if (activity.pendingKey != channelKey) {
                        activity.loadJob?.cancel()
                        activity.pendingKey = null
                    }
                    return kotlin.Unit
                }
                val row = activity.rowAdapter.rows.firstOrNull { it.channel.playlistId == channel.playlistId && it.channel.streamId == channel.streamId } ?: return kotlin.Unit
                val nowUnix = System.currentTimeMillis() / 1000
                // A row that already holds an ended programme needs no past data.
                if (row.segments.any { it.programme != null && it.endUnix <= nowUnix && it.startUnix < nowUnix }) {
                    activity.loadJob?.cancel()
                    activity.pendingKey = null
                    return kotlin.Unit
                }
                val categoryKey = activity.rowAdapter.categoryKey!!
                // The window start serves as the request identity, checked after the delay and
                // again after loading.
                val requestId = activity.windowStartUnix
                val fetchStart = activity.windowEndUnix
                // Converts minutes to seconds, so 90 minutes gives 5400.
                val offsetSeconds = GroupSettingsStore(activity).getSettings(channel.categoryId, channel.playlistId).epgOffsetMinutes * 60L
                // The alias key joins playlistId and streamId with an underscore; without an alias
                // the raw tvg id is used.
                val xmlId = activity.tvgIdAliases["${channel.playlistId}_${channel.streamId}"] ?: channel.rawTvgId
                // Cancelling the previous job means only the most recently handled channel
                // survives the wait.
                activity.pendingKey = channelKey
                activity.loadJob?.cancel()
                activity.loadJob = activity.lifecycleScope.launch {
                    // Debounce before loading the channel's programmes
                    delay(250)
                    if (activity.isFinishing || activity.isDestroyed || activity.pastHoursBack <= 0 || activity.windowStartUnix != requestId || activity.rowAdapter.categoryKey != categoryKey) return@launch
                    // Keep the set of recently requested channels bounded
                    if (activity.recentPairs.size >= 100) activity.recentPairs.iterator().also { if (it.hasNext()) { it.next(); it.remove() } }
                    activity.recentPairs.add(channelKey)
                    // A null result ends the job without touching the row.
                    val loaded = EpgChannelUtils.launchResolve(activity, channel, row, requestId, fetchStart, nowUnix, offsetSeconds, xmlId) ?: return@launch
                    if (!activity.isFinishing && !activity.isDestroyed && activity.pastHoursBack > 0 && activity.windowStartUnix == requestId && activity.rowAdapter.categoryKey == categoryKey) {
                        // Updates the row at the focused start when one is set, otherwise at the
                        // window start.
                        activity.rowAdapter.updateProgramme(channel.playlistId, channel.streamId, loaded, activity.rowAdapter.focusedStart.takeIf { it > 0 } ?: requestId)
                    }
                }
            }
        }
        return kotlin.Unit
    }
}
