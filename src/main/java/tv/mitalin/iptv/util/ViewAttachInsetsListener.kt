/*
 * Applies inset-aware padding once, when the view first attaches. It unregisters itself, passes
 * the stored paddings and consume flags with the root window insets to
 * DisplayHelper.applyPaddingWithInsets, then requests a fresh insets pass.
 */
package tv.mitalin.iptv.util

import android.view.View
import androidx.core.view.ViewCompat

class ViewAttachInsetsListener(
    val initialPaddingStart: Int,
    val initialPaddingTop: Int,
    val initialPaddingEnd: Int,
    val consumeStart: Boolean,
    val consumeEnd: Boolean,
    val initialPaddingBottom: Int
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Removing itself first makes this one-shot, so later re-attaches don't run it again.
        v.removeOnAttachStateChangeListener(this)
        val insets = ViewCompat.getRootWindowInsets(v)
        // When no root insets are available, padding is skipped and only the insets request runs.
        if (insets != null) {
            // The argument order differs from the constructor: each consume flag follows its own
            // padding value.
            DisplayHelper.applyPaddingWithInsets(
                initialPaddingStart,
                consumeStart,
                initialPaddingTop,
                initialPaddingEnd,
                consumeEnd,
                initialPaddingBottom,
                v,
                insets
            )
        }
        ViewCompat.requestApplyInsets(v)
    }

    override fun onViewDetachedFromWindow(v: View) {}
}
