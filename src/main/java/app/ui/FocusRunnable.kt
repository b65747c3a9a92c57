/*
 * Moves focus inside the given container when run. In mode 0 focus goes to the first focusable
 * child in child order, and if none is focusable nothing is focused. Any other mode focuses the
 * container itself.
 */
package app.ui

import android.widget.LinearLayout
import tv.mitalin.iptv.ui.player.PlayerActivity

class FocusRunnable(private val container: LinearLayout, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val count = container.childCount
                var index = 0
                while (index < count) {
                    val child = container.getChildAt(index)
                    if (child.isFocusable) {
                        child.requestFocus()
                        break
                    }
                    index++
                }
            }
            else -> {
                val options = PlayerActivity.ASPECT_RATIO_OPTIONS
                container.requestFocus()
            }
        }
    }
}
