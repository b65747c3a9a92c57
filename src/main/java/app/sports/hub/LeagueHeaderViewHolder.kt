package app.sports.hub

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Holder of a day or league header row of the hub list. */
class LeagueHeaderViewHolder(
    val activity: SportsHubActivity,
    val layout: LinearLayout,
) : RecyclerView.ViewHolder(layout)
