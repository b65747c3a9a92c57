/*
 * Drives the sports hub list as a ListAdapter that diffs with LeagueRailDiffCallback and gives
 * each HubItem a stable id from describeKey. Items map to four view types: rails, event cards,
 * section headers, and an empty-fixture card for anything else. Every view is built in code
 * through the activity's helpers. Binds with payloads handle the "broadcast" and "rail_update"
 * partial updates and otherwise fall back to a full bind, which rebuilds the children of headers
 * and empty cards each time.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.FocusDispatcher
import app.search.ClickDispatcher
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsHubAdapter(private val activity: SportsHubActivity) :
    ListAdapter<HubItem, RecyclerView.ViewHolder>(LeagueRailDiffCallback(activity)) {

    init {
        // Stable ids let RecyclerView keep focus and animations tied to an item rather than a
        // position, so getItemId must be overridden as it is below.
        setHasStableIds(true)
        // Scroll-state restoration waits until the adapter has items, so a saved position is not
        // lost on an empty first list.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    /**
     * The id depends only on describeKey's string, so an item keeps its id across submitted lists
     * for as long as that key stays the same.
     */
    override fun getItemId(position: Int): Long =
        SportsHubActivity.describeKey(getItem(position)).hashCode().toLong()

    /**
     * Any HubItem that is not a rail, event or day header falls to the empty-fixture card.
     */
    override fun getItemViewType(position: Int): Int =
        when (getItem(position)) {
            is SportsRail -> VIEW_TYPE_RAIL
            is EventDay -> VIEW_TYPE_EVENT
            is SportsDay -> VIEW_TYPE_HEADER
            else -> VIEW_TYPE_EMPTY
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            // Rails get a full-width column with 4dp above and 12dp below to separate them from
            // neighbouring rows.
            VIEW_TYPE_RAIL -> RailViewHolder(
                activity,
                activity.createColumn().apply {
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply { setMargins(0, activity.dpToPx(4), 0, activity.dpToPx(12)) }
                },
            )
            // The empty card takes focus as one unit: blocking descendant focus makes D-pad
            // navigation land on the card and not on its labels.
            VIEW_TYPE_EMPTY -> HubItemViewHolder(
                activity,
                activity.createColumn().apply {
                    isFocusable = true
                    isClickable = true
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    setPadding(
                        activity.dpToPx(16),
                        activity.dpToPx(16),
                        activity.dpToPx(16),
                        activity.dpToPx(16),
                    )
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        setMargins(
                            activity.dpToPx(4),
                            activity.dpToPx(4),
                            activity.dpToPx(4),
                            activity.dpToPx(8),
                        )
                    }
                },
            )
            // The header row itself is not focusable, so D-pad focus reaches only its clickable
            // round chip, which is set up in onBindViewHolder.
            VIEW_TYPE_HEADER -> LeagueHeaderViewHolder(
                activity,
                activity.createRowLayout().apply {
                    isFocusable = false
                    setPadding(
                        activity.dpToPx(4),
                        activity.dpToPx(12),
                        activity.dpToPx(4),
                        activity.dpToPx(6),
                    )
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                },
            )
            else -> SportsEventViewHolder(
                activity,
                activity.createColumn().apply {
                    // This else branch also builds VIEW_TYPE_EVENT (0) cards, along with any
                    // unknown type. As with the empty card, the whole card takes focus and clicks.
                    isFocusable = true
                    isClickable = true
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    background = SportsHubActivity.buildBorderedBackground(
                        activity,
                        activity.surfaceColor,
                        false,
                        14,
                        8,
                    )
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        // The same 5dp margin is applied left and right so event cards stay
                        // centred.
                        val horizontal = activity.dpToPx(5)
                        setMargins(horizontal, activity.dpToPx(4), horizontal, activity.dpToPx(6))
                    }
                },
            )
        }

    /**
     * RecyclerView may merge several payloads into one list, so each check uses contains. An empty
     * list matches none of them and falls through to a full bind.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>,
    ) {
        // An event card with "broadcast" only refreshes its footer, and skips the full bind even
        // if other payloads arrived with it.
        if (holder is SportsEventViewHolder && payloads.contains("broadcast")) {
            holder.updateBroadcastFooter()
            return
        }
        if (holder is RailViewHolder) {
            // Rails ignore a "broadcast" on its own, with no rebind.
            if (payloads.contains("broadcast") && !payloads.contains("rail_update")) {
                return
            }
            // "rail_update" rebinds just the rail. If the item at this position is no longer a
            // SportsRail, it drops to the full bind below.
            if (payloads.contains("rail_update")) {
                val rail = getItem(position) as? SportsRail
                if (rail != null) {
                    holder.bindRail(rail)
                    return
                }
            }
        }
        // Headers, empty cards, and payloads that matched nothing all get a full bind.
        onBindViewHolder(holder, position)
    }

    /**
     * Each cast relies on getItemViewType having picked the matching holder type. The two mappings
     * must change together, or a ClassCastException follows.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is SportsRail -> (holder as RailViewHolder).bindRail(item)
            is EventDay -> (holder as SportsEventViewHolder).bind(item.event, item.day)
            is SportsDay -> {
                val headerHolder = holder as LeagueHeaderViewHolder
                val row = headerHolder.layout
                // Holders are recycled, so the header's children are cleared and rebuilt on every
                // bind rather than updated.
                row.removeAllViews()
                val key = item.date
                // Keys prefixed "league:" mark league headers, and the rest is the league name:
                // "league:Alpha" gives "Alpha".
                val isLeague = key.startsWith("league:")
                val leagueName = key.removePrefix("league:")
                val host = headerHolder.activity
                val title = item.title
                if (isLeague) {
                    // League headers show the league badge, or a coloured swatch when none is known.
                    val leagueId = item.leagueId
                    // The first league matching by id, or by name ignoring case, supplies its own
                    // badge. It is null when nothing matches.
                    val league = host.leagues.firstOrNull {
                        it.id == leagueId || it.name.equals(leagueName, ignoreCase = true)
                    }
                    val badge = host.resolveLeagueBadge(leagueId, leagueName, league?.badge)
                    if (!badge.isNullOrBlank()) {
                        val badgeView = host.createBadgeView(false, leagueName, 22, badge)
                        val params = LinearLayout.LayoutParams(host.dpToPx(22), host.dpToPx(22))
                        params.marginEnd = host.dpToPx(8)
                        row.addView(badgeView, params)
                    } else {
                        val palette = host.leaguePalette
                        // String hashes are deterministic, so a league always gets the same swatch
                        // colour: hash 37 with 5 palette colours picks index 2.
                        val color = palette[Math.abs(leagueName.hashCode()) % palette.size]
                        val swatch = View(host)
                        val drawable = GradientDrawable()
                        drawable.cornerRadius = host.dpToPx(3).toFloat()
                        drawable.setColor(color)
                        swatch.background = drawable
                        val params = LinearLayout.LayoutParams(host.dpToPx(11), host.dpToPx(11))
                        params.marginEnd = host.dpToPx(9)
                        row.addView(swatch, params)
                    }
                } else if (title.startsWith("Live now")) {
                    val dot = host.createLabel("\u2022", host.liveColor, 18.0f)
                    dot.typeface = Typeface.DEFAULT_BOLD
                    dot.setPadding(0, 0, host.dpToPx(6), 0)
                    row.addView(dot)
                }
                // Width 0 with weight 1 lets the title take all space the chip and arrow leave.
                val titleView = host.createLabel(title, Color.WHITE, if (host.isLargeScreen()) 17.5f else 16.0f)
                val bold = Typeface.DEFAULT_BOLD
                titleView.typeface = bold
                row.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
                // selectedIds is read here as the set of collapsed header keys. The arrow shows ›
                // when collapsed and ⌄ when expanded.
                val collapsed = host.selectedIds.contains(key)
                val round = item.matchday
                // The round chip is shown only for a non-blank matchday. Bare values gain a
                // prefix, matched ignoring case: "12" becomes "Matchday 12 ›", while "Week 3"
                // stays as it is.
                if (!round.isNullOrBlank()) {
                    val roundLabel = if (!round.startsWith("Matchday", true) &&
                        !round.startsWith("Week", true) &&
                        !round.startsWith("Round", true)
                    ) {
                        "Matchday $round"
                    } else {
                        round
                    }
                    val roundView = host.createLabel("$roundLabel \u203a", host.accentColor, 11.5f)
                    roundView.typeface = bold
                    roundView.background = SportsHubActivity.buildBorderedBackground(
                        host,
                        Color.rgb(20, 28, 43),
                        false,
                        8,
                        8,
                    )
                    roundView.setPadding(host.dpToPx(8), host.dpToPx(4), host.dpToPx(8), host.dpToPx(4))
                    roundView.isClickable = true
                    roundView.isFocusable = true
                    // The chip has its own click handler, separate from the row-wide
                    // ClickDispatcher set below.
                    roundView.setOnClickListener(RailClickListener(host, item, leagueName, 0))
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                    params.marginEnd = host.dpToPx(6)
                    row.addView(roundView, params)
                }
                val arrow = host.createLabel(if (collapsed) "\u203a" else "\u2304", host.mutedTextColor, 15.0f)
                arrow.typeface = bold
                arrow.setPadding(host.dpToPx(8), host.dpToPx(2), host.dpToPx(4), host.dpToPx(2))
                row.addView(arrow)
                // The whole row is made clickable here even though the row was created
                // non-focusable.
                row.isClickable = true
                row.setOnClickListener(ClickDispatcher(host, 22, item))
            }
            else -> {
                val emptyHolder = holder as HubItemViewHolder
                val column = emptyHolder.layout
                // The empty card is also rebuilt on each bind: a 46dp badge placeholder, an empty
                // two-line title and a fixed hint.
                column.removeAllViews()
                column.gravity = Gravity.CENTER
                val host = emptyHolder.activity
                column.addView(
                    host.createBadgeView(true, "", 46, null),
                    LinearLayout.LayoutParams(host.dpToPx(46), host.dpToPx(46)),
                )
                val titleView = host.createLabel("", Color.WHITE, 15.5f)
                titleView.gravity = Gravity.CENTER
                titleView.typeface = Typeface.DEFAULT_BOLD
                titleView.maxLines = 2
                val titleParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                titleParams.topMargin = host.dpToPx(10)
                column.addView(titleView, titleParams)
                val hint = host.createLabel("Next fixture not supplied yet", host.mutedTextColor, 11.5f)
                hint.gravity = Gravity.CENTER
                hint.maxLines = 3
                hint.setPadding(0, host.dpToPx(6), 0, 0)
                column.addView(hint)
                // The background reflects the column's focus at bind time. Later focus changes go
                // to the FocusDispatcher attached below.
                column.background = SportsHubActivity.buildBorderedBackground(
                    host,
                    host.surfaceColor,
                    column.hasFocus(),
                    14,
                    8,
                )
                column.onFocusChangeListener = FocusDispatcher(emptyHolder, host, item, 6)
                column.setOnClickListener(ClickDispatcher(item, 21, host))
            }
        }
    }

    /**
     * These values only route items through getItemViewType and onCreateViewHolder.
     * VIEW_TYPE_EVENT is reached through the else branch.
     */
    companion object {
        private const val VIEW_TYPE_EVENT = 0
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_EMPTY = 2
        private const val VIEW_TYPE_RAIL = 3
    }
}
