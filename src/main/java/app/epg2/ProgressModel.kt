/*
 * Holds one horizontal offset clamped to 0..limit and pushes it to every registered
 * HorizontalScroller. value is the target, while notifiedValue is what listeners last received and
 * lags behind it during an animation. Animated changes made on the main thread run a 220 ms
 * decelerating ValueAnimator. Elsewhere, or if the animator throws, the offset snaps at once.
 */
package app.epg2

import android.animation.ValueAnimator
import android.os.Looper
import android.view.animation.DecelerateInterpolator

/** Animates a single integer offset and fans it out to listeners. */
class ProgressModel {
    val listeners = LinkedHashSet<HorizontalScroller>()
    var value = 0
    var notifiedValue = 0
    var limit = 0
    /** The offset at which the current time is in view; further left lies the past. */
    var nowScrollX = 0
    var animator: ValueAnimator? = null

    fun addListener(listener: HorizontalScroller) {
        listeners.add(listener)
        // New listeners start at the last notified offset rather than the target, so they match
        // the others mid-animation.
        listener.scrollTo(this.notifiedValue)
    }

    fun setValue(value: Int, model: String, animated: Boolean) {
        val clamped = value.coerceIn(0, limit)
        if (!animated) {
            try { animator?.cancel() } catch (_: Throwable) {}
            animator = null
            // Checks both fields so a snap still notifies when a cancelled animation left
            // notifiedValue behind value.
            if (clamped != this.value || clamped != notifiedValue) {
                this.value = clamped
                notifiedValue = clamped
                listeners.forEach { it.scrollTo(clamped) }
            }
            return
        }
        if (clamped == this.value) return
        this.value = clamped
        val onMain = try {
            val m = Looper.getMainLooper()
            m != null && Looper.myLooper() == m
        } catch (_: Throwable) {
            false
        }
        // Off the main thread no animator is started, and listeners get the final offset
        // immediately.
        if (!onMain) {
            notifiedValue = clamped
            listeners.forEach { it.scrollTo(clamped) }
            return
        }
        // Starts from what listeners currently show, so retargeting mid-animation continues from
        // there without a jump.
        val start = notifiedValue
        try { animator?.cancel() } catch (_: Throwable) {}
        animator = null
        if (start == clamped) {
            listeners.forEach { it.scrollTo(clamped) }
            return
        }
        try {
            val anim = ValueAnimator.ofInt(start, clamped)
            anim.setDuration(220L)
            anim.setInterpolator(DecelerateInterpolator(1.6f))
            anim.addUpdateListener(ValueAnimator.AnimatorUpdateListener { upListener ->
                val v = (upListener.animatedValue as? Int) ?: clamped
                notifiedValue = v
                listeners.forEach { it.scrollTo(v) }
                if (v == clamped) animator = null
            })
            animator = anim
            anim.start()
        } catch (_: Throwable) {
            // If animation fails for any reason, snap.
            notifiedValue = clamped
            listeners.forEach { it.scrollTo(clamped) }
        }
    }

    fun setLimit(limit: Int, original: Int) {
        // For example, limit 1200 with original 400 gives 800, and an original above limit gives
        // 0.
        val newLimit = kotlin.math.max(0, limit - original)
        if (newLimit != this.limit) {
            this.limit = newLimit
            val newValue = value.coerceIn(0, newLimit)
            if (newValue != value) {
                try { animator?.cancel() } catch (_: Throwable) {}
                animator = null
                value = newValue
                notifiedValue = newValue
                listeners.forEach { it.scrollTo(newValue) }
            }
        }
    }
}
