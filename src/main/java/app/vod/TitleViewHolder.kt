/*
 * Keeps a RecyclerView row's title TextView, looked up once when the holder is built.
 */
package app.vod

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R

class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.title)
}
