/*
 * Runs one of four actions on an EPG channel row, chosen by kind: a guarded catch-up entry, a
 * throttle reset, an info click, or switching scroll tracking off.
 */
package app.epg2

import tv.mitalin.iptv.util.KeyAction

class CatchupStateAction(
    private val holder: EpgChannelViewHolder,
    private val kind: Int
) : Function0<Any> {
    override fun invoke(): Any = when (kind) {
        0 -> holder.adapter.loadingThrottle.let {
            // Catch-up opens only while the throttle has failed and is still buffering, has
            // neither started nor finished, and the watchdog fires. It then marks itself finished,
            // so a repeated press is consumed.
            if (it.failed && it.buffering && !it.started && !it.finished) {
                if (it.watchdog.tryFire()) {
                    it.buffering = false
                    it.finished = true
                    KeyAction.ENTER_PAST_CATCHUP
                } else KeyAction.CONSUME
            } else KeyAction.CONSUME
        }
        1 -> holder.adapter.loadingThrottle.reset()
        2 -> holder.onInfoClicked()
        else -> {
            holder.adapter.scrollTracker.active = false
            Unit
        }
    }
}
