/*
 * Routes a view's touch events by the index given at construction, either to a plain
 * GestureDetector or through a GestureController's scale and gesture detectors. On the controller
 * path, a clean single-finger release can be reported as a horizontal swipe. The field must hold a
 * GestureDetector for index 0 and a GestureController for any other index, since it is cast on
 * every event.
 */
package app.remote

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.player.GestureController
import kotlin.math.abs

/**
 * Index 0 forwards touches to a gesture detector; any other index drives the player gesture controller.
 */
internal class GestureTouchListener(
    private val index: Int,
    private val field: Any,
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean = when (index) {
        0 -> {
            (field as GestureDetector).also {
                // Stops ancestors from intercepting the rest of this gesture.
                v.parent?.requestDisallowInterceptTouchEvent(true)
            }.onTouchEvent(event)
        }
        else -> {
            val control = field as GestureController
            if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                // A second finger marks the gesture as multi-touch, which rules out the swipe
                // check on release.
                control.fingerHeld = true
                control.endSpeedHold()
            }
            control.scaleDetector.onTouchEvent(event)
            control.gestureDetector.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                // Read before endSpeedHold is called, so it reflects the state during the gesture.
                val tapWasHandled = control.heldPlayer != null
                control.endSpeedHold()
                if (event.actionMasked == MotionEvent.ACTION_UP &&
                    control.gestureEnabled &&
                    !control.fingerHeld &&
                    !control.speedHoldActive &&
                    !tapWasHandled
                ) {
                    // Example: with touchZonePx 100, dx -120 and dy 50 give 120 ≥ 100 and 120 > 65,
                    // so -1 is reported.
                    val dx = event.x - control.pinchScale
                    val dy = event.y - control.startX
                    // Horizontal swipe: report its direction.
                    if (abs(dx) >= control.touchZonePx && abs(dx) > abs(dy) * 1.3f) {
                        control.playerCallback?.invoke(if (dx < 0) -1 else 1)
                    }
                }
            }
            // Always consumed, so the view keeps getting the rest of the gesture.
            true
        }
    }
}
