package tv.mitalin.iptv.util

import android.view.ViewTreeObserver

/** Keeps the player aligned with its target before each draw while no token is active and no animation runs. */
class PreDrawListener(val owner: PlayerTransitionHelper) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        with(owner) {
            // Snaps without animation, so the player follows the target's layout changes.
            if (currentToken == null && !transitioning) alignToTarget(false)
        }
        // Returning true lets this draw pass go ahead.
        return true
    }
}
