/*
 * Holds the logo, name and subtitle views of a channel search result row; each is looked up once
 * when the holder is created.
 */
package app.search

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

/**
 * ViewHolder for channel search results.
 */
class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val logoView: ImageView = view.findViewById(R.id.channel_logo)
    val nameView: TextView = view.findViewById(R.id.channel_name)
    val subtitleView: TextView = view.findViewById(R.id.channel_subtitle)
}
