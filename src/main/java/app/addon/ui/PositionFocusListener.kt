package app.addon.ui

import android.view.View

class PositionFocusListener(
    val target: Any?,
    val position: Int,
    val mode: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Mode 0 reports focus to the season rail (SeasonAdapter). Losing focus is ignored.
        when (mode) {
            0 -> {
                val owner = target as SeasonAdapter
                if (hasFocus) {
                    owner.focusHandler.invoke(position)
                }
            }
        }
    }
}
