/*
 * Turns touches on the remote overlay into key commands. A confirmed single tap sends ok. A fling
 * sends a direction along its dominant axis once it travels past a threshold.
 */
package app.remote

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity

internal class RemoteGestureListener(
    private val overlay: FrameLayout,
    private val player: AppCompatActivity,
    private val session: DiscoveryManager,
    private val swipeThreshold: (Int) -> Int
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true for the down event lets the rest of the gesture reach this listener.
     */
    override fun onDown(e: MotionEvent): Boolean = true

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        RemoteDialogs.sendKey(player, session, overlay, action = "ok")
        return true
    }

    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // The distance a fling must exceed comes from swipeThreshold(22). Velocity is ignored.
        val threshold = swipeThreshold(22).toFloat()
        // A missing start event gives zero displacement, so no key is sent.
        val dx = e2.x - (e1?.x ?: e2.x)
        val dy = e2.y - (e1?.y ?: e2.y)
        // Ties go to the vertical axis. For example, with dx=-80, dy=30 and a threshold of 50, the
        // fling sends left.
        if (kotlin.math.abs(dx) > kotlin.math.abs(dy)) {
            if (kotlin.math.abs(dx) > threshold) {
                val action = if (dx > 0f) "right" else "left"
                RemoteDialogs.sendKey(player, session, overlay, action = action)
            }
        } else {
            if (kotlin.math.abs(dy) > threshold) {
                val action = if (dy > 0f) "down" else "up"
                RemoteDialogs.sendKey(player, session, overlay, action = action)
            }
        }
        // Flings are reported as consumed even when they are too short to send a key.
        return true
    }
}
