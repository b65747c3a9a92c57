/*
 * One click handler that seeks by a fixed offset, routed by mode to one of three owner kinds. Mode
 * 0 seeks the cast session, mode 1 seeks the live TV preview, and any other mode passes the raw
 * offset to the action. If owner does not match the mode, the cast throws ClassCastException on
 * the first click.
 */
package app.cast

import android.view.View
import app.home.channels.LiveTvController
import app.player.AddonPlayerAction

/**
 * The required type of owner depends on mode: 0 needs CastDiscoveryManager, 1 needs LiveTvController, and
 * anything else needs AddonPlayerAction.
 */
class SeekClickListener(
    private val owner: Any,
    private val offsetMs: Long,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (mode == 0) {
            val owner = owner as CastDiscoveryManager
            val ps = owner.playbackState
            val next = ps.positionMs + offsetMs
            // The lower bound is 0. For example, position 3000 with offset -10000 gives -7000,
            // which becomes 0.
            val clamped = if (next < 0L) 0L else next
            val dur = ps.durationMs
            // The upper clamp applies only when the duration is positive. For example, position
            // 55000 plus 10000 against duration 60000 seeks to 60000. A duration of 0 leaves the
            // value unclamped.
            owner.seek(if (dur > 0L && clamped > dur) dur else clamped)
        } else if (mode == 1) {
            val owner = owner as LiveTvController
            val state = owner.previewProgress
            // Does nothing when there is no preview. It also skips a rewind when the position is
            // already 0, and skips a forward seek unless the stream is seekable.
            if (state != null && (offsetMs >= 0L || state.positionMs > 0L) && (offsetMs <= 0L || state.seekable)) {
                owner.onAction(state.channel, (state.positionMs + offsetMs).coerceIn(0L, state.durationMs))
            }
        } else {
            (owner as AddonPlayerAction).invoke(offsetMs)
        }
    }
}
