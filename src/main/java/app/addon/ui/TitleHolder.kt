package app.addon.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

/** Holder for a single title row. */
class TitleHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * The inflated view must contain sectionTitle; it is looked up once per holder.
     */
    val title: TextView = view.findViewById(R.id.sectionTitle)
}
