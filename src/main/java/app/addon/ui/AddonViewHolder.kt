package app.addon.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

/**
 * RecyclerView ViewHolder for a single addon row.
 */
internal class AddonViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    /**
     * Views are looked up once per holder, not on every bind.
     */
    val container: View = v.findViewById(R.id.container)
    val divider: View   = v.findViewById(R.id.divider)
    val logo: ImageView = v.findViewById(R.id.logo)
    val title: TextView = v.findViewById(R.id.title)
    /**
     * Only the subtitle may be missing from the layout. A layout lacking any other view fails when
     * the holder is built.
     */
    val subtitle: TextView? = v.findViewById(R.id.subtitle)
    val badge: View = v.findViewById(R.id.badge)
    val description: TextView = v.findViewById(R.id.description)

    /** Position of the bound entry, -1 while unbound. */
    var boundPosition: Int = -1

    /** Addon ID of the bound entry. */
    var addonId: String? = null
}
