/*
 * Handles long presses by target: 0 calls the rail view's optional callbacks with the index and
 * with id cast to String; any other value looks up the poster's item in the grid adapter and
 * forwards it. It always returns true, so the press is consumed.
 */
package app.sports.hub

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.vod.PosterViewHolder
import app.vod.VodGridAdapter

class ClickHandler(
    private val owner: Any,
    private val index: Int,
    private val id: Any?,
    private val target: Int,
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        when (target) {
            0 -> {
                val mapper = owner as SportsRailView
                val title = id as String
                mapper.iconMapper?.invoke(index)
                mapper.rowStyle?.invoke(title)

            }
            else -> {
                val vh = owner as PosterViewHolder
                val adapter = id as VodGridAdapter
                // A detached holder reports NO_POSITION, so the index stored at construction is
                // used instead.
                val pos = vh.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: index
                val item = adapter.items.getOrNull(pos)
                if (item != null) {
                    adapter.onItemLongClick(item, pos)

                }
            }
        }
        return true
    }
}
