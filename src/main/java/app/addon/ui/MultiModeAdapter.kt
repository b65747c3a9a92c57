/*
 * One RecyclerView adapter serves two lists, fixed at construction: addon provider rows and a
 * channel's EPG programmes. Its four untyped callback slots and dataSource change meaning by mode.
 * In settings mode they hold the toggle dispatcher, the move-up, move-down and remove lambdas, and
 * the row list. In EPG mode they hold the channel, the programme list, the date and time
 * formatters, and the LiveTvController. Item count, creation and binding all switch on mode. EPG
 * holders remember what they were last styled for, so repeated binds skip redundant restyling.
 */
package app.addon.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cast.ClickDispatcher
import app.cast.ClickHandler
import app.home.channels.ProgrammeRowClickListener
import app.home.channels.LiveTvController
import app.remote.ActionDispatcher
import app.ui.AppearanceHelper
import app.ui.ChannelKind
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Adapter for the addon settings (mode 0) and EPG (mode 1) lists. Each mode supplies different
 * bindings over the same RecyclerView infrastructure.
 */
class MultiModeAdapter private constructor(
    val mode: Int,
    var primaryCallback: Any?,
    var secondaryCallback: Any?,
    val tertiaryCallback: Any?,
    val quaternaryCallback: Any?,
    var dataSource: Any?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Settings mode puts the toggle, move-up, move-down and remove callbacks in the four slots and
     * the rows in dataSource. The move and remove callbacks are AddonUrlAction instances.
     */
    constructor(
        onToggle: ActionDispatcher,
        onMoveUp: (String) -> Unit,
        onMoveDown: (String) -> Unit,
        onRemove: (String) -> Unit
    ) : this(MODE_SETTINGS, onToggle, onMoveUp, onMoveDown, onRemove, emptyList<AddonRow>()) {
        // Stable ids come from getItemId's lowercased URL hash, so rows keep their identity across
        // reorders. URLs that differ only in case share an id.
        setHasStableIds(true)
    }

    /**
     * Starts with no channel and an empty programme list, so the item count is 0 until
     * setChannelAndProgrammes runs. The start formatter shows weekday, day, month and time, while
     * the end formatter shows time only.
     */
    constructor(controller: LiveTvController) : this(
        MODE_EPG,
        null,
        emptyList<EpgProgrammeEntity>(),
        SimpleDateFormat("EEE d MMM · HH:mm", Locale.getDefault()),
        SimpleDateFormat("HH:mm", Locale.getDefault()),
        controller
    )

    /** EPG mode: shows [programmes] of [channel] (stored in the EPG slots) and redraws the list. */
    fun setChannelAndProgrammes(channel: Channel, programmes: List<EpgProgrammeEntity>) {
        primaryCallback = channel
        secondaryCallback = programmes
        // The whole list is replaced without diffing, so every row rebinds.
        notifyDataSetChanged()
    }

    /**
     * In EPG mode the count comes from secondaryCallback, which holds the programmes, not from
     * dataSource.
     */
    override fun getItemCount(): Int = when (mode) {
        MODE_SETTINGS -> (dataSource as List<*>).size
        else -> (secondaryCallback as List<*>).size
    }

    override fun getItemId(position: Int): Long = when (mode) {
        // The string hash is widened to Long. EPG mode does not set stable ids and falls back to
        // the default id.
        MODE_SETTINGS -> ((dataSource as List<*>)[position] as AddonRow).url.lowercase().hashCode().toLong()
        else -> super.getItemId(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (mode) {
            MODE_SETTINGS -> bindSettings(holder as SettingsViewHolder, (dataSource as List<*>)[position] as AddonRow)
            else -> bindEpg(holder as EpgViewHolder, (secondaryCallback as List<*>)[position] as EpgProgrammeEntity)
        }
    }

    /**
     * Fills one provider row and chains horizontal D-pad focus across toggle row, move-up,
     * move-down and remove. Move buttons that cannot act are skipped in the chain.
     */
    private fun bindSettings(vh: SettingsViewHolder, row: AddonRow) {
        val toggle = primaryCallback as ActionDispatcher
        @Suppress("UNCHECKED_CAST")
        val onMoveUp = secondaryCallback as (String) -> Unit
        @Suppress("UNCHECKED_CAST")
        val onMoveDown = tertiaryCallback as (String) -> Unit
        @Suppress("UNCHECKED_CAST")
        val onRemove = quaternaryCallback as (String) -> Unit

        // Unreachable providers show their URL in place of the name. Disabled providers are dimmed
        // to 45% opacity.
        vh.title.text = if (row.reachable) row.name else row.url
        vh.title.alpha = if (row.enabled) 1f else 0.45f

        val host = row.host
        // Both branches set visibility, so a recycled view never keeps a stale host line.
        if (host.isNullOrBlank()) {
            vh.subtitle.visibility = View.GONE
        } else {
            vh.subtitle.visibility = View.VISIBLE
            vh.subtitle.text = host
        }

        vh.toggle.isChecked = row.enabled
        vh.itemView.isFocusable = true
        vh.itemView.isClickable = true
        // The listener is replaced on every bind, so it always carries the current row and holder.
        vh.itemView.setOnClickListener(ClickDispatcher(toggle, row, vh, 7))
        vh.itemView.nextFocusLeftId = R.id.btnRemove
        // Example: if the row cannot move up but can move down, right goes to btnMoveDown. If it
        // can do neither, right goes to btnRemove.
        vh.itemView.nextFocusRightId = when {
            row.canMoveUp -> R.id.btnMoveUp
            row.canMoveDown -> R.id.btnMoveDown
            else -> R.id.btnRemove
        }
        // The summary view acts as the move-up button, going by its focus ids. When the row cannot
        // move up, it is dimmed to 30% and dropped from focus.
        vh.summary.apply {
            alpha = if (row.canMoveUp) 1f else 0.3f
            isFocusable = row.canMoveUp
            isClickable = row.canMoveUp
            nextFocusLeftId = R.id.toggleProvider
            nextFocusRightId = if (row.canMoveDown) R.id.btnMoveDown else R.id.btnRemove
            setOnClickListener(ClickHandler(row, 4, onMoveUp))
        }
        // The hint view acts as the move-down button. Its left neighbour falls back to the toggle
        // when move-up is unavailable.
        vh.hint.apply {
            alpha = if (row.canMoveDown) 1f else 0.3f
            isFocusable = row.canMoveDown
            isClickable = row.canMoveDown
            nextFocusLeftId = if (row.canMoveUp) R.id.btnMoveUp else R.id.toggleProvider
            nextFocusRightId = R.id.btnRemove
            setOnClickListener(ClickHandler(row, 5, onMoveDown))
        }
        // The value view acts as the remove button and is always active. Left focus goes to the
        // nearest available move button, or else to the toggle.
        vh.value.apply {
            nextFocusLeftId = when {
                row.canMoveDown -> R.id.btnMoveDown
                row.canMoveUp -> R.id.btnMoveUp
                else -> R.id.toggleProvider
            }
            setOnClickListener(ClickHandler(onRemove, 6, row))
        }
    }

    /**
     * Styles and fills one programme row. Live and ended state are computed from the clock at bind
     * time.
     */
    private fun bindEpg(vh: EpgViewHolder, programme: EpgProgrammeEntity) {
        // With no channel set, the row is left unbound.
        val channel = primaryCallback as Channel? ?: return
        val ctx = vh.itemView.context
        // Programme times are Unix seconds. Live is half-open: with start 1000 and end 4600, now
        // 4600 counts as ended and not live.
        val nowSec = System.currentTimeMillis() / 1000L
        val isLive = nowSec in programme.startUnix until programme.endUnix
        val isEnded = programme.endUnix <= nowSec
        val tv = dataSource as LiveTvController
        val st = tv.theme
        val accent = tv.accentColor()

        // Restyle only when the theme, live state or accent changed.
        val state = Triple(st.style, isLive, accent)
        // Triple equality is structural, so rebinding with the same style, live flag and accent
        // skips the whole colour block.
        if (vh.boundEntry != state) {
            vh.boundEntry = state
            // Margins and padding depend only on style, so a change in live state or accent alone
            // does not redo them.
            val bk = vh.boundKind != st.style
            if (bk) {
                vh.boundKind = st.style
                (vh.itemView.layoutParams as? RecyclerView.LayoutParams)?.let { p ->
                    when (st.style) {
                        ChannelKind.MODERN -> p.setMargins(DisplayHelper.dp(ctx, 12), DisplayHelper.dp(ctx, 5), DisplayHelper.dp(ctx, 12), DisplayHelper.dp(ctx, 5))
                        ChannelKind.BROADCAST -> p.setMargins(0, 0, 0, 0)
                        ChannelKind.GLASS, ChannelKind.MATTE -> p.setMargins(DisplayHelper.dp(ctx, 10), DisplayHelper.dp(ctx, 3), DisplayHelper.dp(ctx, 10), DisplayHelper.dp(ctx, 3))
                        ChannelKind.STANDARD -> p.setMargins(DisplayHelper.dp(ctx, 12), DisplayHelper.dp(ctx, 4), DisplayHelper.dp(ctx, 12), DisplayHelper.dp(ctx, 4))
                        ChannelKind.MATTE_LAYERED -> p.setMargins(0, 0, 0, 0)
                    }
                    // Assigning the params back makes the view pick up the new margins.
                    vh.itemView.layoutParams = p
                }
                val (px, py) = when (st.style) {
                    ChannelKind.MODERN -> 14 to 14
                    ChannelKind.BROADCAST -> 16 to 13
                    ChannelKind.GLASS, ChannelKind.MATTE -> 15 to 12
                    ChannelKind.STANDARD -> 15 to 13
                    ChannelKind.MATTE_LAYERED -> 14 to 11
                }
                // The dp value is truncated to whole pixels. For example, 14 dp at density 2.0
                // gives 28 px.
                val hpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (px).toFloat(), ctx.resources.displayMetrics).toInt()
                val vpx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (py).toFloat(), ctx.resources.displayMetrics).toInt()
                vh.itemView.setPadding(hpx, vpx, hpx, vpx)
            }

            // Progress bar tint; dark ink on a light accent for live rows of themes that ask for it
            val barTint = if (AppearanceHelper.isMatteStyle(st.style) && isLive && Color.luminance(accent) > 0.5) {
                // Applies only to styles where isMatteStyle is true, on live rows whose accent is
                // light. A white accent has luminance 1.0 and gets the dark ink.
                INK_ON_ACCENT
            } else {
                accent
            }
            // The drawable was mutated when the holder was created, so this tint affects only this
            // row's bar.
            vh.progressBar.progressDrawable?.setTint(barTint)

            // Row background and text colors per theme and live state.
            when (st.style) {
                ChannelKind.MODERN -> {
                    vh.itemView.background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        // The radius is truncated to whole pixels before it is used as a float.
                        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (14).toFloat(), ctx.resources.displayMetrics).toInt().toFloat()
                        if (isLive) {
                            // Keeps the accent's RGB and sets alpha to 0x24, about 14%. For
                            // example, 0xFF2196F3 becomes 0x242196F3.
                            setColor((accent and 0x00FFFFFF) or 0x24000000)
                            setStroke(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (1).toFloat(), ctx.resources.displayMetrics).toInt(), accent)
                        } else {
                            setColor(Color.parseColor("#FF151B1F"))
                            setStroke(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (1).toFloat(), ctx.resources.displayMetrics).toInt(), Color.parseColor("#1AFFFFFF"))
                        }
                    }
                    vh.timeView.setTextColor(if (isLive) accent else COL_TIME)
                    vh.titleView.setTextColor(Color.WHITE)
                    vh.descriptionView.setTextColor(COL_DESC)
                }
                ChannelKind.GLASS, ChannelKind.MATTE -> {
                    // Live glass and matte rows switch to the dark text colours over the
                    // background from createChannelBackground.
                    vh.itemView.background = LiveTvController.createChannelBackground(tv, st.style, isLive, accent, ctx)
                    if (isLive) {
                        vh.timeView.setTextColor(COL_LIVE_PRIMARY)
                        vh.titleView.setTextColor(COL_LIVE_PRIMARY)
                        vh.descriptionView.setTextColor(COL_LIVE_SEC)
                    } else {
                        vh.timeView.setTextColor(COL_TIME)
                        vh.titleView.setTextColor(Color.WHITE)
                        vh.descriptionView.setTextColor(COL_DESC)
                    }
                }
                ChannelKind.BROADCAST, ChannelKind.STANDARD, ChannelKind.MATTE_LAYERED -> {
                    vh.itemView.background = LiveTvController.createChannelBackground(tv, st.style, isLive, accent, ctx)
                    vh.timeView.setTextColor(if (isLive) accent else COL_TIME)
                    vh.titleView.setTextColor(Color.WHITE)
                    vh.descriptionView.setTextColor(COL_DESC)
                }
            }
        }

        // Fonts only reapply when scale or Bold Text state changes.
        if (vh.boundFontScale != tv.fontScale || vh.boundBold != tv.condensedText) {
            // Tracked apart from the style state, so scale or bold changes apply even when colours
            // are unchanged. A fresh holder's 0f applies sizes on its first bind for any nonzero
            // scale. At scale 1.2 the title becomes 18 sp.
            vh.boundFontScale = tv.fontScale
            vh.boundBold = tv.condensedText
            vh.timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f * tv.fontScale)
            vh.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f * tv.fontScale)
            // Only the title follows condensedText. The time text stays bold from creation.
            vh.titleView.setTypeface(null, if (tv.condensedText) Typeface.BOLD else Typeface.NORMAL)
            vh.descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f * tv.fontScale)
        }

        val dateFmt = tertiaryCallback as SimpleDateFormat
        val timeFmt = quaternaryCallback as SimpleDateFormat
        vh.timeView.text = buildString {
            // Seconds are multiplied by 1000 to get Date milliseconds.
            append(dateFmt.format(Date(programme.startUnix * 1000))).append(" – ").append(timeFmt.format(Date(programme.endUnix * 1000)))
            // LIVE NOW takes precedence. CATCH-UP appears only on ended programmes of channels
            // whose tvArchive is above 0. Upcoming programmes get no tag.
            when {
                isLive -> append("  •  LIVE NOW")
                isEnded && channel.tvArchive > 0 -> append("  •  CATCH-UP")
            }
        }
        vh.titleView.text = programme.title
        val desc = programme.description
        // Visibility is set in both branches so recycled rows do not keep an old description.
        if (desc.isNullOrBlank()) {
            vh.descriptionView.visibility = View.GONE
        } else {
            vh.descriptionView.text = programme.description
            vh.descriptionView.visibility = View.VISIBLE
        }

        // The duration check rules out division by zero or a negative span. With start 1000, end
        // 4600 and now 2800, progress is 0.5 and the bar shows 50.
        if (isLive && programme.endUnix > programme.startUnix) {
            val progress = ((nowSec - programme.startUnix).toFloat() / (programme.endUnix - programme.startUnix)).coerceIn(0f, 1f)
            vh.progressBar.visibility = View.VISIBLE
            vh.progressBar.progress = (progress * 100).toInt()
        } else {
            vh.progressBar.visibility = View.GONE
        }

        // The listener captures the live and ended flags from this bind. A row keeps them until it
        // is bound again.
        vh.itemView.setOnClickListener(
            ProgrammeRowClickListener(isLive, tv, channel, isEnded, programme)
        )
        // A long press opens the channel's options, as it does on the channel list.
        vh.itemView.setOnLongClickListener {
            // Returning true consumes the long press, so no click follows it.
            tv.onChannelLongPress(channel)
            true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (mode) {
        MODE_SETTINGS -> {
            LayoutInflater.from(parent.context).inflate(R.layout.item_addon_provider, parent, false).also {
                // Relayout runs once per inflated view, not on every bind.
                DisplayHelper.relayoutControlRow(it)
            }.let(::SettingsViewHolder)
        }

        else -> {
            val ctx = parent.context
            val root = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                // The root takes clicks and D-pad focus. It is not focusable in touch mode, so a
                // tap acts right away instead of first taking focus.
                isClickable = true
                isLongClickable = true
                isFocusable = true
                isFocusableInTouchMode = false
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            val timeTv = TextView(ctx).apply {
                // These base sizes equal bindEpg's sizes at scale 1, and bindEpg overwrites them
                // whenever scale or bold differ from the holder's cached values.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTypeface(null, Typeface.BOLD)
            }
            val titleTv = TextView(ctx).apply {
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setTypeface(null, Typeface.BOLD)
                setPadding(0, DisplayHelper.dp(ctx, 3), 0, DisplayHelper.dp(ctx, 3))
            }
            val descTv = TextView(ctx).apply {
                setTextColor(Color.parseColor("#B3FFFFFF"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
            }
            val progressBar = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal).apply {
                // A maximum of 100 matches the percentage that bindEpg writes.
                max = 100
                // Mutating gives each bar its own drawable state, so per-row tints do not leak
                // between bars.
                progressDrawable = progressDrawable?.mutate()
            }

            root.addView(timeTv)
            root.addView(titleTv)
            root.addView(descTv)
            root.addView(
                progressBar,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayHelper.dp(ctx, 4)).apply {
                    topMargin = DisplayHelper.dp(ctx, 8)
                }
            )
            // The holder keeps direct references, so binding needs no view lookups.
            EpgViewHolder(root, timeTv, titleTv, descTv, progressBar)
        }
    }

    /**
     * Mode values match the slot layouts the constructors set. Colours are ARGB: COL_TIME is white
     * at 0x99 alpha (about 60%), and COL_DESC is white at 0xB3 (about 70%).
     */
    private companion object {
        const val MODE_SETTINGS = 0
        const val MODE_EPG = 1
        const val INK_ON_ACCENT = 0xFF11141A.toInt()
        const val COL_TIME = 0x99FFFFFF.toInt()
        const val COL_DESC = 0xB3FFFFFF.toInt()
        const val COL_LIVE_PRIMARY = 0xFF11141A.toInt()
        const val COL_LIVE_SEC = 0xFF3F4754.toInt()
    }
}

/** One programme row of the channel's EPG list. */
class EpgViewHolder(
    view: android.view.View,
    val timeView: TextView,
    val titleView: TextView,
    val descriptionView: TextView,
    val progressBar: ProgressBar,
) : RecyclerView.ViewHolder(view) {
    /** The (style, live, accent) the row was last styled for. */
    var boundEntry: Any? = null
    /**
     * The style whose margins and padding were last applied. Null on a fresh holder, so the first
     * styled bind sets the layout.
     */
    var boundKind: ChannelKind? = null
    /**
     * The scale and bold state the text sizes and typeface were last applied with.
     */
    var boundFontScale = 0f
    var boundBold = false
}
