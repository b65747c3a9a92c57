/*
 * Drives overlay fades as a chain of runnables. Op 0 fades the gesture HUD over 180 ms, then runs
 * the last branch to hide it. Op 1 clears the seek totals and fades the seek indicator over 250
 * ms, then runs op 2 to hide it.
 */
package app.player

import android.view.View

class OverlayAnimRunnable(private val owner: GestureController, private val op: Int) :
    Runnable {
    override fun run() {
        when (op) {
            0 -> owner.gestureHud?.animate()
                ?.alpha(0f)
                ?.setDuration(180)
                ?.withEndAction(OverlayAnimRunnable(owner, 3))
                ?.start()

            1 -> {
                owner.lastSeekDirection = 0
                owner.accumulatedSeekMs = 0L
                owner.seekIndicator?.animate()
                    ?.alpha(0f)
                    ?.setDuration(250)
                    ?.withEndAction(OverlayAnimRunnable(owner, 2))
                    ?.start()
            }

            2 -> owner.seekIndicator?.visibility = View.GONE
            else -> owner.gestureHud?.visibility = View.GONE
        }
    }
}
