package tv.mitalin.iptv.util

import android.view.View
import viewinsets.InputConnectionDispatcher
import viewinsets.ViewCompatInsets
import viewinsets.ViewInsetsDispatch

/**
 * Applies the insets padding once, on first attach, because root insets aren't available before
 * then.
 */
class ViewAttachInsetsListener(
    val initialPaddingStart: Int,
    val initialPaddingTop: Int,
    val initialPaddingEnd: Int,
    val consumeStart: Boolean,
    val consumeEnd: Boolean,
    val initialPaddingBottom: Int
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // One-shot: removed on the first attach, so later attaches don't reapply padding.
        v.removeOnAttachStateChangeListener(this)
        val map = InputConnectionDispatcher.viewMap
        val insets = ViewCompatInsets.rootInsets(v)
        // With no root insets, padding stays as is until the requested dispatch below arrives.
        if (insets != null) {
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
        ViewInsetsDispatch.requestApplyInsets(v)
    }

    override fun onViewDetachedFromWindow(v: View) {}
}
