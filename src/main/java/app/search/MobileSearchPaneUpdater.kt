/*
 * Zero-argument callback that forwards the activity, frame, both panes and pane width captured at
 * construction to SearchActivity.updateMobileSearchPaneLayout, so code expecting a () -> Unit can
 * run that update.
 */
package app.search

import android.widget.FrameLayout
import android.widget.LinearLayout
import tv.mitalin.iptv.ui.search.SearchActivity

class MobileSearchPaneUpdater(
    private val searchActivity: SearchActivity,
    private val frameLayout: FrameLayout,
    private val liveTvPane: LinearLayout,
    private val searchPane: LinearLayout,
    private val paneWidth: Float,
    private val resultActivity: SearchActivity,
) : () -> Unit {
    override fun invoke() {
        SearchActivity.updateMobileSearchPaneLayout(
            searchActivity,
            frameLayout,
            liveTvPane,
            searchPane,
            paneWidth,
            resultActivity,
        )
    }
}
