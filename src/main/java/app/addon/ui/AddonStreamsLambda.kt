/*
 * Mode 0 restores focus to a stream in the streams list; any other mode finishes the activity.
 */
package app.addon.ui

import androidx.recyclerview.widget.LinearLayoutManager
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

class AddonStreamsLambda : () -> Unit {
    val activity: AddonStreamsActivity
    val mode: Int

    constructor(activity: AddonStreamsActivity, mode: Int) {
        this.activity = activity
        this.mode = mode
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                val layoutManager = activity.recyclerStreams.layoutManager
                    // Returns early without a linear layout manager or with no streams. With 0
                    // items the clamp below would get the range 0..-1, and `coerceIn` throws on
                    // that.
                    as? LinearLayoutManager ?: return
                val itemCount = activity.streamAdapter.streams.size
                if (itemCount == 0) return

                // With 5 streams, a remembered index of 9 clamps to 4.
                var target = activity.focusedStreamIndex.coerceIn(0, itemCount - 1)
                // If the remembered stream is off screen, use a visible one instead
                if (layoutManager.findViewByPosition(target) == null) {
                    // Both lookups return -1 when no row is shown. The order of preference is a
                    // fully visible row, then a partly visible one, then row 0.
                    target = layoutManager.findFirstCompletelyVisibleItemPosition()
                    val fallback = layoutManager.findFirstVisibleItemPosition()
                    if (target < 0) target = fallback
                    if (target < 0) target = 0
                }
                activity.focusStream(target, false)
            }
            else -> activity.finish()
        }
    }
}
