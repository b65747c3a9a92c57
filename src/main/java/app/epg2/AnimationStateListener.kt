/*
 * Delays a follow-up runnable until an EPG channel holder's scroll animation ends normally.
 * Animator calls onAnimationEnd after onAnimationCancel, so cancelling sets a flag that makes the
 * later end callback do nothing.
 */
package app.epg2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.dispatch2.DispatchRunnable

/**
 * Animator listener with two modes: kind 0 schedules the follow-up runnable of an
 * [EpgChannelViewHolder]; any other kind only resets the cancel flag.
 */
class AnimationStateListener private constructor(
    val kind: Int,
    val target: Any,
) : AnimatorListenerAdapter() {
    var cancelled = false
    constructor(holder: EpgChannelViewHolder) : this(0, holder)
    override fun onAnimationCancel(animation: Animator) {
        when (kind) {
            0 -> { cancelled = true }
            else -> { cancelled = true }
        }
    }
    override fun onAnimationEnd(animation: Animator) {
        when (kind) {
            0 -> {
                // For kind 0 the flag is never cleared, so a listener schedules at most once.
                if (cancelled) return
                val c = target as EpgChannelViewHolder
                // Ignores ends from an animator the holder has already replaced, so only the
                // current animation clears the field and schedules.
                if (c.scrollAnimator !== animation) return
                c.scrollAnimator = null
                val runnable = DispatchRunnable(16, c)
                // Stored on the holder before posting, so the holder keeps a reference to the
                // pending runnable during the 1200 ms delay.
                c.scrollRunnable = runnable
                c.titleView.postDelayed(runnable, 1200L)
            }
            else -> {
                // Other kinds clear the flag at the end, so the listener can be reused for the
                // next run.
                cancelled = false
            }
        }
    }
}
