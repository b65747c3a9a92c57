/*
 * Renders the search result list, built entirely in code: section headers, collapsible day
 * headers, groups, channels, programmes and a further-ahead row. setItems swaps in a new entry
 * list and lets DiffUtil dispatch granular changes. getItemViewType maps each entry class to a
 * view type id, onCreateViewHolder builds the matching view tree and holder, and onBindViewHolder
 * fills it and wires clicks to the constructor's callbacks. Colours come from colorResolver, given
 * a theme attribute and a fallback colour. Channel and programme rows rebuild their backgrounds on
 * every bind because selection and live state can change between binds.
 */
package app.search

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.ItemDiffCallback
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.model.Channel
import androidx.core.graphics.ColorUtils

/**
 * Every outside dependency arrives as a function: colorResolver(attr, fallback) for colours, one
 * click handler per row kind, isChannelSelected to highlight a channel, and epgLoader for the
 * further-ahead row.
 */
class SearchResultsAdapter(
    private val colorResolver: (Int, Int) -> Int,
    val onGroupClick: SearchActionHandler,
    private val onChannelClick: SearchActionHandler,
    val epgDispatcher: (Channel, EpgSearchProgramme) -> Unit,
    val isChannelSelected: (Channel) -> Boolean,
    private val epgLoader: () -> Unit,
    val onEpgClick: (DayHeaderItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Current entries, replaced only through setItems; positions passed to the bind and view-type
     * methods index into this list.
     */
    private var items: List<ListEntry> = emptyList()

    /**
     * Both formatters are created once with the device's default locale and reused on every
     * programme bind.
     */
    private val dayTimeFormat = java.text.SimpleDateFormat("EEE, d MMM · h:mm a", java.util.Locale.getDefault())
    private val timeFormat = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())


    /**
     * The old list is captured before reassignment because the diff needs both lists, and items
     * must be swapped before dispatchUpdatesTo, since the dispatched updates can make RecyclerView
     * read the count and bind positions from the new list.
     */
    fun setItems(list: List<ListEntry>) {
        val oldItems = items
        val diff = DiffUtil.calculateDiff(ItemDiffCallback(oldItems, list, 3))
        items = list
        diff.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Five entry classes map to their own ids; any other entry, FurtherAheadItem included, falls
     * to VIEW_FURTHER_AHEAD, so a new ListEntry subtype not added here would get that row's view.
     */
    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is SectionHeaderItem -> VIEW_HEADER
        is DayHeaderItem -> VIEW_DAY_HEADER
        is GroupItem -> VIEW_GROUP
        is ChannelItem -> VIEW_CHANNEL
        is ProgrammeItem -> VIEW_PROGRAMME
        else -> VIEW_FURTHER_AHEAD
    }

    /**
     * dp is the display density, so 12 * dp turns 12 dp into pixels; at a density of 2.0 that is
     * 24 px.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val ctx = parent.context
        val dp = ctx.resources.displayMetrics.density

        return when (viewType) {
            // A centred, bold, accent-coloured pill; its click listener is attached in
            // onBindViewHolder.
            VIEW_FURTHER_AHEAD -> {
                val textAccent = colorResolver(ATTR_ACCENT, 0xFF8AB4F8.toInt())
                val bgSurface  = colorResolver(ATTR_SURFACE,  0xFF121620.toInt())

                val row = TextView(ctx).apply {
                    textSize = 13.5f
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setTextColor(textAccent)

                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                        cornerRadius = 12f * dp
                        setColor(bgSurface)
                        // The stroke width never drops below 1 px even where 1 * dp truncates to
                        // 0; its colour is a fixed literal sharing the accent fallback's RGB with
                        // partial alpha.
                        setStroke((1 * dp).toInt().coerceAtLeast(1), 0x558AB4F8)
                    }

                    setPadding((14 * dp).toInt(), (12 * dp).toInt(), (14 * dp).toInt(), (12 * dp).toInt())
                    isClickable = true
                    isFocusable = true

                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = (4 * dp).toInt()
                        bottomMargin = (10 * dp).toInt()
                    }
                }

                SingleLineHolder(row)
            }
            // Section header is plain accent text with no background or click handling.
            VIEW_HEADER -> {
                val accent = colorResolver(ATTR_ACCENT, 0xFF8AB4F8.toInt())
                val textView = TextView(ctx).apply {
                    textSize = 13f; setTypeface(null, Typeface.BOLD)
                    setTextColor(accent)
                    setPadding((4 * dp).toInt(), (12 * dp).toInt(), (4 * dp).toInt(), (6 * dp).toInt())
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                SingleLineHolder(textView)
            }
            // Tappable day header with title, count and an expand arrow side by side.
            VIEW_DAY_HEADER -> {
                val accent = colorResolver(ATTR_ACCENT, 0xFF8AB4F8.toInt())
                val bgSurface = colorResolver(ATTR_SURFACE, 0xFF192333.toInt())
                val strokeWidth = (1 * dp).toInt().coerceAtLeast(1)
                val radius = dp * 8f
                val startMargin = (10 * dp).toInt()
                // Pressed state fills with a translucent accent, idle state uses the surface colour
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    background = StateListDrawable().apply {
                        // StateListDrawable uses the first state whose spec matches, so pressed is
                        // added before the empty spec, which matches every state and acts as the
                        // fallback.
                        addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE; cornerRadius = radius
                            // Alpha 44 of 255 gives roughly 17% opacity over the accent; the idle
                            // stroke below uses 72, about 28%.
                            setColor(ColorUtils.setAlphaComponent(accent, 44))
                            setStroke(strokeWidth, accent)
                        })
                        addState(IntArray(0), GradientDrawable().apply {
                            shape = GradientDrawable.RECTANGLE; cornerRadius = radius
                            setColor(bgSurface)
                            setStroke(strokeWidth, ColorUtils.setAlphaComponent(accent, 72))
                        })
                    }
                    setPadding((12 * dp).toInt(), (9 * dp).toInt(), (12 * dp).toInt(), (9 * dp).toInt())
                    isClickable = true
                    isFocusable = true
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        topMargin = startMargin
                        bottomMargin = (6 * dp).toInt()
                    }
                }
                val title = TextView(ctx).apply {
                    textSize = 13f; setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFFE2E8F0.toInt())
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    // Zero width with weight 1 lets the title take the leftover space and
                    // ellipsize, so the count and arrow always stay visible.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
                val count = TextView(ctx).apply {
                    textSize = 12f
                    setTextColor(0x99FFFFFF.toInt())
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = startMargin }
                }
                val arrow = TextView(ctx).apply {
                    textSize = 11f
                    setTextColor(accent)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = (8 * dp).toInt() }
                }
                row.addView(title); row.addView(count); row.addView(arrow)
                // ChannelRowHolder is reused here: binding writes the count into its subtitle slot
                // and the arrow into its time slot.
                ChannelRowHolder(row, title, count, arrow)
            }
            // Group row with a fixed rounded surface background; the subtitle's visibility is
            // decided at bind time.
            VIEW_GROUP -> {
                val bgSurface = colorResolver(ATTR_SURFACE, 0xFF121620.toInt())
                // Vertical: category name on top, optional playlist label below
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.RECTANGLE; cornerRadius = 12f * dp
                        setColor(bgSurface)
                    }
                    setPadding((14 * dp).toInt(), (11 * dp).toInt(), (14 * dp).toInt(), (11 * dp).toInt())
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = (6 * dp).toInt() }
                }
                val title = TextView(ctx).apply {
                    textSize = 14f; setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFFFFFFFF.toInt())
                }
                val subtitle = TextView(ctx).apply {
                    textSize = 11.5f
                    setTextColor(0x99FFFFFF.toInt())
                }
                row.addView(title); row.addView(subtitle)
                SearchTwoLineHolder(row, title, subtitle)
            }
            // Built the same as the group row, but the background set here is always replaced in
            // onBindViewHolder to reflect selection.
            VIEW_CHANNEL -> {
                val bgSurface   = colorResolver(ATTR_SURFACE,  0xFF121620.toInt())

                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = android.graphics.drawable.GradientDrawable().apply {
                        shape = android.graphics.drawable.GradientDrawable.RECTANGLE; cornerRadius = 12f * dp
                        setColor(bgSurface)
                    }
                    setPadding((14 * dp).toInt(), (11 * dp).toInt(), (14 * dp).toInt(), (11 * dp).toInt())
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = (6 * dp).toInt() }
                }
                val title = TextView(ctx).apply {
                    textSize = 14f; setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFFFFFFFF.toInt())
                }
                val subtitle = TextView(ctx).apply {
                    textSize = 11.5f
                    setTextColor(0x99FFFFFF.toInt())
                }
                row.addView(title); row.addView(subtitle)
                SearchTwoLineHolder(row, title, subtitle)
            }
            else -> {
                // The programme row starts with no background; onBindViewHolder always sets one
                // from its live or catch-up state.
                val row = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding((14 * dp).toInt(), (11 * dp).toInt(), (14 * dp).toInt(), (11 * dp).toInt())
                    layoutParams = RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = (6 * dp).toInt() }
                }
                val title = TextView(ctx).apply {
                    textSize = 14.5f; setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFFFFFFFF.toInt())
                }
                // Subtitle: "Channel Name  •  Playlist Name"
                val subtitle = TextView(ctx).apply {
                    textSize = 12.5f; setTypeface(null, Typeface.BOLD)
                    setTextColor(0xFFD6E4FF.toInt())
                    setPadding(0, (2 * dp).toInt(), 0, (1 * dp).toInt())
                }
                // Time line holding the start and end times and an optional status tag, coloured
                // per state at bind.
                val time = TextView(ctx).apply {
                    textSize = 12f
                    setTextColor(0xAAFFFFFF.toInt())
                }
                row.addView(title); row.addView(subtitle); row.addView(time)
                ProgramRowHolder(row, title, subtitle, time)
            }
        }
    }

    /**
     * Each cast below relies on getItemViewType having given this entry's class the matching
     * holder; an entry of any other class gets no binding.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val context = holder.itemView.context
        val dp = context.resources.displayMetrics.density
        val item = items[position]
        when (item) {
            is FurtherAheadItem -> {
                val h = holder as SingleLineHolder
                h.titleView.text = item.label
                // Listeners are set on every bind, replacing whatever a recycled view held before.
                h.itemView.setOnClickListener { epgLoader() }
            }
            is SectionHeaderItem -> {
                val h = holder as SingleLineHolder
                // A capped section of 50 entries titled "Channels" shows "Channels (50+)";
                // uncapped it shows "Channels (50)".
                val capHint = if (item.capped) "+" else ""
                h.titleView.text = "${item.title} (${item.count}$capHint)"
            }
            is DayHeaderItem -> {
                val h = holder as ChannelRowHolder
                h.titleView.text = item.label
                h.subtitleView.text = item.count.toString()
                // The arrow reflects the collapsed flag; the click hands the whole DayHeaderItem
                // to onEpgClick so the caller decides how to toggle it.
                h.timeView.text = if (item.collapsed) "▶" else "▼"
                h.itemView.setOnClickListener { onEpgClick(item) }
            }
            is GroupItem -> {
                val h = holder as SearchTwoLineHolder
                val g = item.group
                h.titleView.text = g.categoryName
                h.subtitleView.apply {
                    // The playlist label shows only when the item asks for it and the label is
                    // non-blank; otherwise the line is removed from layout with GONE.
                    if (item.showPlaylist && !g.playlistLabel.isNullOrBlank()) {
                        visibility = View.VISIBLE
                        text = g.playlistLabel
                    } else {
                        visibility = View.GONE
                    }
                }
                h.itemView.setOnClickListener { onGroupClick(item) }
            }
            is ChannelItem -> {
                val accent = colorResolver(ATTR_ACCENT, 0xFF00E5FF.toInt())
                // Selection is asked of the caller on each bind, so a rebind is needed for a
                // change in selection to show.
                val active = isChannelSelected(item.channel) as Boolean
                val h = holder as SearchTwoLineHolder
                val c = item.channel
                val container = h.itemView
                // A fresh drawable is built every bind so a recycled row that was selected reverts
                // to the plain surface when it is not.
                container.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 12f * dp
                    if (active) {
                        setColor(0x2400E5FF)
                        setStroke((1 * dp).toInt().coerceAtLeast(1), accent)
                    } else {
                        val bg = colorResolver(ATTR_SURFACE, 0xFF121620.toInt())
                        setColor(bg)
                    }
                }
                // A selected channel gets a "▶ " prefix and accent text; the colour is reset to
                // white otherwise, since recycled views keep the last colour set.
                h.titleView.text = if (active) "▶ ${c.name}" else c.name
                h.titleView.setTextColor(if (active) accent else 0xFFFFFFFF.toInt())
                h.subtitleView.apply {
                    val pl = item.playlistName
                    if (!pl.isNullOrBlank()) {
                        visibility = View.VISIBLE
                        text = pl
                    } else visibility = View.GONE
                }
                h.itemView.setOnClickListener { onChannelClick(item) }
            }
            is ProgrammeItem -> {
                val accent    = colorResolver(ATTR_ACCENT, 0xFF00E5FF.toInt())
                val h = holder as ProgramRowHolder
                val now = System.currentTimeMillis() / 1000L
                // Catch-up entries are never live; the half-open range means a programme ending
                // exactly at now is not live either.
                val isLive = !item.isCatchup && now in item.programme.startUnix until item.programme.endUnix
                val container = h.itemView
                container.background = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                    cornerRadius = 12f * dp
                    when {
                        isLive -> {
                            setColor(colorResolver(ATTR_LIVE_SURFACE, 0xFF142436.toInt()))
                            setStroke((1 * dp).toInt().coerceAtLeast(1), accent)
                        }
                        item.isCatchup -> {
                            setColor(colorResolver(ATTR_CATCHUP_SURFACE, 0xFF131D2E.toInt()))
                            setStroke((1 * dp).toInt().coerceAtLeast(1), 0x6638BDF8)
                        }
                        else -> {
                            setColor(colorResolver(ATTR_SURFACE, 0xFF121620.toInt()))
                            setStroke((1 * dp).toInt().coerceAtLeast(1), 0x1AFFFFFF)
                        }
                    }
                }
                h.titleView.text = item.programme.title
                val subText = if (!item.playlistName.isNullOrBlank())
                    "${item.channel.name}  •  ${item.playlistName}"
                else
                    item.channel.name
                h.subtitleView.text = subText
                // Programme times are Unix seconds and Date takes milliseconds, hence the factor
                // 1000; the start shows weekday, day and time, the end only the time.
                val startTime = dayTimeFormat.format(java.util.Date(item.programme.startUnix * 1000L))
                val endTime   = timeFormat.format(java.util.Date(item.programme.endUnix * 1000L))
                // Catch-up is checked first; the live and catch-up tags cannot both apply because
                // isLive already excludes catch-up.
                val tag       = when { item.isCatchup -> "  •  CATCH UP"; isLive -> "  •  LIVE NOW"; else -> "" }
                h.timeView.text = "$startTime – $endTime$tag"
                h.timeView.setTextColor(
                    when { isLive -> accent; item.isCatchup -> 0xFF38BDF8.toInt(); else -> 0xAAFFFFFF.toInt() }
                )
                // Clicks go through ClickDispatcher, which receives the item and this adapter.
                h.itemView.setOnClickListener(ClickDispatcher(item, this))
            }
        }
    }

    /**
     * View type ids only need to be distinct from one another; their numeric values carry no
     * order.
     */
    companion object {
        private const val VIEW_FURTHER_AHEAD = 5
        private const val VIEW_HEADER        = 0
        private const val VIEW_DAY_HEADER    = 1
        private const val VIEW_GROUP         = 2
        private const val VIEW_CHANNEL       = 3
        private const val VIEW_PROGRAMME     = 4

        // Theme colour attributes looked up through colorResolver
        private const val ATTR_ACCENT          = R.attr.themeAccent
        private const val ATTR_LIVE_SURFACE    = R.attr.themeAccentSurface
        private const val ATTR_CATCHUP_SURFACE = R.attr.themeCard
        private const val ATTR_SURFACE         = R.attr.themeSurface
    }
}
