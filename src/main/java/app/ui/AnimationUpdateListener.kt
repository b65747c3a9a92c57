/*
 * Routes each frame of a ValueAnimator to one of five owners picked by mode, casting both owner
 * and animatedValue to the types that mode expects. A mode paired with the wrong owner or animator
 * fails with ClassCastException on the first frame.
 */
package app.ui

import android.animation.ValueAnimator
import app.epg2.EpgChannelViewHolder
import app.epg2.ProgressModel
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class AnimationUpdateListener(
    val mode: Int,
    val owner: Any,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (mode) {
            0 -> { val owner = this.owner as UpdateBanner; val value = animation.animatedValue as Float
                            owner.progress = value
                            val bar = owner.progressBar
                            val clamped = value.coerceIn(0f, 1f)
                            // Only the bar gets the value clamped to 0..1, while progress keeps
                            // the raw value; the bar is redrawn only when its clamped value
                            // actually changes.
                            if (bar.gradientProgress != clamped) { bar.gradientProgress = clamped; bar.invalidate() } }
            1 -> { val owner = this.owner as EpgChannelViewHolder; owner.logoView.translationX = (animation.animatedValue as Float) }
            2 -> { val owner = this.owner as ProgressModel; val newVal = animation.animatedValue as Int
                            // Consecutive frames can yield the same Int, so listeners are told
                            // only when it differs from the last notified value.
                            if (newVal != owner.notifiedValue) { owner.notifiedValue = newVal; for (listener in owner.listeners) listener.scrollTo(newVal) } }
            3 -> { val owner = this.owner as CentreScrollLinearLayoutManager; val y = animation.animatedValue as Float
                            owner.translationY = y; owner.setChildrenTranslationY(y) }
            else -> { val owner = this.owner as AddonPlayerActivity; val v = animation.animatedValue as Float
                            owner.skipProgressBar.pivotX = 0f; owner.skipProgressBar.scaleX = v
                            // For example v = 0.5 gives 2500 ms, and a negative v is clamped to 0.
                            owner.hideDelayMs = (v * 5000f).toLong().coerceAtLeast(0) }
        }
    }
}
