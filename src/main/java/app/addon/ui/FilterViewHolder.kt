package app.addon.ui

import android.widget.LinearLayout
import android.widget.TextView

/** Views of one filter row: its container, value and chevron. */
internal data class FilterViewHolder(
    val container: LinearLayout,
    val valueView: TextView,
    val chevronView: TextView,
)
