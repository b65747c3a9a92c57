/*
 * Puts several guide-screen actions behind one Function0, chosen by kind. Kind 0 builds a settings
 * store, 1 resets the timeline scroller, 2 reloads the guide window for the focused channel, 3
 * stops the heartbeat, and any other value recreates the activity. Kind 0 returns the store, kind
 * 2 returns a Boolean saying whether a reload started, and the others return Unit.
 */
package app.epg2

import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import kotlin.jvm.internal.Lambda

class EpgGuideLambda(
    val activity: EpgGuideActivity,
    val kind: Int,
) : Lambda<Any>(0), Function0<Any> {
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                return PlaylistSettingsStore(activity)
            }
            1 -> {
                activity.timelineScroller.setValue(0, "guideReset", false)
                return Unit
            }
            2 -> {
                // When pastHoursBack is zero, no reload happens and false is returned.
                if (activity.pastHoursBack == 0) return false
                val self = activity
                val rowsList = self.rowAdapter.rows
                // An out-of-range focused position, such as -1 or an index beyond a list that has
                // shrunk, yields null instead of throwing.
                val focusedRow =
                    if (self.rowAdapter.focusedPosition in rowsList.indices) rowsList[self.rowAdapter.focusedPosition] else null
                val focusedChannel = focusedRow?.channel
                return if (focusedChannel != null) {
                    // Guide window of 48 hours starting at the current guide start.
                    val start = EpgGuideActivity.currentHourStart() - 0 * 3600L
                    // Epoch seconds, the same unit as the window bounds.
                    val nowSec = System.currentTimeMillis() / 1000L
                    self.loadWindow(WindowBounds(start, start + 172800L, 0), focusedChannel, nowSec, "guideBackReset", false)
                    true
                } else {
                    false
                }
            }
            3 -> {
                activity.stopRebirthHeartbeat()
                return Unit
            }
            else -> {
                activity.recreate()
                return Unit
            }
        }
    }
}
