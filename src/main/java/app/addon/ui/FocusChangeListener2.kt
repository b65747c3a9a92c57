package app.addon.ui

import android.view.View
import androidx.media3.exoplayer.audio.g_2
import app.sports.hub.FocusRowView
import app.sports.hub.FocusScrollRunnable

class PositionFocusListener(
    val target: Any?,
    val position: Int,
    val mode: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        // Mode 0 reports focus to a FocusListAdapter; any other mode treats target as a
        // FocusRowView. Losing focus is ignored in both.
        when (mode) {
            0 -> {
                val owner = target as FocusListAdapter
                if (hasFocus) {
                    (owner.onItemFocused as FocusCallback).invoke(position)
                }
            }
            else -> {
                val row = target as FocusRowView
                if (hasFocus) {
                    val pending = row.pendingFocus
                    // A pending position wins over the one that just took focus
                    if (pending != null && pending != position) {
                        row.post(g_2(row, 8, pending))
                    } else {
                        // Once no other position is pending, the pending value is cleared before
                        // the callback runs and the scroll is posted.
                        row.pendingFocus = null
                        row.onItemFocused.invoke(position)
                        row.post(FocusScrollRunnable(view, row))
                    }
                }
            }
        }
    }
}
