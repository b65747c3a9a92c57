/*
 * Holds the views of one browse card so adapters can bind poster, text, progress and status
 * without repeated lookups; each view is resolved once, when the holder is built.
 */
package app.addon.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class CardViewHolder(
    view: View,
) : RecyclerView.ViewHolder(view) {
    val poster: ImageView = itemView.findViewById(R.id.ivPoster)
    val title: TextView = itemView.findViewById(R.id.tvTitle)
    val subtitle: TextView = itemView.findViewById(R.id.tvSubtitle)
    val year: TextView = itemView.findViewById(R.id.tvYear)
    val rating: TextView = itemView.findViewById(R.id.tvRating)
    val duration: TextView = itemView.findViewById(R.id.tvDuration)
    val genre: TextView = itemView.findViewById(R.id.tvGenre)
    /**
     * Nullable, so layouts without this id still bind; the non-null fields throw at construction
     * if their id is absent.
     */
    val badge: View? = itemView.findViewById(R.id.llBadge)
    val progress: ProgressBar = itemView.findViewById(R.id.pbCardProgress)
    val status: TextView = itemView.findViewById(R.id.tvCardStatus)
}
