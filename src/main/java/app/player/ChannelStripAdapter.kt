package app.player

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Channel

/** The strip of recent channels in the player: one logo tile per channel. */
class ChannelStripAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<Tile> = emptyList()
    var onItemClick: ((Channel) -> Unit)? = null
    var onItemFocused: ((Int) -> Unit)? = null

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        TileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_tile, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as TileViewHolder
        val tile = items[position]
        vh.nameView.text = tile.channel.name
        val logo = tile.logoUrl?.takeIf { it.isNotBlank() }
        if (logo == null) vh.logoView.setImageResource(R.drawable.ic_channel_logo_generic) else Coil.imageLoader(vh.itemView.context).enqueue(
            ImageRequest.Builder(vh.itemView.context).data(logo).target(vh.logoView).error(R.drawable.ic_channel_logo_generic).build()
        )
        vh.itemView.setOnClickListener { onItemClick?.invoke(tile.channel) }
        vh.itemView.onFocusChangeListener = ItemFocusListener(vh, position, this, 0)
    }
}
