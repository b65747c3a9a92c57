/*
 * RecyclerView adapter that renders a mixed list of search rows: playlist headers, collapsible day
 * headers, groups, channels, programmes, recent queries and a footer. getItemViewType maps each
 * row class to a view type, and onCreateViewHolder builds the matching holder. Every holder except
 * section titles gets focus and key listeners from attachFocusHandlers. New lists arrive through
 * submitRows, which uses a fast path for pure appends and otherwise runs a DiffUtil pass. Binding
 * connects clicks and long-clicks to the handler lambdas passed to the constructor.
 */
package app.search

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.ListDiffCallback
import app.addon.ui.RemoteKeyListener
import app.cast.TargetClickDispatcher
import androidx.core.graphics.ColorUtils
import app.remote.FocusChangeDispatcher
import app.tracking.DispatchLambda2
import app.ui.AppearanceHelper
import app.ui.LayoutFactory
import androidx.core.widget.ImageViewCompat
import coil.util.CoilUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper

/**
 * colorResolver is called with a theme attribute and a fallback colour and returns the colour to
 * use; the other parameters receive the row or value that was clicked.
 */
class SearchRowsAdapter(
    private val colorResolver: (Int, Int) -> Int,
    private val onChannelClick: SearchActionHandler,
    private val onChannelLongClick: SearchActionHandler,
    private val onStreamClick: SearchActionHandler,
    private val onGroupClick: SearchActionHandler,
    private val onQueryClick: SearchActionHandler,
    val headerProvider: SearchActivityAction,
    val onHeaderClick: SearchActionHandler,
    val onFooterClick: SearchActionHandler,
    private val onSeriesClick: SearchActionHandler,
    val onRowAction: SearchActionHandler
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Programme subtitles join these two formats, with weekday, day, month and time for the start
     * and time only for the end, both in the default locale.
     */
    private val dateTimeFormat = SimpleDateFormat("EEE, d MMM · h:mm a", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())

    /**
     * Replace this through submitRows so that RecyclerView receives change notifications;
     * assigning it directly notifies nothing.
     */
    var rows: List<SearchRow> = emptyList()

    /**
     * RecentSearch, FurtherAheadRow and any other row class fall through to VIEW_QUERY, which uses
     * the plain ChannelViewHolder.
     */
    override fun getItemViewType(i: Int): Int = when (rows[i]) {
        is PlaylistHeaderRow -> VIEW_PLAYLIST_HEADER
        is DayHeaderRow -> VIEW_SERIES_HEADER
        is GroupRow -> VIEW_GROUP
        is ChannelRow -> VIEW_CHANNEL
        is ProgrammeRow -> VIEW_PROGRAMME
        else -> VIEW_QUERY
    }

    /**
     * VIEW_CHANNEL, VIEW_PROGRAMME and VIEW_GROUP all reach the else branch and share
     * ChannelCardViewHolder; only the section-title holder is left without focus handlers.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder = when (i) {
        VIEW_PLAYLIST_HEADER -> SectionTitleViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_section_title, parent, false)
        )

        VIEW_QUERY -> ChannelViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        ).also(::attachFocusHandlers)

        // The day header is built in code rather than inflated, so its colours and sizes come from
        // the theme through colorResolver.
        VIEW_SERIES_HEADER -> {
            val context = parent.context
            // Density converts dp to pixels; at density 2.0 the top margin is 20 px and the side
            // margins are 32 px.
            val dp = context.resources.displayMetrics.density
            val colorAccent = colorResolver.invoke(R.attr.colorAccent, -7686920).toInt()
            val colorTextMain = colorResolver.invoke(R.attr.themeCard, -15129805).toInt()

            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = (10 * dp).toInt()
                    bottomMargin = (4 * dp).toInt()
                    leftMargin = (16 * dp).toInt()
                    rightMargin = (16 * dp).toInt()
                }
                setPadding((14 * dp).toInt(), (8 * dp).toInt(), (14 * dp).toInt(), (8 * dp).toInt())
                // StateListDrawable uses the first state that matches, so the focused entry must
                // come before the empty state set, which matches every state.
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), LayoutFactory.shapeDrawable(GradientDrawable.RECTANGLE).apply {
                        cornerRadius = dp * 8.0f
                        // An alpha of 52 out of 255 gives the focused fill about 20% opacity.
                        setColor(ColorUtils.setAlphaComponent(colorAccent, 52))
                        // The focus stroke is at least 2 px; at density 0.75 the computed 1 px is
                        // raised to 2.
                        val width = (dp * 2.0f).toInt()
                        setStroke(if (width < 2) 2 else width, colorAccent)
                    })
                    addState(IntArray(0), GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dp * 8.0f
                        setColor(colorTextMain)
                        // At density 0.75 the computed width is 0, so the resting border is raised
                        // to 1 px.
                        val width = (dp * 1.0f).toInt()
                        setStroke(if (width < 1) 1 else width, ColorUtils.setAlphaComponent(colorAccent, 72))
                    })
                }
                isFocusable = true
                isClickable = true
            }.let {
                val nameView = TextView(context).apply {
                    textSize = 13.0f
                    setTextColor(colorAccent)
                    setTypeface(null, Typeface.BOLD)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
                }
                val countView = TextView(context).apply {
                    textSize = 12.0f
                    setTextColor(-1711276033)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = (12 * dp).toInt()
                    }
                }
                val iconView = TextView(context).apply {
                    textSize = 11.0f
                    setTextColor(colorAccent)
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        marginStart = (8 * dp).toInt()
                    }
                }
                it.addView(nameView)
                it.addView(countView)
                it.addView(iconView)
                // Focus and key handlers are attached once here, when the holder is created, and
                // not on each bind.
                EpgRowHolder(it, nameView, countView, iconView).also(::attachFocusHandlers)
            }
        }

        else -> ChannelCardViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        ).also(::attachFocusHandlers)
    }

    /**
     * Each branch casts the holder to the class that onCreateViewHolder made for that row's view
     * type. Recycled holders keep their earlier listeners and flags, so each branch sets click,
     * long-click, focusable and clickable again.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val u = rows[i]
        when (u) {
            is PlaylistHeaderRow -> {
                (holder as SectionTitleViewHolder).titleView.text = u.label
            }

            is DayHeaderRow -> {
                val headerHolder = holder as EpgRowHolder
                headerHolder.titleView.text = u.label
                headerHolder.subtitleView.text = u.count.toString()
                // The arrow reflects collapsed as it was at bind time; the click passes the whole
                // DayHeaderRow to onSeriesClick.
                headerHolder.timeView.text = if (u.collapsed) "▶" else "▼"
                headerHolder.itemView.setOnClickListener { onSeriesClick.invoke(u) }
            }

            is RecentSearch -> {
                val queryHolder = holder as ChannelViewHolder
                val query = u.query
                queryHolder.nameView.text = query
                queryHolder.subtitleView.visibility = View.GONE
                queryHolder.logoView.visibility = View.GONE
                // The click passes only the query string, and the long-press is cleared because a
                // recycled query holder may have been bound to something else before.
                queryHolder.itemView.setOnClickListener { onQueryClick.invoke(query) }
                queryHolder.itemView.setOnLongClickListener(null)
                queryHolder.itemView.isLongClickable = false
                queryHolder.itemView.isFocusable = true
                queryHolder.itemView.isClickable = true
            }

            is FurtherAheadRow -> {
                val footerHolder = holder as ChannelViewHolder
                val label = u.label
                // The footer click goes through TargetClickDispatcher wrapping DispatchLambda2,
                // which is built from this holder and this adapter, and not through a direct
                // handler lambda.
                val action = DispatchLambda2(holder, 29, this)
                footerHolder.nameView.text = label
                footerHolder.subtitleView.visibility = View.GONE
                footerHolder.logoView.visibility = View.GONE
                footerHolder.itemView.setOnClickListener(TargetClickDispatcher(13, action))
                footerHolder.itemView.setOnLongClickListener(null)
                footerHolder.itemView.isLongClickable = false
                footerHolder.itemView.isFocusable = true
                footerHolder.itemView.isClickable = true
            }

            is GroupRow -> {
                val cardHolder = holder as ChannelCardViewHolder
                val group = u.group
                cardHolder.nameView.text = group.categoryName
                val sourceLabel = group.playlistLabel
                // A blank playlist label gives the subtitle "Channel Group"; otherwise it reads,
                // for example, "Group • Main".
                val subtitle = if (!sourceLabel.isBlank()) "Group • $sourceLabel" else "Channel Group"
                val subtitleView = cardHolder.subtitleView
                subtitleView.text = subtitle
                subtitleView.visibility = View.VISIBLE
                val logoView = cardHolder.logoView
                // Cancels any image request still attached to this reused view, so a late channel
                // logo cannot replace the group icon.
                CoilUtils.dispose(logoView)
                val density = cardHolder.itemView.resources.displayMetrics.density
                // At density 3.0 this gives 21 px of padding on each side around the icon.
                val padding = (7.0f * density).toInt()
                val accent = AppearanceHelper.resolveColor(cardHolder.itemView.context, R.attr.colorAccent, -7686920)
                logoView.setPadding(padding, padding, padding, padding)
                logoView.scaleType = ImageView.ScaleType.FIT_CENTER
                logoView.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 8.0f * density
                    // The fill uses alpha 28 and the border alpha 64, both tinted with the accent
                    // colour.
                    setColor(ColorUtils.setAlphaComponent(accent, 28))
                    val width = (density * 1.0f).toInt()
                    setStroke(if (width < 1) 1 else width, ColorUtils.setAlphaComponent(accent, 64))
                }
                logoView.setImageResource(R.drawable.ic_search_result_logo)
                ImageViewCompat.setImageTintList(logoView, ColorStateList.valueOf(accent))
                cardHolder.itemView.setOnClickListener { onGroupClick.invoke(group) }
                cardHolder.itemView.setOnLongClickListener(null)
                cardHolder.itemView.isLongClickable = false
                cardHolder.itemView.isFocusable = true
                cardHolder.itemView.isClickable = true
            }

            is ChannelRow -> {
                val cardHolder = holder as ChannelCardViewHolder
                val channel = u.channel
                cardHolder.nameView.text = channel.name
                val sourceLabel = channel.sourceLabel
                val subtitleView = cardHolder.subtitleView
                subtitleView.text = if (!sourceLabel.isBlank()) sourceLabel else null
                // The subtitle is shown only when the source label is not blank, and its text is
                // cleared as well.
                subtitleView.visibility = if (channel.sourceLabel.isBlank()) View.GONE else View.VISIBLE
                cardHolder.loadImage(ChannelHelper.resolveLogoUrl(cardHolder.itemView.context, channel))
                cardHolder.itemView.setOnClickListener { onChannelClick.invoke(channel) }
                cardHolder.itemView.isLongClickable = true
                // Returning true consumes the long press, so no ordinary click follows it.
                cardHolder.itemView.setOnLongClickListener {
                    onChannelLongClick.invoke(channel)
                    true
                }
                cardHolder.itemView.isFocusable = true
                cardHolder.itemView.isClickable = true
            }

            is ProgrammeRow -> {
                // Programme times are Unix seconds, as the multiplication by 1000 for Date shows,
                // so "now" is taken in seconds to compare with them.
                val now = System.currentTimeMillis() / 1000L
                val cardHolder = holder as ChannelCardViewHolder
                cardHolder.nameView.text = u.title
                val start = u.startUnix
                val end = u.endUnix
                val timeRange = dateTimeFormat.format(Date(start * 1000L)) + " – " +
                    timeFormat.format(Date(end * 1000L))
                val isCatchup = u.isCatchup
                // Catch-up takes precedence over live. LIVE NOW needs start <= now < end, so with
                // start 1000 and end 4600, a "now" of 4600 gets no badge.
                val badge = if (isCatchup) {
                    " • CATCH UP"
                } else if (now < end && start <= now) {
                    " • LIVE NOW"
                } else {
                    ""
                }
                val sourceLabel = u.playlistLabel
                val channelName = u.channelName
                // With a channel "News" and a playlist label "Main" this gives "News (Main)"; a
                // blank label leaves just "News".
                val source = if (!sourceLabel.isBlank()) "$channelName ($sourceLabel)" else channelName
                val subtitleView = cardHolder.subtitleView
                subtitleView.text = timeRange + badge + "  •  " + source
                subtitleView.visibility = View.VISIBLE
                val channel = u.channel
                // A programme without a channel passes a null URL to loadImage.
                cardHolder.loadImage(
                    if (channel != null) ChannelHelper.resolveLogoUrl(cardHolder.itemView.context, channel) else null
                )
                // The click passes the whole ProgrammeRow, while a long press, when allowed,
                // passes only its channel.
                cardHolder.itemView.setOnClickListener { onStreamClick.invoke(u) }
                // Catch-up programmes offer no channel long-press action.
                if (channel != null && !isCatchup) {
                    cardHolder.itemView.isLongClickable = true
                    cardHolder.itemView.setOnLongClickListener {
                        onChannelLongClick.invoke(channel)
                        true
                    }
                } else {
                    cardHolder.itemView.setOnLongClickListener(null)
                    cardHolder.itemView.isLongClickable = false
                }
                cardHolder.itemView.isFocusable = true
                cardHolder.itemView.isClickable = true
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Suppose the old list is a fully unchanged prefix of the new list. Then rows are swapped with
     * only an insert notification, for example [a,b] to [a,b,c] gives notifyItemRangeInserted(2,
     * 1). Equal lists notify nothing. A shorter list, or any changed row in the prefix, goes
     * through the diff.
     */
    fun submitRows(list: List<SearchRow>) {
        val old = rows
        val targetSize = list.size
        // When the new list only appends to an unchanged prefix, skip the diff.
        if (targetSize >= old.size) {
            var i = 0
            // The counter i runs in step with the ascending indices, so each old row is compared
            // with the new row at the same position, and all stops at the first mismatch. An empty
            // old list passes at once.
            val sameBlock = old.indices.all { old[it] == list[i++] }
            if (sameBlock) {
                rows = list
                if (targetSize > old.size) {
                    notifyItemRangeInserted(old.size, targetSize - old.size)
                }
                return
            }
        }

        // The diff is computed from the old and new lists before rows is replaced. rows must hold
        // the new list before dispatchUpdatesTo, so that counts and binds during the updates see
        // it. calculateDiff runs on the calling thread.
        val diff = DiffUtil.calculateDiff(ListDiffCallback(old, list, this, 1))
        rows = list
        diff.dispatchUpdatesTo(this)
    }

    /** The diff's content check (ListDiffCallback kind 1): equal rows show the same contents. */
    fun sameContents(oldRow: SearchRow, newRow: SearchRow): Boolean = oldRow == newRow

    /**
     * The lookup uses isSameRow identity rather than equals, so a row whose contents changed is
     * still found; the result is -1 when no row matches.
     */
    fun indexOfRow(row: SearchRow): Int = rows.indexOfFirst { isSameRow(it, row) }

    /**
     * Only PlaylistHeaderRow is skipped; a DayHeaderRow counts as a result. Out-of-range bounds
     * are clamped. An empty list, or start past end, returns -1. The default end is read from rows
     * at call time.
     */
    fun findFirstNonHeader(start: Int = 0, end: Int = rows.lastIndex): Int {
        val safeStart = if (start < 0) 0 else start
        val last = rows.lastIndex
        val safeEnd = if (end > last) last else end
        for (index in safeStart..safeEnd) {
            if (rows[index] !is PlaylistHeaderRow) {
                return index
            }
        }
        return -1
    }

    /**
     * Replaces any focus or key listener already on the item view; it is called from
     * onCreateViewHolder so that each holder is wired once.
     */
    fun attachFocusHandlers(holder: RecyclerView.ViewHolder) {
        holder.itemView.setOnFocusChangeListener(FocusChangeDispatcher(holder, 6, this))
        holder.itemView.setOnKeyListener(RemoteKeyListener(holder, 12, this))
    }

    /**
     * View type values must stay distinct; values 3 and 4 are not used here.
     */
    companion object {
        private const val VIEW_PLAYLIST_HEADER = 0
        private const val VIEW_CHANNEL = 1
        private const val VIEW_PROGRAMME = 2
        private const val VIEW_QUERY = 5
        private const val VIEW_GROUP = 6
        private const val VIEW_SERIES_HEADER = 7

        /**
         * This is row identity, not content equality. Different row classes are never the same,
         * and any two footers always are.
         */
        @JvmStatic
        fun isSameRow(u: SearchRow, u2: SearchRow): Boolean = when {
            u is GroupRow && u2 is GroupRow -> {
                if (u.group.playlistId != u2.group.playlistId) false
                else u.group.categoryId == u2.group.categoryId
            }

            u is ChannelRow && u2 is ChannelRow -> {
                if (u.channel.playlistId != u2.channel.playlistId) false
                else u.channel.streamId == u2.channel.streamId
            }

            u is ProgrammeRow && u2 is ProgrammeRow -> {
                // Programme identity uses the channel's playlist and stream, the start time, the
                // title and the catch-up flag. Two programmes without a channel compare null to
                // null and so pass the first two checks.
                if (u.channel?.playlistId != u2.channel?.playlistId) false
                else if (u.channel?.streamId != u2.channel?.streamId) false
                else if (u.startUnix != u2.startUnix) false
                else if (u.title != u2.title) false
                else u.isCatchup == u2.isCatchup
            }

            u is PlaylistHeaderRow && u2 is PlaylistHeaderRow -> u.label == u2.label

            u is DayHeaderRow && u2 is DayHeaderRow -> {
                // The label and the catch-up flag together identify a day header, so the same day
                // label in a catch-up section and in a live section gives two distinct rows.
                if (u.label != u2.label) false
                else u.isCatchup == u2.isCatchup
            }

            u is RecentSearch && u2 is RecentSearch -> u.query == u2.query

            u is FurtherAheadRow && u2 is FurtherAheadRow -> true
            else -> false
        }
    }
}
