/*
 * Holds the views of one settings row, each looked up once when the holder is built; the layout
 * must contain every id with a matching view type, or construction fails.
 */
package app.addon.ui

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class SettingsViewHolder(
    view: View,
) : RecyclerView.ViewHolder(view) {
    val title: TextView = itemView.findViewById(R.id.tvSettingTitle)
    val subtitle: TextView = itemView.findViewById(R.id.tvSettingSubtitle)
    val toggle: Switch = itemView.findViewById(R.id.toggleProvider)
    val summary: TextView = itemView.findViewById(R.id.btnMoveUp)
    val hint: TextView = itemView.findViewById(R.id.btnMoveDown)
    val value: TextView = itemView.findViewById(R.id.btnRemove)
}
