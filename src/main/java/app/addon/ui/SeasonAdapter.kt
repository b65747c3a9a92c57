/*
 * Binds a horizontal rail of season chips in one of two modes: season numbers as Int items, or
 * Season models. Each secondary constructor fixes the mode and its handlers. Selection lives in
 * selectedSeason; setSelectedSeason rebinds only the old and new chips so their selected state
 * updates. focusItem depends on the RecyclerView reference kept between the attach and detach
 * callbacks, so it does nothing while the adapter is detached.
 */
package app.addon.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Season
import tv.mitalin.iptv.util.DisplayHelper
import app.vod.SeriesDetailCallbacks
import app.vod.TitleViewHolder
import app.search.ClickDispatcher
import app.remote.FocusChangeDispatcher
import app.server.browse.NavigationKeyListener

// Season-rail chips. Item is `Int` for SEASONS (0=Specials) or `Season` for EPISODES.
class SeasonAdapter private constructor(
    private val mode: Int,
    val clickHandler: (Any?) -> Any?,
    val focusHandler: (Any?) -> Any?,
    val keyHandler: (Any?) -> Any?,
    val extraHandler: (Any?) -> Any?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Number-rail form: each handler is wrapped to cast the item to Int first, so passing any
     * other item type throws ClassCastException.
     */
    constructor(
        clickHandler: SeasonNumberAction,
        focusHandler: SeasonNumberAction,
        keyHandler: SeasonNumberAction,
        extraHandler: SeasonNumberAction
    ) : this(MODE_SEASONS, { clickHandler(it as Int) }, { focusHandler(it as Int) }, { keyHandler(it as Int) }, { extraHandler(it as Int) })

    /**
     * Model-rail form: the handlers are stored unchanged and get whatever item the listeners pass.
     */
    constructor(
        clickHandler: SeriesDetailCallbacks,
        focusHandler: SeriesDetailCallbacks,
        keyHandler: SeriesDetailCallbacks,
        extraHandler: SeriesDetailCallbacks
    ) : this(MODE_EPISODES, clickHandler, focusHandler, keyHandler, extraHandler)

    /**
     * Must hold only Int in MODE_SEASONS and only Season otherwise, because indexOfSeason and
     * onBindViewHolder cast without checking. Assigning it does not notify the adapter.
     */
    var items: List<Any> = emptyList()
    // Tracked selected season number. -1 means "nothing selected yet".
    private var selectedSeason: Int = -1
    /**
     * Non-null only while attached.
     */
    private var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun getItemCount(): Int = items.size

    fun setSelectedSeason(season: Int) {
        // Example: with season 1 selected, calling with 2 rebinds the chips for 1 and 2. A season
        // not found in items, such as the initial -1, gives index -1 and is not rebound.
        if (selectedSeason == season) return
        val oldIndex = indexOfSeason(selectedSeason)
        val newIndex = indexOfSeason(season)
        selectedSeason = season
        if (oldIndex >= 0) notifyItemChanged(oldIndex)
        if (newIndex >= 0) notifyItemChanged(newIndex)
    }

    /**
     * Returns the first match, or -1 if none. In model mode the match is on seasonNumber, not list
     * position.
     */
    fun indexOfSeason(season: Int): Int = when (mode) {
        MODE_SEASONS -> items.indexOfFirst { (it as Int) == season }
        else -> items.indexOfFirst { (it as Season).seasonNumber == season }
    }

    /** Request focus on the chip at [index]. */
    fun focusItem(index: Int) {
        val rv = recyclerView ?: return
        // Out-of-range indices are ignored rather than scrolled to.
        if (index < 0 || index >= items.size) return
        val vh = rv.findViewHolderForAdapterPosition(index)
        if (vh != null) {
            vh.itemView.requestFocus()
        } else {
            // Off-screen — scroll into view then focus on the next
            // layout pass.
            rv.scrollToPosition(index)
            // The holder does not exist until layout runs after scrollToPosition, so focus is
            // retried from a posted runnable. Its last argument is 3 in number mode and 15 in
            // model mode.
            rv.post(RecyclerFocusRunnable(rv, index, if (mode == MODE_SEASONS) 3 else 15))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_addon_title, parent, false)
        DisplayHelper.disableTouchFocusRecursive(view)
        // Both modes inflate the same layout and differ only in holder type.
        return if (mode == MODE_SEASONS) AddonTitleHolder(view) else TitleViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // 10dp end margin on every item; the last item drops it so the
        // row's end edge isn't padded.
        val isLast = position == items.lastIndex
        (holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            val rightPx = if (isLast) 0 else (10 * holder.itemView.context.resources.displayMetrics.density).toInt()
            // Layout params are reassigned only when the margin changes, so most rebinds skip a
            // new layout request.
            if (lp.marginEnd != rightPx) {
                lp.marginEnd = rightPx
                holder.itemView.layoutParams = lp
            }
        }
        if (mode == MODE_SEASONS) {
            val vh = (holder as AddonTitleHolder)
            val seasonNumber = items[position] as Int
            vh.title.text = if (seasonNumber == 0) "Specials" else "Season $seasonNumber"
            vh.itemView.isSelected = seasonNumber == selectedSeason
            vh.itemView.setOnClickListener(AdapterClickListener(this, seasonNumber, 0))
            vh.itemView.setOnFocusChangeListener(PositionFocusListener(this, seasonNumber, 0))
            // Listeners are recreated on each bind so they capture the current position and
            // season.
            vh.itemView.setOnKeyListener(KeyNavigationListener(this, seasonNumber, position))
        } else {
            val vh = holder as TitleViewHolder
            val season = items[position] as Season
            // A blank season name falls back to "Season N", built from its number.
            val seasonLabel = season.name.takeIf { it.isNotBlank() } ?: "Season ${season.seasonNumber}"
            vh.titleView.text = seasonLabel
            vh.itemView.isSelected = season.seasonNumber == selectedSeason
            vh.itemView.setOnClickListener(ClickDispatcher(this, 25, season))
            vh.itemView.setOnFocusChangeListener(FocusChangeDispatcher(this, 12, season))
            vh.itemView.setOnKeyListener(NavigationKeyListener(this, season, position, 3))
        }
    }

    companion object {
        // Rail of season numbers vs rail of Season models.
        const val MODE_SEASONS    = 0
        const val MODE_EPISODES   = 1
    }
}

/** Handler of the season-number rail (the add-on detail screen): gets the season number or index. */
fun interface SeasonNumberAction {
    /**
     * Receives the Int item of the bound chip, passed through the lambdas in the number-rail
     * constructor.
     */
    operator fun invoke(season: Int)
}
