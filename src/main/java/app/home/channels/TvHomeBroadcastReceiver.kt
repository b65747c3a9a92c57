/*
 * Handles one of two completion broadcasts, chosen by kind. Kind 0 reacts to EPG sync completion
 * by flagging a pending sync and refreshing the rows if the activity is alive. Kind 1 reacts to
 * playlist refresh completion by reloading channels at once when the last load was at least 1800
 * ms ago, otherwise by reposting the clock ticker.
 */
package app.home.channels

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tv.mitalin.iptv.ui.home.TvHomeActivity

class TvHomeBroadcastReceiver(
    private val activity: TvHomeActivity,
    private val kind: Int,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                if (intent != null &&
                    intent.action == "tv.mitalin.iptv.action.EPG_SYNC_COMPLETE" &&
                    intent.getBooleanExtra("extra_epg_changed", true)
                ) {
                    activity.epgSyncPending = true
                    // epgRowAdapter is lateinit; only refresh once it has been created
                    if (!activity.isFinishing && !activity.isDestroyed &&
                        runCatching { activity.epgRowAdapter }.isSuccess
                    ) {
                        activity.refreshEpgRows()
                    }
                }
            }
            else -> {
                if (intent?.action == "tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE") {
                    if (!activity.isFinishing && !activity.isDestroyed) {
                        val now = android.os.SystemClock.uptimeMillis()
                        // A lastChannelLoadUptime of 0 means no earlier load, so the reload is
                        // deferred instead of run at once.
                        if (activity.lastChannelLoadUptime > 0 && now - activity.lastChannelLoadUptime >= 1800L) {
                            activity.loadChannels()
                        } else {
                            activity.epgVisible = true
                            activity.playlistRefreshPending = true
                            // Removing any queued tick first leaves only the new delayed one.
                            activity.mainHandler.removeCallbacks(activity.clockTicker)
                            // The delay is the rest of the 1800 ms window, at least 200 ms: a load
                            // 1000 ms ago gives 800, one 1700 ms ago gives 200, and no earlier
                            // load waits the full 1800.
                            val delay = if (activity.lastChannelLoadUptime > 0) {
                                (1800L - (now - activity.lastChannelLoadUptime)).coerceAtLeast(200L)
                            } else {
                                1800L
                            }
                            activity.mainHandler.postDelayed(activity.clockTicker, delay)
                        }
                    }
                }
            }
        }
    }
}
