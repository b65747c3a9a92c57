/*
 * Restyles an option tile when its focus changes and, on gaining focus, links the view held in
 * mode's ref upward to upTarget. Scale, stroke, text color and weight follow focus first, then
 * selection. This is the same scheme as the profile tiles, but with a 1.12 scale, a 120 ms
 * animation, thinner strokes and no switched-profile check.
 */
package app.profile

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.host.HostActivity
import app.kotlin.AppHelpers
import app.ui.AppearanceHelper
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R

internal class OptionFocusListener(
    private val mode: Ref.ObjectRef<TextView?>,
    private val upTarget: LinearLayout,
    private val scaleTarget: FrameLayout,
    private val border: GradientDrawable,
    private val selected: Boolean,
    private val activity: HostActivity,
    private val label: TextView,
    private val strokeWidth: Float
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            // Only done on gain; an empty ref rewires nothing, and this listener never clears the
            // link on loss.
            mode.element?.setNextFocusUpId(upTarget.id)
        }
        scaleTarget.animate().scaleX(if (hasFocus) 1.12f else 1.0f).scaleY(if (hasFocus) 1.12f else 1.0f).setDuration(120).start()
        // Focused and selected both give factor 3, so for a selected tile focus changes only the
        // color; an unselected tile goes from 1 to 3 on focus.
        val borderWidth = AppHelpers.scaleToPixels(strokeWidth, when {
            hasFocus -> 3
            selected -> 3
            else -> 1
        })
        val borderColor = when {
            hasFocus -> Color.WHITE
            selected -> AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeAccent, Color.parseColor("#38BDF8"))
            else -> Color.parseColor("#26FFFFFF")
        }
        border.setStroke(borderWidth, borderColor)
        label.setTextColor(if (hasFocus || selected) Color.WHITE else Color.parseColor("#94A3B8"))
        label.setTypeface(null, if (hasFocus || selected) Typeface.BOLD else Typeface.NORMAL)
    }
}
