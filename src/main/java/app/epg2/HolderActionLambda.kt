/*
 * Handles a key event for an EPG row, chosen by kind. Kind 0 decides whether focus may leave the
 * grid to the left. Any other kind moves focus from the row's position using the number it is
 * given.
 */
package app.epg2

import tv.mitalin.iptv.util.KeyAction

class HolderActionLambda(
    private val holder: EpgChannelViewHolder,
    private val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            val st = holder.adapter.loadingThrottle
            val res = when {
                st.failed -> st.buffering && !st.finished && !st.started && !(p1 as Boolean) && st.watchdog.consume()
                else -> false
            }
            // The throttle is reset on every kind-0 call, whether or not the exit is allowed.
            st.reset()
            if (res) KeyAction.EXIT_LEFT else KeyAction.CONSUME
        }
        else -> {
            val pos = holder.bindingAdapterPosition
            if (pos != -1) holder.adapter.moveFocus(pos, (p1 as Number).toInt())
            true
        }
    }
}
