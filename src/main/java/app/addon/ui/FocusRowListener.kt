/*
 * Restyles a selector row each time it gains or loses focus by passing the row, its label, active
 * state, parent views and index to SelectorAdapter.styleRow.
 */
package app.addon.ui

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class FocusRowListener(
    private val row: LinearLayout,
    private val textView: TextView,
    private val isActive: Boolean,
    private val parent: DialogViews,
    private val index: Int,
) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        SelectorAdapter.styleRow(row, textView, isActive, parent, index, hasFocus)
    }
}
