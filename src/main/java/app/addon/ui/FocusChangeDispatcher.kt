package app.addon.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.player.ChannelCardViewHolder
import app.ui.FocusableRowViewHolder

/**
 * Highlights a continue-watching card on focus, loads its artwork if that has
 * not happened yet and reports the focused item to the adapter.
 */
class ContinueWatchingCardFocusListener(
    private val viewHolder: ContinueWatchingViewHolder,
    private val adapter: ContentRowAdapter,
    private val selectLabelsOnFocus: Boolean,
) : View.OnFocusChangeListener {
    override fun onFocusChange(
        view: View,
        hasFocus: Boolean,
    ) {
        if (hasFocus) {
            // Load the artwork now if the holder has urls but nothing loaded yet.
            if (!viewHolder.isImageLoaded && viewHolder.urls.isNotEmpty()) {
                viewHolder.loadImages(
                    urls = viewHolder.urls,
                    width = viewHolder.imageWidth,
                    height = viewHolder.imageHeight,
                    thumbOnly = viewHolder.wideThumbnail,
                    crisp = viewHolder.crispImage,
                )
            }

            // Remember the focused position and notify the adapter's item listener.
            val which = viewHolder.bindingAdapterPosition
            // NO_POSITION means the holder is unbound or being removed, so the selection is left
            // unchanged.
            if (which != RecyclerView.NO_POSITION) {
                adapter.selectedIndex = which
                // getOrNull covers a position beyond the current items list, and then no listener
                // is called.
                adapter.items.getOrNull(which)?.let(adapter.itemListener)
            }
        }

        // INVISIBLE, not GONE, keeps the highlight's layout space, so cards don't shift when focus
        // moves.
        viewHolder.focusView.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
        // Raises the focused card so it draws above its neighbours.
        viewHolder.itemView.z = if (hasFocus) 1f else 0f

        if (selectLabelsOnFocus) {
            // Selection lets the labels scroll while focused if they use marquee ellipsizing.
            viewHolder.primaryLabel.isSelected = hasFocus
            viewHolder.progressLabel?.isSelected = hasFocus
        }
    }
}

/**
 * Forwards focus changes of a channel card label to its owner.
 */
class ChannelLabelFocusListener(
    private val label: TextView,
    private val flag: Boolean,
    private val owner: ChannelCardViewHolder,
) : View.OnFocusChangeListener {
    override fun onFocusChange(
        view: View,
        hasFocus: Boolean,
    ) {
        ChannelCardViewHolder.onLabelFocusChanged(label, flag, owner, hasFocus)
    }
}

/**
 * Forwards focus changes of a row to its view holder.
 */
class RowFocusListener(
    private val holder: FocusableRowViewHolder,
    private val context: Context?,
    private val flag: Boolean,
) : View.OnFocusChangeListener {
    override fun onFocusChange(
        view: View,
        hasFocus: Boolean,
    ) {
        // context must be non-null once focus events arrive; a null here throws.
        holder.onFocusChanged(context!!, flag, hasFocus)
    }
}
