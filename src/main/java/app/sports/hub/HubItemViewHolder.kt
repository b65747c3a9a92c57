package app.sports.hub

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Holder of a hub card that is rebuilt on every bind (the empty-state card). */
class HubItemViewHolder(
    val activity: SportsHubActivity,
    val layout: LinearLayout,
) : RecyclerView.ViewHolder(layout) {
    /** The focusable card, which takes the focus border. */
    val card: LinearLayout get() = layout
}
