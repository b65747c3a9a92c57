/*
 * Holds the views of one poster grid cell and loads its poster with Coil. It remembers the last
 * URL and width so that repeated binds skip the request.
 */
package app.vod

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import tv.mitalin.iptv.R

class PosterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val posterView: ImageView = view.findViewById(R.id.imagePoster)
    val titleView: TextView = view.findViewById(R.id.textTitle)
    val progressBar: ProgressBar = view.findViewById(R.id.progressWatch)
    val watchedMark: View = view.findViewById(R.id.watchedMark)
    val overlayView: View = view.findViewById(R.id.layoutWatchedState)
    /** The frame drawn over the poster while it has focus. */
    val focusOverlay: View = view.findViewById(R.id.posterFocusFrame)
    var currentUrl: String? = null
    var currentWidth: Int = 0
    var pendingLoad: RebindRunnable? = null

    /**
     * Any scheduled RebindRunnable is removed from the poster view first, so a delayed rebind
     * cannot load over this call.
     */
    fun loadImage(imageWidth: Int, imageHeight: Int, imageUrl: String?) {
        val pending = pendingLoad
        if (pending != null) {
            posterView.removeCallbacks(pending)
            pendingLoad = null
        }
        // The same non-null URL at the same width has already been requested. A null URL is always
        // requested again, so the placeholder drawable is applied.
        if (imageUrl == currentUrl && imageWidth == currentWidth && imageUrl != null) return
        currentUrl = imageUrl
        currentWidth = imageWidth
        val request = ImageRequest.Builder(posterView.context)
            .data(imageUrl)
            .target(posterView)
            .apply {
                // A width of zero or less leaves sizing to Coil's default for the target view.
                if (imageWidth > 0) size(imageWidth, imageHeight)
                allowRgb565(true)
                crossfade(false)
                placeholder(R.drawable.poster_placeholder)
                error(R.drawable.poster_placeholder)
            }
            .build()
        Coil.imageLoader(posterView.context).enqueue(request)
    }
}
