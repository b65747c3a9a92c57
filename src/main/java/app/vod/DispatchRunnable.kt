/*
 * Runs one of several small tasks picked by kind, casting the untyped target and argument to the
 * types that task expects. The pairings are: kind 0 applies the focused entry in
 * VodBrowseActivity, kind 1 hands an intent to SystemAlarmDispatcher, kind 2 sets a TextView
 * typeface, and any other kind posts a foreground notification. Callers must pair kind with
 * matching objects, or run() fails with a ClassCastException. In kind 0 the runnable re-posts
 * itself while the grid scrolls, then starts loading details and may start a next-page request or
 * a neighbour prefetch.
 */
package app.vod

import android.app.Notification
import android.content.Intent
import android.graphics.Typeface
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.impl.background.systemalarm.SystemAlarmDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/** Runnable shared by several posted tasks; [kind] selects which one runs. */
class DispatchRunnable(
    val target: Any?,
    val argument: Any?,
    val value: Int,
    val kind: Int,
) : Runnable {

    /**
     * Stores the notification as target and the service as argument with kind 3, which falls to
     * the else branch of run(), where the two are cast back in that order.
     */
    constructor(service: SystemForegroundService, notificationId: Int, notification: Notification) :
        this(notification, service, notificationId, 3)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as VodBrowseActivity
                // The task may run after a delay, so nothing is done once the activity is
                // finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val entry = argument as ContentItem?
                    // Only the most recently focused entry is applied.
                    if (activity.detailsCache !== entry) {
                        return
                    }
                    // Wait until the grid has stopped scrolling.
                    if (activity.recyclerFullGrid.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                        // Re-posts this same runnable, with the same entry and position, every 80
                        // ms until scrolling is idle; the entry check above runs again on each
                        // retry, so a newer focus ends the loop.
                        activity.mainHandler.postDelayed(this, 80L)
                        return
                    }
                    if (entry is MovieItem) {
                        val vod = entry.vod
                        // An entry playlistId of 0 or below is treated as missing and falls back
                        // to the activity's playlistId.
                        val playlistId = entry.playlistId.takeIf { it > 0L } ?: activity.playlistId
                        // Movies pass false with the vod object and a null series; the series
                        // branch below passes true, null and the series.
                        activity.startLoading(vod.vodId, false, playlistId, vod.name, vod.posterUrl, vod, null)
                    } else if (entry is ShowItem) {
                        val series = entry.series
                        val playlistId = entry.playlistId.takeIf { it > 0L } ?: activity.playlistId
                        activity.startLoading(series.seriesId, true, playlistId, series.name, series.posterUrl, null, series)
                    } else if (entry is ResumeItem) {
                        // Resume entries do not load anything; they show a preview built from the
                        // stored entity, with null cast, director and synopsis shown as empty
                        // strings.
                        val str = AddonMetaFormat.continueWatchingMetaLine(entry.entity.season, entry.entity.episodeNum, entry.entity.episodeTitle, entry.entity.title)
                        val resumePlaybackEntity = entry.entity
                        activity.showPreview(resumePlaybackEntity.backgroundUrl, resumePlaybackEntity.title, resumePlaybackEntity.logoUrl, VodBrowseActivity.formatRating(resumePlaybackEntity.rating), str, resumePlaybackEntity.cast ?: "", resumePlaybackEntity.director ?: "", resumePlaybackEntity.synopsis ?: "")
                    }
                    val position = value
                    // A negative value means no grid position, so neither paging nor prefetch
                    // happens.
                    if (position >= 0) {
                        if (activity.currentPlaylist()?.type == 3) {
                            // Close to the end of the grid: load the next page.
                            if (position >= activity.gridItems.size - 12) {
                                val playlist = activity.currentPlaylist()?.takeIf { it.type == 3 }
                                val library = activity.activeSource
                                val query = activity.lastCategoryKey
                                // A page request starts only when the playlist, source and
                                // category key are all present and both gridVisible and
                                // isPageLoading are true.
                                if (playlist != null && library != null && query != null && activity.gridVisible && activity.isPageLoading) {
                                    val rowsJob = activity.rowsJob
                                    // While an earlier rowsJob is still active, no second request
                                    // starts, so repeated focus near the end does not load the
                                    // same page twice.
                                    if (rowsJob == null || !rowsJob.isActive) {
                                        // The page and series flag are read before launch, so the
                                        // coroutine uses the values from this moment.
                                        val page = activity.currentPage
                                        val seriesCategory = activity.isSeriesCategory
                                        activity.rowsJob = activity.lifecycleScope.launch {
                                            VodBrowseRefresh(page, query, library, playlist, activity, seriesCategory)
                                        }
                                    }
                                }
                            }
                        } else {
                            // For other playlists, neighbours of the position are prefetched from
                            // the grid's ContentItem entries; an empty list skips this.
                            val list = activity.gridItems.filterIsInstance<ContentItem>()
                            if (!list.isEmpty()) {
                                val playlistId = activity.playlistId
                                // The previous prefetch is cancelled first, so only the latest
                                // position's prefetch keeps running on Dispatchers.IO.
                                activity.categoryJob?.cancel(null)
                                activity.categoryJob = activity.lifecycleScope.launch(Dispatchers.IO) {
                                    activity.prefetchNeighbours(playlistId, position, list)
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
                val intent = argument as Intent
                (target as SystemAlarmDispatcher).add(intent, value)
            }
            // Here value is passed as the typeface style.
            2 -> {
                (target as TextView).setTypeface(argument as Typeface?, value)
            }
            else -> {
                (argument as SystemForegroundService).notify(value, target as Notification)
            }
        }
    }
}
