/*
 * Binds channel tiles into a RecyclerView, resolving each tile's logo and wiring click and focus
 * callbacks. The owner assigns `tiles`, and getItemId packs the playlist and stream ids into one
 * stable id. Binding prefers a logo saved in the "channel_logos" shared preferences and falls back
 * to the tile's own URL. It shows a Coil memory-cache hit at once and otherwise enqueues a
 * request. Focus changes enlarge the tile and report the channel with its bound position.
 */
package app.player

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import coil.imageLoader
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.util.CoilUtils
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.model.Channel

class ContentAdapter(
    private val onClick: (Channel) -> Unit,
    private val onFocus: (Channel, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The setter triggers no notify call, so the owner must notify the adapter after replacing the
     * list.
     */
    var tiles: List<Tile> = emptyList()
    /**
     * Runs in init so stable ids are on before any observer registers; getItemId then supplies
     * them.
     */
    init { setHasStableIds(true) }

    override fun getItemCount(): Int = tiles.size
    override fun getItemId(position: Int): Long {
        val channel = tiles.getOrNull(position)?.channel ?: return RecyclerView.NO_ID
        // Playlist id fills the high 32 bits and the masked stream id the low 32, so a negative
        // stream id cannot sign-extend into the high half; e.g. playlist 3 and stream 7 give
        // 0x0000000300000007. A position outside the list gives NO_ID.
        return (channel.playlistId.toLong() shl 32) or (channel.streamId.toLong() and 0xFFFFFFFFL)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder =
        TileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_tile, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as TileViewHolder
        val tile = tiles[position]
        val channel = tile.channel
        val context = vh.itemView.context.applicationContext
        val liveLogo = context.getSharedPreferences("channel_logos", Context.MODE_PRIVATE)
            .getString("${channel.playlistId}-${channel.streamId}", null)
            ?.trim()
        // A saved logo is used only if ChannelHelper.isValidLogo accepts it against the app files
        // dir, else the tile's URL; a blank result becomes null so the generic icon shows.
        val logo = (liveLogo?.takeIf { ChannelHelper.isValidLogo(it, context.filesDir.absolutePath) } ?: tile.logoUrl)
            ?.trim()?.takeIf { it.isNotEmpty() }

        vh.nameView.text = channel.name
        if (logo == null) {
            // Disposing cancels any request still aimed at this recycled view, so a late load from
            // an earlier binding cannot replace the generic icon.
            CoilUtils.dispose(vh.logoView)
            vh.logoView.setImageResource(R.drawable.ic_channel_logo_generic)
        } else {
            val imageLoader = vh.itemView.context.imageLoader
            // Looked up with the same string later passed to memoryCacheKey, so a logo loaded once
            // is drawn synchronously on rebinding.
            val cached = imageLoader.memoryCache?.get(MemoryCache.Key(logo))
            if (cached != null) {
                CoilUtils.dispose(vh.logoView); vh.logoView.setImageBitmap(cached.bitmap)
            } else {
                // Cleared first so the previous channel's logo is not visible while this one
                // loads.
                CoilUtils.dispose(vh.logoView); vh.logoView.setImageDrawable(null)
                val request = ImageRequest.Builder(vh.logoView.context).data(logo).target(vh.logoView).apply {
                    memoryCacheKey(logo); diskCacheKey(logo); allowRgb565(true)
                    placeholder(null); error(R.drawable.ic_channel_logo_generic)
                }.build()
                imageLoader.enqueue(request)
            }
        }

        vh.itemView.contentDescription = channel.name
        vh.itemView.setOnClickListener { onClick(channel) }
        // Only the first tile sends left D-pad focus to the tabs view; other tiles use default
        // focus search.
        vh.itemView.nextFocusLeftId = if (position == 0) R.id.tabs else View.NO_ID
        // The listener captures `position` as it was at bind time.
        vh.itemView.setOnFocusChangeListener(fun(_: View, hasFocus: Boolean) {
            if (hasFocus) {
                vh.itemView.elevation = 8f; vh.itemView.scaleX = 1.04f; vh.itemView.scaleY = 1.04f
                vh.nameView.isSelected = true; onFocus(channel, position)
            } else { vh.itemView.elevation = 0f; vh.itemView.scaleX = 1.0f; vh.itemView.scaleY = 1.0f }
        })
    }

}
