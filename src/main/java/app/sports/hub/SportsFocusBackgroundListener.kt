/*
 * Restyles views on focus change in one of three ways chosen by mode. The two-argument constructor
 * always picks mode 1.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsFocusBackgroundListener(
    val container: LinearLayout,
    val activity: SportsHubActivity,
    val mode: Int,
) : View.OnFocusChangeListener {
    constructor(activity: SportsHubActivity, container: LinearLayout) : this(container, activity, 1)

    override fun onFocusChange(
        view: View,
        hasFocus: Boolean,
    ) {
        when (mode) {
            0 -> {
                // Mode 0 builds a new rounded 12dp card on every change: a lighter fill with a 2dp
                // accent stroke when focused, and a darker fill with a 1dp grey-blue stroke when
                // not.
                val drawable =
                    GradientDrawable().apply {
                        cornerRadius = activity.dpToPx(12).toFloat()
                        setColor(if (hasFocus) Color.rgb(26, 38, 58) else Color.rgb(20, 29, 45))
                        setStroke(
                            activity.dpToPx(if (hasFocus) 2 else 1),
                            if (hasFocus) activity.accentColor else Color.rgb(36, 50, 72),
                        )
                    }
                container.background = drawable
            }

            1 -> {
                // Mode 1 styles the view that changed focus, not the container, and scrolls only
                // on gain.
                view.background = activity.buildPillBackground(hasFocus)
                if (hasFocus) SportsHubActivity.scrollParentToTop(container)
            }

            else -> {
                // Any other mode sets the container's tile background.
                container.background = activity.buildTileBackground(hasFocus)
            }
        }
    }
}
