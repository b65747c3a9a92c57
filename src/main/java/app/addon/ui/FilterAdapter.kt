/*
 * Adapter for a dropdown list of filter values, where a null value stands for the "All" option.
 * Each row shows its value's label and is marked selected when that value equals selectedValue. A
 * click reports the value to onSelected, and key events are forwarded to keyHandler.
 */
package app.addon.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.util.DisplayHelper

class FilterAdapter(
    private val onSelected: (String?) -> Unit,
    val keyHandler: View.OnKeyListener
) : RecyclerView.Adapter<TitleHolder>() {
    var items = emptyList<ProviderItem>()
    var selectedValue: String? = null

    /**
     * Returns -1 when no item has this value; null finds the "All" row.
     */
    fun indexOfValue(value: String?) = items.indexOfFirst { it.value == value }
    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dropdown_option, parent, false)
        // Touch focus is turned off on the row and its check view, leaving focus to key
        // navigation.
        DisplayHelper.disableTouchFocusRecursive(view)
        DisplayHelper.disableTouchFocusRecursive(view.findViewById<View>(R.id.dropdownOptionCheck))
        view.setOnKeyListener { v, keyCode, event -> keyHandler.onKey(v, keyCode, event) }
        return TitleHolder(view)
    }

    override fun onBindViewHolder(holder: TitleHolder, position: Int) {
        val item = items[position]
        val selected = item.value == selectedValue
        val label = item.value ?: "All"
        val textView = holder.title
        textView.text = label
        textView.isSelected = selected
        textView.setOnClickListener { onSelected(item.value) }
    }
}
