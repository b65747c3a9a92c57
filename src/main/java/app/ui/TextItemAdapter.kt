/*
 * Renders each list item as a dialog-style text row, reusing the recycled TextView when one is
 * passed in and otherwise building a new one.
 */
package app.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.TextView

class TextItemAdapter(private val context: Context, items: ArrayList<Any>) : ArrayAdapter<Any>(context, 0, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val textView = (convertView as? TextView) ?: DialogHelper.createButtonView(context, "")

        // Items must be CharSequence or null; any other type throws ClassCastException here.
        textView.text = getItem(position) as CharSequence?
        textView.gravity = Gravity.CENTER_VERTICAL
        textView.setTextColor(Color.WHITE)
        // Rows stay non-clickable and non-focusable so that the list itself receives touches and
        // focus and reports item selection.
        textView.isClickable = false
        textView.isFocusable = false
        textView.layoutParams = AbsListView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return textView
    }
}
