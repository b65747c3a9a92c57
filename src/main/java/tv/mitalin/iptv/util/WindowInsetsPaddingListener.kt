package tv.mitalin.iptv.util

import android.view.View
import viewinsets.ApplyInsetsListener
import viewinsets.InsetsCompat

/**
 * Recomputes padding from the stored initial values on every insets dispatch, so repeated
 * dispatches don't stack padding.
 */
class WindowInsetsPaddingListener(
    val initialPaddingStart: Int,
    val initialPaddingTop: Int,
    val initialPaddingEnd: Int,
    val consumeStart: Boolean,
    val consumeEnd: Boolean,
    val initialPaddingBottom: Int
) : ApplyInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: InsetsCompat): InsetsCompat {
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
        // Returned unconsumed, so child views still receive the same insets.
        return insets
    }
}
