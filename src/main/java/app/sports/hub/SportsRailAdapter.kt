/*
 * Renders one rail from state. The rail's contents decide the item count and the view type, and
 * bind fills either a HighlightViewHolder or a SportsEventViewHolder, attaching focus listeners
 * that receive the position, the rail and this adapter. The attached RecyclerView is tracked
 * through the attach and detach callbacks.
 */
package app.sports.hub

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Items of one horizontal rail: its highlight cards when it has any, else its event cards. The
 * focused item is kept in [focusedIndex] so it survives rebinding.
 */
class SportsRailAdapter(
    val activity: SportsHubActivity,
    val railId: String,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * While null, the rail has zero items and any bind returns early.
     */
    var state: SportsRail? = null
    var focusedIndex: Int = 0
    var focusToken: Int = 0
    /**
     * Detaching clears this only if it is the same recycler, so a detach from an older recycler
     * cannot wipe the reference to a newer one.
     */
    var recyclerView: RecyclerView? = null

    /**
     * Highlights win whenever there are any. For example, a rail with 3 highlights and 10 events
     * shows 3 items, and its events are ignored.
     */
    private val showsHighlights: Boolean get() = state?.highlights?.isNotEmpty() == true

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        if (this.recyclerView === recyclerView) this.recyclerView = null
    }

    override fun getItemCount(): Int = state?.let { if (showsHighlights) it.highlights.size else it.events.size } ?: 0

    /**
     * The type depends only on the rail, so every item in a rail has the same type.
     */
    override fun getItemViewType(position: Int): Int = if (showsHighlights) TYPE_HIGHLIGHT else TYPE_EVENT

    /** Items past which the rail cannot scroll its selection to the start. */
    fun getTrailerCount(): Int = (itemCount - activity.cardsPerRow).coerceAtLeast(0)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Highlight cards are 240 dp wide and event cards 260 dp, each with a 4 dp start margin
        // and an 8 dp end margin. The highlight column itself is not focusable; its thumbnail
        // frame gets the focus listener in bind.
        val width = activity.dpToPx(if (viewType == TYPE_HIGHLIGHT) 240 else 260)
        val card = activity.createColumn().apply {
            isFocusable = viewType == TYPE_EVENT
            isClickable = true
            layoutParams = RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(activity.dpToPx(4), 0, activity.dpToPx(8), 0)
            }
        }
        return if (viewType == TYPE_HIGHLIGHT) HighlightViewHolder(activity, card) else SportsEventViewHolder(activity, card)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rail = state ?: return
        if (holder is HighlightViewHolder) {
            val card = rail.highlights[position]
            holder.titleText.text = card.league
            holder.subtitleText.text = card.title
            // This resets the border to unfocused, because a recycled holder may still show a
            // focused border.
            holder.applyFocusBorder(false)
            // Coil loads the thumbnail asynchronously into the image view.
            Coil.imageLoader(activity).enqueue(ImageRequest.Builder(activity).data(card.thumbnailUrl).target(holder.thumbnail).build())
            holder.thumbnailFrame.onFocusChangeListener = RailFocusListener(holder, activity, position, rail, this)
            holder.thumbnailFrame.setOnClickListener { activity.playHighlight(card) }
        } else if (holder is SportsEventViewHolder) {
            val event = rail.events[position]
            holder.bind(event, rail.day)
            // The focus listener is replaced on every bind so it carries the current position and
            // rail.
            holder.layout.onFocusChangeListener = FixtureFocusListener(activity, holder, position, rail, this, event)
            // Left from a rail's first card goes back to the league rail's selected row.
            holder.layout.setOnKeyListener { _, keyCode, key ->
                (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && key.action == KeyEvent.ACTION_DOWN && holder.bindingAdapterPosition == 0 && activity.leagueJump.leagues.isNotEmpty())
                    .also { back -> if (back) activity.leagueJump.scrollToSelected() }
            }
        }
    }

    companion object {
        private const val TYPE_EVENT = 0
        private const val TYPE_HIGHLIGHT = 1

        /** The view of the child at [index] of [recycler]'s adapter, once laid out. */
        @JvmStatic
        fun findItemView(recycler: RecyclerView, index: Int): View? =
            recycler.findViewHolderForAdapterPosition(index)?.itemView
    }
}
