/*
 * Runnable that scrolls a horizontal chip row so the given chip sits near the left third of the
 * visible width. The mode picks the row: 0 and 2 use filterScroll, and every other value uses
 * playlistFilterScroll.
 */
package app.search

import android.view.View
import android.widget.HorizontalScrollView
import tv.mitalin.iptv.ui.search.SearchActivity

class ScrollChipIntoView(
    private val chip: View,
    private val activity: SearchActivity,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> scrollChipIntoView(activity.filterScroll)
            1 -> scrollChipIntoView(activity.playlistFilterScroll)
            2 -> scrollChipIntoView(activity.filterScroll)
            else -> scrollChipIntoView(activity.playlistFilterScroll)
        }
    }

    private fun scrollChipIntoView(scrollView: HorizontalScrollView?) {
        // Example: chip.left 500 and width 900 give 500 - 300 = 200, while chip.left 100 gives
        // -200, which is clamped to 0. A null scroll view counts as width 0 and nothing is
        // scrolled.
        val targetScroll = (chip.left - (scrollView?.width ?: 0) / 3).coerceAtLeast(0)
        scrollView?.smoothScrollTo(targetScroll, 0)
    }
}
