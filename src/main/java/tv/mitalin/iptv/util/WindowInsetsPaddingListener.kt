/*
 * On every insets dispatch, passes the stored initial paddings and consume flags, together with
 * the new insets, to DisplayHelper.applyPaddingWithInsets.
 */
package tv.mitalin.iptv.util

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class WindowInsetsPaddingListener(
    val initialPaddingStart: Int,
    val initialPaddingTop: Int,
    val initialPaddingEnd: Int,
    val consumeStart: Boolean,
    val consumeEnd: Boolean,
    val initialPaddingBottom: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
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
        // The insets are returned as received, so dispatch continues to child views unchanged; the
        // consume flags go only to DisplayHelper.
        return insets
    }
}
