/*
 * Restyles a profile tile when its focus changes. It scales the tile container, then sets the
 * border stroke and the label's color and weight from two inputs: focus and whether the tile is
 * the selected one. Focus outranks selection. Nothing happens once the shared switchedProfile flag
 * is set, so the tile keeps its look during a switch.
 */
package app.profile

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.host.HostActivity
import app.kotlin.AppHelpers
import app.ui.AppearanceHelper
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R

internal class FocusStrokeListener(
    private val switchedProfile: Ref.BooleanRef,
    private val scaleTarget: FrameLayout,
    private val border: GradientDrawable,
    private val selected: Boolean,
    private val activity: HostActivity,
    private val label: TextView,
    private val strokeWidth: Float
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Checking the shared flag first means no animation or restyle runs after a switch has
        // been flagged.
        if (switchedProfile.element) return
        scaleTarget.animate()
            .scaleX(if (hasFocus) 1.1f else 1.0f)
            .scaleY(if (hasFocus) 1.1f else 1.0f)
            .setDuration(140)
            .start()
        // Order in the when matters: a focused tile gets factor 4 even when selected, an unfocused
        // selected tile gets 3, and any other tile gets 2.
        val borderWidth = AppHelpers.scaleToPixels(strokeWidth, when {
            hasFocus -> 4
            selected -> 3
            else -> 2
        })
        // A selected but unfocused tile uses the themeAccent attribute, with a fixed color passed
        // as the fallback argument.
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
