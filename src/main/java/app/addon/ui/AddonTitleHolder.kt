/*
 * Holds one addon row's view and looks up its title TextView once, when the holder is created.
 */
package app.addon.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class AddonTitleHolder(view: View) : RecyclerView.ViewHolder(view) {
    @JvmField
    val title: TextView = view.findViewById(R.id.tv_addon_title)
}
