/*
 * One-shot layout listener that moves focus and scrolling to a given result row after a relayout.
 * It does this only while the same query is current and focus is still on the anchor view or
 * inside the results list.
 */
package app.search

import android.view.View
import tv.mitalin.iptv.ui.search.SearchActivity

class ScrollToResultOnLayout(
    private val scope: SearchScope,
    private val searchActivity: SearchActivity,
    private val view: View,
    private val item: SearchRow,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Removed first so the listener runs once, even when one of the checks below returns
        // early.
        view.removeOnLayoutChangeListener(this)
        val act = searchActivity
        // The results have been rebuilt for a different query, so the row position would be stale.
        if (scope != act.currentQuery) return
        // The user has moved focus elsewhere, so taking it back would be wrong.
        if (act.currentFocus != this.view && !act.resultsRecycler.hasFocus()) return
        val pos = act.resultsAdapter.indexOfRow(item)
        if (pos < 0) return
        act.resultsRecycler.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus()
        act.scrollToSection(pos)
    }
}
