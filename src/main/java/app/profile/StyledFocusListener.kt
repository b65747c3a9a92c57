/*
 * Restyles a background drawable and its label on focus change, using a look chosen by mode. Mode
 * 0 and any mode other than 1 or 2 share one look: fill and stroke taken from theme attributes,
 * with white text when focused. Mode 1 changes only the stroke and scales the label. Mode 2 fills
 * with the accent when focused and switches text color and weight.
 */
package app.profile

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import app.host.HostActivity
import app.kotlin.AppHelpers
import app.ui.AppearanceHelper
import tv.mitalin.iptv.R

internal class StyledFocusListener(
    private val background: GradientDrawable,
    private val activity: HostActivity,
    private val label: TextView,
    private val strokeWidth: Float,
    private val mode: Int
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (mode) {
            0 -> {
                // The focused fill uses themeAccentSurface and the unfocused fill uses themeCard,
                // each with a fixed fallback color argument.
                background.setColor(if (hasFocus) AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeAccentSurface, Color.parseColor("#334155")) else AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeCard, Color.parseColor("#1E293B")))
                // The unfocused stroke matches the focused fill color; focus swaps it for white,
                // at a fixed factor of 2.
                background.setStroke(AppHelpers.scaleToPixels(strokeWidth, 2), if (hasFocus) Color.WHITE else AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeAccentSurface, Color.parseColor("#334155")))
                label.setTextColor(if (hasFocus) Color.WHITE else Color.parseColor("#E2E8F0"))
            }
            1 -> {
                // Mode 1 leaves the fill as it was; on focus, the stroke factor goes from 2 to 3
                // and its color from themeAccent to white.
                background.setStroke(AppHelpers.scaleToPixels(strokeWidth, if (hasFocus) 3 else 2), if (hasFocus) Color.WHITE else AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeAccent, Color.parseColor("#38BDF8")))
                // Only the label is animated, to 1.05 over 110 ms.
                label.animate().scaleX(if (hasFocus) 1.05f else 1.0f).scaleY(if (hasFocus) 1.05f else 1.0f).setDuration(110).start()
            }
            2 -> {
                // The unfocused fill is a fixed color, so only the focused state follows the
                // theme.
                background.setColor(if (hasFocus) AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeAccent, Color.parseColor("#38BDF8")) else Color.parseColor("#14FFFFFF"))
                background.setStroke(AppHelpers.scaleToPixels(strokeWidth, 1), if (hasFocus) Color.WHITE else Color.parseColor("#26FFFFFF"))
                label.setTextColor(Color.parseColor(if (hasFocus) "#0F172A" else "#94A3B8"))
                // Bold only while focused; the other modes leave the weight unchanged.
                label.setTypeface(null, if (hasFocus) Typeface.BOLD else Typeface.NORMAL)
            }
            else -> {
                // Identical to mode 0, so any unknown mode gets that look.
                background.setColor(if (hasFocus) AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeAccentSurface, Color.parseColor("#334155")) else AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeCard, Color.parseColor("#1E293B")))
                background.setStroke(AppHelpers.scaleToPixels(strokeWidth, 2), if (hasFocus) Color.WHITE else AppearanceHelper.resolveColorWithFallback(activity, R.attr.themeAccentSurface, Color.parseColor("#334155")))
                label.setTextColor(if (hasFocus) Color.WHITE else Color.parseColor("#E2E8F0"))
            }
        }
    }
}
