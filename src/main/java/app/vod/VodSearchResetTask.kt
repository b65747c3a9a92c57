/*
 * A Runnable that the search activity can post. Mode 0 scrolls the list back to the top and asks
 * the home adapter for initial focus; any other value opens voice search.
 */
package app.vod

import androidx.recyclerview.widget.LinearLayoutManager
import tv.mitalin.iptv.ui.vod.VodSearchActivity

class VodSearchResetTask(
    val vodSearchActivity: VodSearchActivity,
    val name: Int
): Runnable {
    override fun run() {
        when (name) {
            0 -> {
                val recycler = vodSearchActivity.recycler
                val layoutManager = recycler.layoutManager
                // A layout manager that is not linear skips the scroll, but initial focus is still
                // requested.
                val linearLayoutManagert =
                    layoutManager as? LinearLayoutManager
                linearLayoutManagert?.scrollToPositionWithOffset(0, 0)
                val homeAdapter = vodSearchActivity.homeAdapter
                homeAdapter.requestInitialFocus()
            }

            else -> {
                vodSearchActivity.openVoiceSearch()
            }
        }
    }
}
