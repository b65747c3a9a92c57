package app.vod

import android.app.Notification
import android.content.Intent
import android.graphics.Typeface
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.work.impl.foreground.SystemForegroundService
import dispatch.IntentDispatcher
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
     * Notification goes in target and the service in argument, matching the casts in the default
     * branch of run.
     */
    constructor(service: SystemForegroundService, notificationId: Int, notification: Notification) :
        this(notification, service, notificationId, 3)

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as VodBrowseActivity
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val entry = argument as BrowseEntry?
                    // Only the most recently focused entry is applied.
                    if (activity.detailsCache !== entry) {
                        return
                    }
                    // Wait until the grid has stopped scrolling.
                    if (activity.recyclerFullGrid.scrollState != 0) {
                        activity.mainHandler.postDelayed(this, 80L)
                        return
                    }
                    if (entry is VodEntry) {
                        val vod = entry.vod
                        // A non-positive entry playlist id falls back to the activity's playlist.
                        val playlistId = entry.playlistId.takeIf { it > 0L } ?: activity.playlistId
                        activity.loadHeroDetails(vod.vodId, false, playlistId, vod.name, vod.posterUrl, vod)
                    } else if (entry is SeriesEntry) {
                        val series = entry.series
                        val playlistId = entry.playlistId.takeIf { it > 0L } ?: activity.playlistId
                        activity.loadHeroDetails(series.seriesId, true, playlistId, series.name, series.posterUrl, series = series)
                    } else if (entry is ResumeEntry) {
                        // Resume entries are shown from their stored fields; no hero details are
                        // loaded.
                        val str = AddonMetaFormat.continueWatchingMetaLine(entry.entry.season, entry.entry.episodeNum, entry.entry.episodeTitle, entry.entry.title)
                        val resumePlaybackEntity = entry.entry
                        activity.showHero(resumePlaybackEntity.backgroundUrl, resumePlaybackEntity.title, resumePlaybackEntity.logoUrl, VodBrowseActivity.formatRating(resumePlaybackEntity.rating), str, resumePlaybackEntity.cast ?: "", resumePlaybackEntity.director ?: "", resumePlaybackEntity.synopsis ?: "")
                    }
                    val position = value
                    // A negative position skips all row and page loading.
                    if (position >= 0) {
                        if (activity.isPagedCategory()) {
                            // Close to the end of the grid: load the next page.
                            if (position >= activity.categories.size - 12) {
                                val playlist = activity.currentPlaylist()?.takeIf { it.type == 3 }
                                val library = activity.activeSource
                                val query = activity.lastCategoryKey
                                if (playlist != null && library != null && query != null && activity.gridVisible && activity.isPageLoading) {
                                    val rowsJob = activity.rowsJob
                                    // At most one page load runs at a time; a focus during an
                                    // active load starts nothing.
                                    if (rowsJob == null || !rowsJob.isActive) {
                                        val page = activity.currentPage
                                        val seriesCategory = activity.isSeriesCategory
                                        activity.rowsJob = activity.lifecycleScope.launch {
                                            NextPageLoader(page, null, query, library, playlist, activity, seriesCategory).run()
                                        }
                                    }
                                }
                            }
                        } else {
                            val list = activity.categories
                            if (!list.isEmpty()) {
                                val playlistId = activity.playlistId
                                // The previous row load is cancelled so only the latest focused
                                // position fills the rows.
                                activity.categoryJob?.cancel(null)
                                activity.categoryJob = activity.lifecycleScope.launch(Dispatchers.IO) {
                                    CategoryRowsLoader(activity, playlistId, position, list).run()
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
                // Kind 1 forwards the intent with value passed through to the dispatcher.
                val intent = argument as Intent
                (target as IntentDispatcher).add(intent, value)
            }
            2 -> {
                (target as TextView).setTypeface(argument as Typeface?, value)
            }
            else -> {
                (argument as SystemForegroundService).i.notify(value, target as Notification)
            }
        }
    }
}
