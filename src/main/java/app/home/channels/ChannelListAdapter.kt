/*
 * Builds and binds the rows of the live TV channel list. onCreateViewHolder assembles each row in
 * code: a logo, a column holding title, subtitle and a thin progress bar, and a chevron.
 * onBindViewHolder reads the preview channel, theme style, accent colour, font settings and EPG
 * map from the owning LiveTvController. It records on the holder what it last applied, so margins,
 * backgrounds and text sizes are redone only when their inputs change. Row and chevron clicks go
 * to ChannelClickListener with modes 0 and 1, and a long press goes to ItemLongClickListener.
 */
package app.home.channels

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.ItemLongClickListener
import app.ui.AppearanceHelper
import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper

class ChannelListAdapter(
    val owner: LiveTvController
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new list does not notify the RecyclerView by itself; counts, ids and binds all
     * read whatever list is current.
     */
    var channels: List<Channel> = emptyList()

    init {
        // Stable ids let RecyclerView match rows across list changes, so getItemId must give each
        // playlist and stream pair its own id.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = channels.size

    override fun getItemId(position: Int): Long {
        // A position outside the current list returns NO_ID instead of throwing.
        val ch = channels.getOrNull(position) ?: return RecyclerView.NO_ID
        // Playlist id in the high bits, stream id in the low 32 bits.
        return (ch.playlistId shl 32) xor (ch.streamId.toLong() and 0xFFFFFFFFL)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder is the only source of holders and it always
        // returns a ChannelRowHolder.
        val holder = holder as ChannelRowHolder
        val owner = this.owner
        val logo = holder.logo
        owner.applyIconBackground(logo)
        val channel = channels[position]
        val context = holder.itemView.context
        val preview = owner.previewChannel
        // Both ids must match, so a channel with the same stream id in a different playlist is not
        // marked as the playing preview.
        val isActive = owner.previewActive && preview != null &&
            preview.streamId == channel.streamId &&
            preview.playlistId == channel.playlistId
        val theme = owner.theme
        val style = theme.style
        val accent = owner.accentColor()
        // Triple equality compares all three values, so a recycled holder that already shows this
        // style, active state and accent skips every background and colour step below.
        val bindKey = Triple(style, isActive, accent)
        val stateChanged = holder.lastState != bindKey
        val progress = holder.progress
        val chevron = holder.chevron
        val title = holder.title
        val subtitle = holder.subtitle
        if (stateChanged) {
            holder.lastState = bindKey
            // Layout, padding and chevron background depend only on the style.
            if (holder.lastKind != style) {
                // Style is tracked apart from the full key, so margins, padding and the chevron
                // background are rebuilt only on a style change, not when the active state or
                // accent changes.
                holder.lastKind = style
                (holder.itemView.layoutParams as? RecyclerView.LayoutParams)?.let { params ->
                    when (style.ordinal) {
                        0 -> params.setMargins(
                            DisplayHelper.dpToPx(context, 12), DisplayHelper.dpToPx(context, 4),
                            DisplayHelper.dpToPx(context, 12), DisplayHelper.dpToPx(context, 4)
                        )
                        1 -> params.setMargins(0, 0, 0, 0)
                        2, 3 -> params.setMargins(
                            DisplayHelper.dpToPx(context, 10), DisplayHelper.dpToPx(context, 3),
                            DisplayHelper.dpToPx(context, 10), DisplayHelper.dpToPx(context, 3)
                        )
                        4 -> params.setMargins(
                            DisplayHelper.dpToPx(context, 12), DisplayHelper.dpToPx(context, 4),
                            DisplayHelper.dpToPx(context, 12), DisplayHelper.dpToPx(context, 4)
                        )
                        5 -> params.setMargins(0, 0, 0, 0)
                    }
                    // Setting the params again makes the view re-layout with the new margins.
                    holder.itemView.layoutParams = params
                }
                // Any ordinal outside 0 to 5 throws here, so a new style needs a branch in this
                // when.
                val (padXDp, padYDp) = when (style.ordinal) {
                    0 -> 12 to 10
                    1 -> 14 to 11
                    2, 3 -> 14 to 10
                    4 -> 13 to 10
                    5 -> 12 to 9
                    else -> throw NoWhenBranchMatchedException()
                }
                val padX = DisplayHelper.dpToPx(context, padXDp)
                val padY = DisplayHelper.dpToPx(context, padYDp)
                holder.itemView.setPadding(padX, padY, padX, padY)
                // Only styles 4 and 0 get a chevron background; null clears one left by an earlier
                // style on a recycled row.
                val chevronBg: GradientDrawable? = when (style.ordinal) {
                    4 -> GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = DisplayHelper.dpToPx(context, 10).toFloat()
                        setColor(0x1FFFFFFF)
                        setStroke(DisplayHelper.dpToPx(context, 1), 0x26FFFFFF)
                    }
                    0 -> GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = DisplayHelper.dpToPx(context, 10).toFloat()
                        setColor(0x1AFFFFFF)
                    }
                    else -> null
                }
                chevron.background = chevronBg
            }

            // Icon-dependent tints only change with the active bind key.
            val iconTint = if (AppearanceHelper.isMatteStyle(style) && isActive &&
                ColorUtils.calculateLuminance(accent) > 0.5) 0xFF11141A.toInt() else accent
            // The progress drawable was mutated when the row was built, so this tint changes only
            // this row's bar.
            progress.progressDrawable?.setTint(iconTint)

            // Style 0 builds its row background inline, while every other style asks the owner's
            // createRowBackground for it.
            when (style.ordinal) {
                0 -> {
                    val row = holder.itemView
                    val rowBg = GradientDrawable()
                    rowBg.shape = GradientDrawable.RECTANGLE
                    // The radius is rounded down to whole pixels before use.
                    rowBg.cornerRadius = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 14f, context.resources.displayMetrics
                    ).toInt().toFloat()
                    if (isActive) {
                        // Keeps the accent's RGB and swaps in alpha 0x24: accent 0xFF2196F3 gives
                        // a fill of 0x242196F3.
                        rowBg.setColor((accent and 0x00FFFFFF) or 0x24000000)
                        rowBg.setStroke(
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics
                            ).toInt(),
                            accent
                        )
                    } else {
                        rowBg.setColor(Color.parseColor("#FF151B1F"))
                        rowBg.setStroke(
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics
                            ).toInt(),
                            Color.parseColor("#18FFFFFF")
                        )
                    }
                    row.background = rowBg
                    title.setTextColor(if (isActive) accent else Color.WHITE)
                    subtitle.setTextColor(0xB3FFFFFF.toInt())
                    chevron.setTextColor(accent)
                }
                1 -> {
                    holder.itemView.background = owner.createRowBackground(style, isActive, accent, context)

                    title.setTextColor(if (isActive) accent else Color.WHITE)
                    subtitle.setTextColor(0xB3FFFFFF.toInt())
                    // Same masking as the row fill, with alpha 0xC8: accent 0xFF2196F3 gives
                    // 0xC82196F3.
                    chevron.setTextColor((0xC8 shl 24) or (accent and 0x00FFFFFF))
                }
                2, 3 -> {
                    val glassRow = holder.itemView
                    glassRow.background = owner.createRowBackground(style, isActive, accent, context)

                    // Unlike the other styles, active rows in styles 2 and 3 use fixed dark text
                    // and chevron colours rather than the accent.
                    if (isActive) {
                        title.setTextColor(0xFF11141A.toInt())
                        subtitle.setTextColor(0xFF3F4754.toInt())
                        chevron.setTextColor(0xFF11141A.toInt())
                    } else {
                        title.setTextColor(Color.WHITE)
                        subtitle.setTextColor(0xB3FFFFFF.toInt())
                        chevron.setTextColor(0xA6FFFFFF.toInt())
                    }
                }
                4 -> {
                    holder.itemView.background = owner.createRowBackground(style, isActive, accent, context)
                    // In style 4 the accent appears only on the active row's chevron; the title
                    // uses a fixed colour in both states.
                    title.setTextColor(if (!isActive) 0xFFF8FAFC.toInt() else Color.WHITE)
                    subtitle.setTextColor(0xB3FFFFFF.toInt())
                    chevron.setTextColor(if (!isActive) 0xB3FFFFFF.toInt() else accent)
                }
                5 -> {
                    val minRow = holder.itemView
                    minRow.background = owner.createRowBackground(style, isActive, accent, context)

                    title.setTextColor(if (isActive) accent else Color.WHITE)
                    subtitle.setTextColor(0xB3FFFFFF.toInt())
                    chevron.setTextColor(accent)
                }
            }
        }

        // Font settings are cached apart from the bind key, so a size or weight change reaches
        // rows whose style, active state and accent did not change. Example: a scale of 1.2 gives
        // an 18sp title.
        if (holder.lastTitleSize != owner.channelsFontSize ||
            holder.lastTitleBold != owner.channelsFontBold) {
            holder.lastTitleSize = owner.channelsFontSize
            holder.lastTitleBold = owner.channelsFontBold
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f * owner.channelsFontSize)
            title.setTypeface(null, if (owner.channelsFontBold) Typeface.BOLD else Typeface.NORMAL)
        }

        // Example: a fontScale of 0.8 gives a 10sp subtitle; condensedText switches it to bold.
        if (holder.lastSubtitleScale != owner.fontScale ||
            holder.lastSubtitleCondensed != owner.condensedText) {
            holder.lastSubtitleScale = owner.fontScale
            holder.lastSubtitleCondensed = owner.condensedText
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f * owner.fontScale)
            subtitle.setTypeface(null, if (owner.condensedText) Typeface.BOLD else Typeface.NORMAL)
        }
        val channelDisplayTitle = owner.localizeName(channel.name)
        // The title is set on every bind, because it depends on the channel and on whether the row
        // is the active preview, which gets a play-triangle prefix.
        title.text = if (isActive) "\u25b6 $channelDisplayTitle" else channelDisplayTitle

        val logoUrl = ChannelHelper.resolveLogoUrl(context, channel)
        // A blank or null URL falls through to the launcher icon, which also serves as placeholder
        // and error image for real URLs.
        if (!logoUrl.isNullOrBlank()) {
            val request = ImageRequest.Builder(logo.context)
                .data(logoUrl)
                .target(logo)
                .apply {
                    placeholder(R.drawable.ic_launcher)
                    error(R.drawable.ic_launcher)
                }
                .build()
            Coil.imageLoader(context).enqueue(request)
        } else {
            // Cancels any load still pending from an earlier bind, so it cannot land later.
            CoilUtils.dispose(logo)
            logo.setImageResource(R.drawable.ic_launcher)
        }

        // The EPG map is keyed by playlist and stream id joined with an underscore, for example
        // "3_7".
        val key = "${channel.playlistId}_${channel.streamId}"
        val epgInfo = owner.epgMap[key]
        val programTitle = epgInfo?.first
        // A missing entry or missing progress counts as 0.
        val progressValue = epgInfo?.second ?: 0f

        if (!programTitle.isNullOrBlank()) {
            subtitle.text = programTitle
            progress.visibility = View.VISIBLE
            // Clamped to 0..1, then scaled to the bar's max of 100 and truncated: 0.456 gives 45,
            // and 1.3 gives 100.
            progress.progress = (progressValue.coerceIn(0f, 1f) * 100).toInt()
        } else {
            subtitle.text = "No programme info"
            // INVISIBLE rather than GONE keeps the bar's 3dp height, so rows with and without
            // guide data stay the same height.
            progress.visibility = View.INVISIBLE
        }

        // Listeners are rebuilt on every bind so a recycled row always acts on the channel it now
        // shows; mode 0 is the row and mode 1 the chevron.
        holder.itemView.setOnClickListener(ChannelClickListener(owner, channel, 0))
        holder.itemView.setOnLongClickListener(ItemLongClickListener(owner, 5, channel))
        chevron.setOnClickListener(ChannelClickListener(owner, channel, 1))
    }

    /**
     * Builds the whole row in code; the adapter uses a single view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isLongClickable = true
            isFocusable = true
            // The row is focusable for remote navigation, but touch does not give it focus first,
            // so one tap clicks it.
            isFocusableInTouchMode = false
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val logo = ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            owner.applyIconBackground(this)
            val pad = DisplayHelper.dpToPx(context, 5)
            setPadding(pad, pad, pad, pad)
        }
        row.addView(logo, LinearLayout.LayoutParams(DisplayHelper.dpToPx(context, 46), DisplayHelper.dpToPx(context, 46)))

        val textColumn = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(DisplayHelper.dpToPx(context, 12), 0, DisplayHelper.dpToPx(context, 8), 0)
        }

        val title = TextView(context).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        textColumn.addView(title)

        val subtitle = TextView(context).apply {
            setTextColor(0xB3FFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, DisplayHelper.dpToPx(context, 2), 0, DisplayHelper.dpToPx(context, 4))
        }
        textColumn.addView(subtitle)

        val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            // Mutating gives this bar its own drawable state, so the per-row tint in
            // onBindViewHolder does not spread to other rows.
            progressDrawable = progressDrawable?.mutate()
        }
        textColumn.addView(progress, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            DisplayHelper.dpToPx(context, 3)
        ))

        // Zero width with weight 1 lets the text column take all the space between the fixed 46dp
        // logo and the 40dp chevron.
        row.addView(textColumn, LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f
        ))

        // The chevron is separately clickable and focusable, so it gets its own click target apart
        // from the row.
        val chevron = TextView(context).apply {
            text = "\u203a"
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = false
        }
        row.addView(chevron, LinearLayout.LayoutParams(
            DisplayHelper.dpToPx(context, 40),
            DisplayHelper.dpToPx(context, 40)
        ))

        return ChannelRowHolder(row, logo, title, subtitle, progress, chevron)
    }
}
