/*
 * Holds the views of one add-on grid cell, found once per inflated view, plus the id and position
 * last bound to it.
 */
package app.addon.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class AddonItemViewHolder(
    view: View
) : RecyclerView.ViewHolder(view) {
    /**
     * The frame is nullable, so a layout without that view still binds.
     */
    val frame: View? = view.findViewById(R.id.addonItemFrame)
    val posterImage: ImageView = view.findViewById(R.id.addonItemPoster)
    val focusView: View = view.findViewById(R.id.addonItemFocus)
    val titleView: TextView = view.findViewById(R.id.addonItemTitle)
    var boundId: String? = null
    var boundPosition: Int = 0
}
