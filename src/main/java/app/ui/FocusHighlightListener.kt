/*
 * Swaps the target icon's oval background and tint whenever the watched view gains or loses focus,
 * with a blue ring shown only while focused.
 */
package app.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView

/** Draws a round highlight behind [target] while it has focus. */
class FocusHighlightListener(val target: ImageView, val density: Float) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor(if (hasFocus) "#442196F3" else "#22FFFFFF"))
            // The stroke is 2dp converted to pixels and truncated. For example, a density of 2.75
            // gives 5.5, which becomes a 5px ring.
            if (hasFocus) setStroke((2 * density).toInt(), Color.parseColor("#FF2196F3"))
        }
        target.background = bg
        // The tint is solid white while focused and partly transparent white otherwise.
        target.setColorFilter(if (hasFocus) Color.WHITE else Color.parseColor("#CCFFFFFF"))
    }
}
