/*
 * On each height change, pads the view 8dp at the top; compact mode uses 12dp at the bottom,
 * otherwise the bottom pad centres a 56dp (day rail) or 42dp item and is never below 8dp.
 */
package app.epg2

import android.view.View

class PaddingLayoutListener(
    private val owner: EpgGuideDialog,
    private val compact: Boolean,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        if (bottom - top != oldBottom - oldTop) {
            val targetHeight = owner.dpToPx(if (view == owner.dayRailList) 56 else 42)
            val topPadding = owner.dpToPx(8)
            val bottomPadding: Int
            if (compact) {
                bottomPadding = owner.dpToPx(12)
            } else {
                // Example: height 300px and targetHeight 84px give (300-84)/2 = 108px.
                val i8 = (view.height - targetHeight) / 2
                bottomPadding = if (i8 < topPadding) topPadding else i8
            }
            view.setPadding(0, topPadding, 0, bottomPadding)
        }
    }
}
