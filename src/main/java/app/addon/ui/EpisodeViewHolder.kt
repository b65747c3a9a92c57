/*
 * Holds the views of one episode row, looked up by id once when the holder is created, so binding
 * code can set each field without repeated findViewById calls.
 */
package app.addon.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.episodeTitle)
    val subtitleView: TextView = view.findViewById(R.id.episodeSubtitle)
    val detailView: TextView = view.findViewById(R.id.episodeDetail)
    val durationView: TextView = view.findViewById(R.id.episodeDuration)
    val thumbView: ImageView = view.findViewById(R.id.episodeThumb)
    val badgeView: TextView = view.findViewById(R.id.episodeBadge)
}
