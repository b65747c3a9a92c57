/*
 * Moves window 0 back by rightBias and shifts period 0 by the same amount, leaving every other
 * window and period unchanged.
 */
package app.feed

import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.source.ForwardingTimeline

/**
 * Timeline that extends the first window backwards by [rightBias] microseconds.
 */
class RewindTimeline(
    timeline: Timeline,
    val rightBias: Long
) : ForwardingTimeline(timeline) {

    override fun getWindow(index: Int, window: Timeline.Window, defaultPositionProjection: Long): Timeline.Window {
        super.getWindow(index, window, defaultPositionProjection)
        if (index == 0) {
            if (rightBias > 0) {
                // Example: a rightBias of 30 s turns positionInFirstPeriodUs of 120 s into 90 s
                // and adds 30 s to a known duration. It moves the default position 30 s later, so
                // it still points at the same spot in the period, and takes 30000 ms off a known
                // start time.
                window.positionInFirstPeriodUs -= rightBias
                if (window.durationUs != C.TIME_UNSET) window.durationUs += rightBias
                window.defaultPositionUs += rightBias
                if (window.windowStartTimeMs != C.TIME_UNSET) {
                    window.windowStartTimeMs -= rightBias / 1000
                }
            }
        }
        return window
    }

    override fun getPeriod(periodIndex: Int, period: Timeline.Period, setIds: Boolean): Timeline.Period {
        super.getPeriod(periodIndex, period, setIds)
        if (periodIndex == 0) {
            // Raising positionInWindowUs by the same amount keeps period times aligned with the
            // moved window start.
            period.positionInWindowUs += rightBias
        }
        return period
    }

}
