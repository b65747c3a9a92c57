package app.addon.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

/** A poster card of the add-on grids (Discover, category grid): poster, focus frame, label, watched mark. */
class PosterCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val posterContainer: View = view.findViewById(R.id.poster_container)
    val posterImage: ImageView = view.findViewById(R.id.poster_image)
    val focusBorder: View = view.findViewById(R.id.poster_focus_border)
    val labelContainer: View = view.findViewById(R.id.poster_label_container)
    val title: TextView = view.findViewById(R.id.poster_title)
    val subtitle: TextView? = view.findViewById(R.id.poster_subtitle)
    val watchedBadge: View = view.findViewById(R.id.poster_watched_badge)

    /** Corner radius the card backgrounds were built for; -1 until the first bind. */
    var boundCornerRadius = -1
    /** Poster URL currently loaded into [posterImage], null when none. */
    var boundPosterUrl: String? = null
}
