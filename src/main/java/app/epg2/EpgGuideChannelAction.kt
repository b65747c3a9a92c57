/*
 * Two-argument callback for guide channel rows, chosen by mode: mode 0 opens programme options for
 * the selected segment, modes 1 and 2 open the channel at a time, and any other mode slides a past
 * window 24 hours later.
 */
package app.epg2

import android.view.View
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.epg.EpgTimelineRowView

public class EpgGuideChannelAction(public val activity: EpgGuideActivity, public val mode: Int) : Lambda<Any>(2), (Any?, Any?) -> Any {
    override fun invoke(channelArg: Any?, valueArg: Any?): Any {
        when (mode) {
            0 -> {
                val ch = channelArg as Channel
                val barView = (valueArg as View).findViewById<EpgTimelineRowView>(R.id.epg_row)
                val prog = barView?.segments?.getOrNull(barView.selectedIndex)?.programme
                // Without a row view, the range falls back to the current time in seconds through
                // 30 minutes later.
                val ts = barView?.selectedStart() ?: (System.currentTimeMillis() / 1000L)
                val te = barView?.selectedEnd() ?: (ts + 30 * 60L)
                activity.showProgrammeOptions(ch, prog, ts, te)
            }
            1 -> {
                // Modes 1 and 2 behave identically.
                val ch = channelArg as Channel; val startSec = (valueArg as Number).toLong()
                EpgGuideActivity.openChannelAt(activity, ch, startSec)
            }
            2 -> {
                val ch = channelArg as Channel; val secs = (valueArg as Number).toLong()
                EpgGuideActivity.openChannelAt(activity, ch, secs)
            }
            else -> {
                val ch = channelArg as Channel; val ms = (valueArg as Number).toLong()
                if (!activity.loading) {
                    val old = activity.pastHoursBack
                    // Acts only when not loading and the window reaches into past hours; offsets
                    // below 24 clamp to 0.
                    if (old > 0) {
                        val to = old - 24
                        val from = if (to < 0) 0 else to
                        val now = EpgGuideActivity.currentHourStart()
                        val safeFrom = if (from < 0) 0 else from
                        // For example, an offset of 48 gives from 24 and a start 86400 seconds
                        // before currentHourStart. An offset of 10 gives from 0.
                        val start = (now - 3600L * safeFrom).toLong()
                        // The window spans 48 hours, and the focus time is moved one unit later
                        // and clamped inside it.
                        activity.loadWindow(WindowBounds(start, 86400L * 2 + start, safeFrom), ch, (ms + 1L).coerceIn(start, start + 86400L * 2 - 1), "guideSlideLater", false)
                    }
                }
            }
        }
        return Unit
    }
}
