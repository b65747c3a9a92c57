package app.settings

import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** A toggle row of [SettingsRowAdapter]: texts, the move arrows and the switch in [container]. */
class ToggleViewHolder(
    val container: LinearLayout,
    val titleView: TextView,
    val subtitleView: TextView,
    val upButton: TextView,
    val downButton: TextView,
    val switchView: Switch,
) : RecyclerView.ViewHolder(container)
