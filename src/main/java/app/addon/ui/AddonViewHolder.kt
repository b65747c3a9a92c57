package app.addon.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

/**
 * RecyclerView ViewHolder for a single poster card of the add-on grids.
 */
class AddonViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    /**
     * Views are looked up once per holder, not on every bind.
     */
    val posterContainer: View = v.findViewById(R.id.poster_container)
    val focusBorder: View   = v.findViewById(R.id.poster_focus_border)
    val posterImage: ImageView = v.findViewById(R.id.poster_image)
    val title: TextView = v.findViewById(R.id.poster_title)
    /**
     * Only the subtitle may be missing from the layout. A layout lacking any other view fails when
     * the holder is built.
     */
    val subtitle: TextView? = v.findViewById(R.id.poster_subtitle)
    val watchedBadge: View = v.findViewById(R.id.poster_watched_badge)
    val labelContainer: View = v.findViewById(R.id.poster_label_container)

    /** Corner radius the card backgrounds were built for, -1 until the first bind. */
    var boundCornerRadius: Int = -1

    /** Poster URL loaded into [posterImage], null when none. */
    var boundPosterUrl: String? = null
}
