/*
 * Finds each subview of an episode row once, when the holder is created, so binding reads these
 * fields instead of searching the view tree on every bind.
 */
package app.vod

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

/** Cached episode row subviews. */
class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Non-null fields throw a NullPointerException at construction if the inflated layout has
         * no view with that id; only container and progressBar allow a missing view.
         */
        val poster: ImageView             = view.findViewById(R.id.episodePoster)
        val episodeCode: TextView         = view.findViewById(R.id.episodeCode)
        val episodeTitle: TextView        = view.findViewById(R.id.episodeTitle)
        val plot: TextView                = view.findViewById(R.id.episodePlot)
        val duration: TextView            = view.findViewById(R.id.episodeDuration)
        val rating: TextView              = view.findViewById(R.id.episodeRating)
        val airDate: TextView             = view.findViewById(R.id.episodeAirDate)
        val watchedMark: TextView         = view.findViewById(R.id.watchedMark)
        val container: View?              = view.findViewById(R.id.episodeContainer)
        val progressBar: ProgressBar?     = view.findViewById(R.id.episodeProgressBar)
    }
