/*
 * Holds a section header row's title view, looked up once when the holder is created.
 */
package app.search

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

/**
 * ViewHolder for section titles.
 */
class SectionTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.section_title)
}
