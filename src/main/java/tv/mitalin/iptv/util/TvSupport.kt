package tv.mitalin.iptv.util

import android.content.Context
import android.view.View

/** Television checks and the focus look of menu rows on a TV. */
object TvSupport {
    fun isTelevision(context: Context): Boolean = DisplayHelper.isTelevision(context)

    /** A focused row grows slightly so the D-pad position stays visible. */
    fun applyFocusStyle(view: View) {
        view.setOnFocusChangeListener { v, hasFocus ->
            val scale = if (hasFocus) 1.03f else 1.0f
            v.animate().scaleX(scale).scaleY(scale).setDuration(120L).start()
        }
    }
}
