package app.addon.ui

import android.widget.LinearLayout
import android.widget.TextView

/** Views of one filter row: its container, value and chevron. */
data class FilterViewHolder(
    val card: LinearLayout,
    val label: TextView,
    val icon: TextView,
)
