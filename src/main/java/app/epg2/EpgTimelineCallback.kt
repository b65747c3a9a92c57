/*
 * Serves three row-holder callbacks chosen by mode: it forwards a programme selection to the
 * holder, reports the selection with the row's channel to the owner, or filters repeated
 * scroll-position events.
 */
package app.epg2

import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

class EpgTimelineCallback(
    private val rowHolder: EpgChannelViewHolder,
    private val mode: Int,
) : Lambda<Any?>(3), (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (mode) {
            0 -> {
                // The second and third arguments must be Numbers, and the first may be null.
                rowHolder.selectProgramme(p1 as EpgTimelineProgramme?, (p2 as Number).toLong(), (p3 as Number).toLong())
                return Unit
            }
            1 -> {
                val programme = p1 as EpgTimelineProgramme?
                val rowIdx = rowHolder.bindingAdapterPosition
                // An unbound or out-of-range position ends the call silently.
                val row = rowHolder.owner.rows.getOrNull(rowIdx) ?: return Unit
                rowHolder.owner.onProgrammeSelectedFn(row.channel, programme, (p2 as Number).toLong(), (p3 as Number).toLong())
                return Unit
            }
            else -> {
                val position = (p1 as Number).toLong()
                val state = (p2 as Number).toInt()
                val doNotify = p3 as Boolean
                val st = rowHolder.adapter.scrollTracker
                // State 0 always records the position and passes doNotify through. So does the
                // first event after the tracker becomes inactive.
                if (state == 0) {
                    st.lastPosition = position
                    st.active = true
                    return doNotify
                }
                if (!st.active) {
                    st.lastPosition = position
                    st.active = true
                    return doNotify
                }
                // For example, with lastPosition 5 and an active tracker, position 6 with state 1
                // returns doNotify, while position 5 returns false.
                if (position != st.lastPosition) {
                    st.lastPosition = position
                    st.active = true
                    return doNotify
                }
                // A repeated event for the last recorded position is suppressed.
                return false
            }
        }
    }
}
