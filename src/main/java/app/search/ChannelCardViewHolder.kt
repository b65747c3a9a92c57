/*
 * Binds a channel search result card and loads its logo with Coil. loadImage first clears tint,
 * background and padding and sets FIT_CENTER, so a recycled card keeps no styling from an earlier
 * bind. A null or blank URL shows the placeholder at once. Any other URL enqueues a request that
 * targets the logo view and uses the placeholder while loading and on error.
 */
package app.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import tv.mitalin.iptv.R
import androidx.core.widget.ImageViewCompat

/**
 * ViewHolder for channel search results that loads the channel logo.
 */
class ChannelCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val logoView: ImageView = view.findViewById(R.id.channel_logo)
    val nameView: TextView = view.findViewById(R.id.channel_name)
    val subtitleView: TextView = view.findViewById(R.id.channel_subtitle)

    fun loadImage(url: String?) {
        val imageView = logoView
        ImageViewCompat.setImageTintList(imageView, null)
        imageView.background = null
        imageView.setPadding(0, 0, 0, 0)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        if (url.isNullOrBlank()) {
            // Disposing cancels any request still bound to this recycled view, so an earlier logo
            // cannot load over the placeholder.
            CoilUtils.dispose(imageView)
            imageView.setImageResource(R.drawable.ic_channel_placeholder)
            return
        }
        val loader = coil.Coil.imageLoader(imageView.context)
        val builder = ImageRequest.Builder(imageView.context).data(url).target(imageView)
        builder.placeholder(R.drawable.ic_channel_placeholder)
        builder.error(R.drawable.ic_channel_placeholder)
        loader.enqueue(builder.build())
    }
}
