/*
 * Keeps the guide and preview in step with the clock in an endless loop that wakes every 30
 * seconds until its coroutine is cancelled at delay. Each pass writes the current second into the
 * adapter and visible rows. Non-TV devices then get guide cells pushed to the channel list
 * controller, while TV devices get the preview refreshed for the pending channel. When the
 * half-hour slot changes, the guide window is rebuilt and the category reloaded. It touches views
 * directly, which Android allows only on the main thread.
 */
package app.home.channels

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import app.epg2.EpgChannelViewHolder
import kotlinx.coroutines.delay
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.ui.home.TvHomeActivity

class EpgRefreshLoop(private val activity: TvHomeActivity) {

    suspend fun run() {
        while (true) {
            val now = System.currentTimeMillis() / 1000
            activity.epgRowAdapter.nowSeconds = now
            val rv = activity.epgRowAdapter.recyclerView
            if (rv != null) {
                for (i in 0 until rv.childCount) {
                    // A detached child gives position -1, for which no holder is found, and the
                    // type check skips it.
                    val vh = rv.findViewHolderForAdapterPosition(rv.getChildAdapterPosition(rv.getChildAt(i)))
                    if (vh is EpgChannelViewHolder) vh.timelineRow.setFocusTime(now)
                }
            }
            val uiMgr = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val epgRaw = activity.epgScrollController
            // The negated TV test means this branch runs only on phones and tablets; TV devices go
            // to the preview branch.
            if (!(uiMgr?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    activity.packageManager.hasSystemFeature("android.hardware.type.television"))) {
                val hasEpgData = activity.epgRowAdapter.rows.isNotEmpty()
                if (hasEpgData) {
                    val activeChannelListController = activity.channelListController
                    if (activeChannelListController != null) {
                        activeChannelListController.submitGuideCells(activity.buildGuideCells(activity.epgRowAdapter.rows))
                    }
                }
            } else if (activity.pendingChannel != null && activity.currentProgramme != null) {
                // The programme has ended. With epgRaw at 0 the airing segment is looked up in the
                // rows; otherwise, or when none covers now, the ended programme is passed again.
                if (now >= activity.currentProgramme!!.endUnix) {
                    if (epgRaw.value == 0) {
                        val row = activity.epgRowAdapter.rows.firstOrNull {
                            it.channel.playlistId == activity.pendingChannel!!.playlistId && it.channel.streamId == activity.pendingChannel!!.streamId
                        }
                        val segProgramme = row?.segments?.firstOrNull { now in it.startUnix until it.endUnix }?.programme
                        if (segProgramme != null) {
                            activity.updatePreview(activity.pendingChannel!!, segProgramme)
                        } else {
                            activity.updatePreview(activity.pendingChannel!!, activity.currentProgramme)
                        }
                    } else {
                        activity.updatePreview(activity.pendingChannel!!, activity.currentProgramme)
                    }
                } else if (now < activity.currentProgramme!!.endUnix && now >= activity.currentProgramme!!.startUnix) {
                    activity.updatePreview(activity.pendingChannel!!, activity.currentProgramme)
                }
            }
            val nowHalfHour = TvHomeActivity.currentHalfHourSeconds()
            // Only when the guide is on today or earlier; the slot is read again below before
            // anything is changed.
            if (nowHalfHour != activity.lastFocusTime && activity.dayOffset <= 0) {
                val newHalfHour = TvHomeActivity.currentHalfHourSeconds()
                if (newHalfHour != activity.lastFocusTime &&
                    activity.selectedCategory != null) {
                    // epgRaw's value is captured before the reload and handed to the deferred
                    // runnable.
                    val currentSide = epgRaw.value
                    activity.lastFocusTime = newHalfHour
                    activity.guideHalfHour = newHalfHour
                    // The guide window spans 48 * 3600 = 172800 seconds from the new half-hour.
                    activity.epgEndTime = newHalfHour + 48 * 3600L
                    activity.buildTimeHeader()
                    // The cache is cleared and activeLoadToken bumped before selectCategory
                    // reloads the rows.
                    ProgrammeCache.instance.clear()
                    activity.activeLoadToken++
                    activity.selectCategory(activity.selectedCategory!!, true, true, false)
                    activity.recyclerEpgRows.post(HomeDeferredRunnable(activity, currentSide, 1))
                }
            }
            // A 30 s wait means a half-hour change is picked up up to 30 s late.
            delay(30000)
        }
    }
}
