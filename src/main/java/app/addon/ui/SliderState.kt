/*
 * Holds a discrete slider's values and current index, and draws its bar as two weighted views.
 */
package app.addon.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

data class SliderState(
    val values: List<String>,
    var index: Int,
    val valueText: (String) -> String,
    val onChanged: (String) -> Unit,
    val valueView: TextView,
    val fillView: View,
    val emptyView: View
) {
    fun updateFill() {
        val ratio = if (values.size <= 1) {
            1f
        } else {
            // For example, index 2 of 5 values gives 0.5 fill and 0.5 empty, while a list of one
            // or no values shows full.
            index.toFloat() / (values.size - 1).toFloat()
        }.coerceIn(0f, 1f)
        (fillView.layoutParams as? LinearLayout.LayoutParams)?.weight = ratio
        (emptyView.layoutParams as? LinearLayout.LayoutParams)?.weight = 1f - ratio
        // Editing the weights in place does not trigger a new layout, so both views ask for one.
        fillView.requestLayout()
        emptyView.requestLayout()
    }
}
