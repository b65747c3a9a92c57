/*
 * Repaints a filter card's background on each focus change via createCardBackground, and records
 * focusIndex as focusedFilter on gain.
 */
package app.addon.ui

import android.view.View

internal class FocusBackgroundListener(
    private val owner: DiscoverFilterBar,
    private val index: Int,
    private val focusIndex: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        view.background = owner.createCardBackground(index, hasFocus)
        if (hasFocus) {
            owner.focusedFilter = focusIndex
        }
    }
}
