/*
 * Binds one channel row of the guide and keeps its title, logo and programme focus in step with
 * the shared ChannelGuideAdapter. The adapter calls bind and applyState. bind builds a prefixed
 * spannable title through buildRowTitle and buildTitle, and refreshTitle later rebuilds that title
 * by stripping the cached prefix length. Focus arrives through selectProgramme, which writes the
 * focused channel and programme back to the owner, moves the title highlight from the adapter's
 * lastClickedHolder to this holder, and starts the title marquee. The marquee runs scrollTitle,
 * which waits for layout and then starts doScroll after one second. cancelScroll runs before each
 * restart, so each holder has at most one pending runnable or animator.
 */
package app.epg2

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.AppearanceHelper
import app.ui.ChannelKind
import app.ui.AppearanceSelection
import coil.ImageLoader
import coil.imageLoader
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import coil.util.CoilUtils
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.epg.EpgTimelineRowView
import tv.mitalin.iptv.util.DisplayHelper

/**
 * View holder for one channel row of the EPG guide: logo, title and timeline row.
 *
 * Handles marquee-style title scrolling, title prefixes and colours, and
 * programme selection within the timeline row.
 */
class EpgChannelViewHolder(
    val owner: ChannelGuideAdapter,
    view: View,
    val coordinator: ProgressModel,
    val adapter: ChannelGuideAdapter
) : RecyclerView.ViewHolder(view) {

    val logoView = view.findViewById<ImageView>(R.id.channel_logo)
    val nameView = view.findViewById<TextView>(R.id.channel_name_text)
    val titleView = view.findViewById<TextView>(R.id.channel_title_text)
    val titleContainer = view.findViewById<View>(R.id.channel_info)
    val favouriteView = view.findViewById<View>(R.id.channel_favorite)
    val epgContainer = view.findViewById<View>(R.id.channel_epg)

    val timelineRow = view.findViewById<EpgTimelineRowView>(R.id.epg_row)

    // State
    var imageCached = false
    /**
     * Stays -1 until something outside this class assigns it.
     */
    var lastRowIndex = -1

    /**
     * Cached from the last buildRowTitle so refreshTitle can rebuild the prefixes without the row
     * data.
     */
    private var selected = false
    private var favourite = false

    var focusedIndex = -1

    /**
     * Character count of the symbol prefixes in the current title. For a favourite that is also
     * selected, "★ " plus "▶ " gives 4.
     */
    private var prefixLength = 0

    /**
     * Default colours, replaced in applyState once the style is known.
     */
    private var normalColor = ChannelGuideAdapter.accentColor
    private var highlightColor = ChannelGuideAdapter.primaryColor
    /**
     * Starts as a fresh AppearanceSelection, so the first applyState with any different mode
     * applies the style.
     */
    private var boundState = AppearanceSelection()
    var titleHighlighted = false

    /**
     * Both ids stay -1 until bound; isBoundTo compares them, and applyState only rebuilds the
     * title when channelId is at least 0.
     */
    var channelId = -1
    var boundPlaylistId: Long = -1

    /**
     * The pending title-scroll post and the running marquee; cancelScroll clears both.
     */
    var scrollRunnable: Runnable? = null
    var scrollAnimator: ValueAnimator? = null
    /**
     * Last value pushed to favouriteView.isSelected. A null start makes the first updateSelected
     * call always apply.
     */
    var lastSelected: Boolean? = null
    var lastHighlighted: Boolean? = null
    var lastFavourite: Boolean? = null
    var title: String? = null
    /** The logo URL this holder was last bound to. */
    var logoUrl: String? = null

    var lastCatchupVisibility = -1
    var lastTitleVisibility = -1
    var startFraction = -1f
    var endFraction = -1f

    /**
     * Created once per holder from the item view's context.
     */
    internal val epgHelper = GroupSettingsStore(itemView.context)

    var titleText: SpannableStringBuilder? = null

    /**
     * The item view itself takes no focus; focusProgramme gives focus to timelineRow instead.
     */
    init {
        itemView.isFocusable = false
        itemView.isFocusableInTouchMode = false

        // Each callback object keeps this holder and an index that chooses its action. They are
        // handed to the row once here, so they live as long as the holder.
        val segmentFocused = EpgTimelineCallback(this, 0)

        val segmentClicked = EpgTimelineCallback(this, 1)
        val segmentLongFocused = CatchupStateAction(this, 2)

        val exitLeft = owner.onExitLeftFn
        val verticalMove = SelectionShiftAction(this)
        val leftDown = HolderActionLambda(this, 1)
        val rightDown = EpgTimelineCallback(this, 2)
        val rightUp = CatchupStateAction(this, 3)
        val downAction = RowHolderLambda(this)
        val upAction = HolderActionLambda(this, 0)
        val enterPress = CatchupStateAction(this, 0)
        val catchUpDown = CatchupStateAction(this, 1)
        val swipeUp = ChannelRowClickLambda(owner, this, 0)
        val swipeDown = ChannelRowClickLambda(owner, this, 1)
        val onPlayback = ChannelRowClickLambda(owner, this, 2)

        // The row keeps this callbacks object, so recycling the holder does not need to register
        // them again.
        timelineRow.setCallbacks(
            EpgCallbacks(
                onSegmentFocused = segmentFocused,
                onSegmentClicked = segmentClicked,
                onSegmentLongClicked = segmentLongFocused,
                onExitLeft = exitLeft,
                onHorizontalShift = verticalMove,
                onVerticalMove = leftDown,
                onLeftDown = rightDown,
                onLeftUp = rightUp,
                onLeftAction = downAction,
                onLeftUpAction = upAction,
                onLeftHoldTimer = enterPress,
                onLeftReset = catchUpDown,
                onEnterPastCatchup = swipeUp,
                onRequestEarlierPast = swipeDown,
                onRequestLaterWindow = onPlayback
            )
        )
    }

    /**
     * Reapplies visuals only when owner.displayMode differs from the mode last applied. Theme or
     * style changes redo backgrounds, sizes and colours, and logo-mode changes redo only the logo
     * style.
     */
    fun applyState() {
        val state = owner.displayMode
        // Equal modes mean nothing changes, so rebinding a holder under the same mode costs
        // nothing.
        if (boundState == state) return

        val old = boundState
        if (old.theme != state.theme || old.style != state.style) {
            val bg = AppearanceHelper.getStyleBackgroundRes(state.style, owner.transparentModeEnabled)
            AppearanceHelper.setViewBackgroundRes(itemView, bg)

            val favBg = when (state.style) {
                ChannelKind.STANDARD -> R.drawable.selector_match_glow

                ChannelKind.MODERN -> R.drawable.selector_match_outline

                ChannelKind.MATTE_LAYERED -> R.drawable.selector_match_soft

                ChannelKind.GLASS -> R.drawable.selector_match_glass

                ChannelKind.BROADCAST -> R.drawable.selector_match_broadcast

                ChannelKind.MATTE -> R.drawable.selector_match_fill
            }
            AppearanceHelper.setViewBackgroundRes(favouriteView, favBg)

            val isBroadcast = state.style == ChannelKind.BROADCAST
            val dp = itemView.resources.displayMetrics
            // Broadcast rows are 32dp tall and all others 40dp. At density 2.0, 40dp becomes 80
            // px.
            val hDp = if (isBroadcast) 32f else 40f
            val rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, hDp, dp).toInt()

            val root = itemView.layoutParams
            // Layout params are written back only on a real change, which avoids requesting a new
            // layout for every bind.
            if (root != null && root.height != rowHeight) {
                root.height = rowHeight
                itemView.layoutParams = root
            }

            // The logo is 42x26dp in broadcast style and 51x34dp otherwise.
            val iconW = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                if (isBroadcast) 42f else 51f,
                dp
            ).toInt()
            val iconH = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                if (isBroadcast) 26f else 34f,
                dp
            ).toInt()

            val lp = logoView.layoutParams
            if (lp != null && (lp.width != iconW || lp.height != iconH)) {
                lp.width = iconW
                lp.height = iconH
                logoView.layoutParams = lp
            }

            // Matte styles force white text. Other styles read guide_text_color from the theme and
            // fall back to accentColor.
            normalColor = if (AppearanceHelper.isMatteStyle(state.style)) {
                Color.WHITE
            } else {
                AppearanceHelper.resolveColorWithFallback(
                    itemView.context,
                    R.attr.guide_text_color,
                    ChannelGuideAdapter.accentColor
                )
            }

            highlightColor = AppearanceHelper.resolveColorWithFallback(
                itemView.context,
                R.attr.guide_text_color,
                ChannelGuideAdapter.primaryColor
            )

            timelineRow.applyStyle(state.style)

            // Rebuilds the title so the new colours reach a row that is already bound.
            if (channelId >= 0) refreshTitle(titleHighlighted)
        }

        if (old.logos != state.logos) {
            AppearanceHelper.setLogoStyle(logoView, state.logos)
        }

        // Stored last, so a later call with the same mode returns early.
        boundState = state
        itemView.isActivated = false
    }

    /** Builds the row title from the channel's display name. */
    fun buildRowTitle(item: EpgRowData, showSelected: Boolean): SpannableStringBuilder {
        // Records selected and favourite for later refreshTitle calls before building the text.
        selected = showSelected
        favourite = item.channel.isFavourite
        // Creates the name store lazily and caches it on the owner for all holders. With no store
        // and no RecyclerView context, the raw channel name is used.
        val store = owner.settingsStore ?: owner.recyclerView?.context?.let {
            ChannelNameStore(it).also { s -> owner.settingsStore = s }
        }
        val item = item.channel
        val bare = if (store != null) {
            store.getName(
                item.playlistId,
                item.streamId,
                item.name
            )
        } else {
            item.name
        }
        // Removes the owner's excluded names and patterns from the display name before the
        // prefixes are added.
        val stripped = DisplayHelper.stripAffixes(owner.excludedNames, owner.excludedPatterns, bare)
        // Built unhighlighted. bind reapplies the highlight afterwards if this holder held it.
        return buildTitle(stripped, showSelected, item.isFavourite, false)
    }

    // Compose the spannable title: ⇅ for the highlighted stream, ★ for favourites, ▶ for the selected one.
    private fun buildTitle(
        text: String,
        selected: Boolean,
        favourite: Boolean,
        highlighted: Boolean
    ): SpannableStringBuilder {
        // The ⇅ prefix appears only when the adapter has a highlighted stream id (0 or more) that
        // equals this holder's channelId.
        val progress = if (adapter.highlightedStreamId >= 0 && channelId == adapter.highlightedStreamId) "⇅ " else ""
        val fav = if (favourite) "★ " else ""
        val play = if (selected) "▶ " else ""
        val offset = progress.length
        // Stored so refreshTitle can cut the prefixes off the displayed text, for example 2 + 2 +
        // 2 = 6 when all three apply.
        prefixLength = offset + fav.length + play.length
        // The name colour follows this order: the now-playing colour when ⇅ is shown, else
        // normalColor when highlighted, else ChannelGuideAdapter.unsetValue.
        val nameColor = if (progress.isNotEmpty()) {
            ChannelGuideAdapter.nowPlayingColor
        } else if (highlighted) {
            normalColor
        } else {
            ChannelGuideAdapter.unsetValue
        }
        return SpannableStringBuilder()
            .append(progress, ForegroundColorSpan(ChannelGuideAdapter.nowPlayingColor), 0)
            .append(fav, ForegroundColorSpan(ChannelGuideAdapter.highlightColor), 0)
            .append(play, ForegroundColorSpan(highlightColor), 0)
            .append(text, ForegroundColorSpan(nameColor), 0)
    }

    /** Whether this holder is bound to the channel of [row]. */
    fun isBoundTo(row: EpgRowData): Boolean {
        // The stream id alone is not compared; the playlist id must match as well.
        return boundPlaylistId == row.channel.playlistId && channelId == row.channel.streamId
    }

    /** Shows the logo from the memory cache if present, otherwise loads it. */
    fun loadLogo(url: String, label: String?) {
        val imageView = logoView
        val memoryCache = imageView.context.imageLoader.memoryCache
        var bitmap: Bitmap? = null
        // A memory-cache hit is shown at once with no request.
        if (memoryCache != null) {
            val value = memoryCache[MemoryCache.Key(url)]
            if (value != null) {
                bitmap = value.bitmap
            }
        }
        if (bitmap != null) {
            // Disposing any request still in flight keeps a late load from replacing the cached
            // bitmap.
            CoilUtils.dispose(imageView)
            imageView.setImageBitmap(bitmap)
            imageCached = true
            return
        }
        imageCached = false
        SystemClock.elapsedRealtime()
        val loader: ImageLoader = imageView.context.imageLoader
        val builder = ImageRequest.Builder(imageView.context).data(url).target(imageView)
        // The URL is used as both cache keys, so the MemoryCache.Key(url) lookup above hits on
        // later binds.
        builder.memoryCacheKey(url)
        builder.diskCacheKey(url)
        // Decodes at the owner's logo size. INEXACT precision and RGB565 allow a smaller bitmap
        // than requested.
        builder.size(owner.imageWidth, owner.imageHeight)
        builder.scale(Scale.FIT)
        builder.precision(Precision.INEXACT)
        builder.allowRgb565(true)
        builder.error(R.drawable.logo_placeholder)
        builder.listener(LogoLoadListener(this, label, url))
        loader.enqueue(builder.build())
    }

    /** Bind or update row title. */
    fun bind(item: EpgRowData, selectedId: Int) {
        // The highlight state is captured before the title is rebuilt, because buildRowTitle
        // always builds it unhighlighted.
        val _hl = titleHighlighted
        val streamMatch = (item.channel.streamId == selectedId)
        // A null selectedPlaylistId matches any playlist, so only the stream id decides selection.
        val groupMatch = owner.selectedPlaylistId == null || item.channel.playlistId == owner.selectedPlaylistId
        val text = buildRowTitle(item, streamMatch && groupMatch)
        titleText = text
        titleView.text = text
        if (_hl) refreshTitle(true)
        // Re-measures for the new text, then stops any marquee from the previous binding. Only the
        // adapter's focused holder starts a new one.
        updateTitleWidth()
        cancelScroll()
        if (adapter.focusedRowHolder === this && owner.showChannelNames && owner.autoScrollSpeed > 0f) {
            scrollTitle(0)
        }
    }

    /** Toggle title highlight state and rebuild the title with the cached colours. */
    fun refreshTitle(highlighted: Boolean) {
        // Depends on the displayed text still carrying the prefix that prefixLength describes.
        titleHighlighted = highlighted
        val full = titleView.text.toString()
        val len = full.length
        // Clamps the strip length so substring cannot go past the end when the text is shorter
        // than the recorded prefix.
        val toStrip = if (prefixLength > len) len else prefixLength
        val bare = full.substring(toStrip)
        titleView.text = buildTitle(bare, selected, favourite, highlighted)
    }

    /** Marks the favourite view selected when the owner allows selection. */
    fun updateSelected(active: Boolean) {
        val value = owner.highlightCurrent && active
        // Writes only on change, which keeps the selector from being re-triggered on every call.
        if (lastSelected != value) {
            lastSelected = value
            favouriteView.isSelected = value
        }
    }

    /** Auto-scroll is enabled and there is a visible, non-empty title. */
    private val canAutoScroll: Boolean
        get() = owner.showChannelNames &&
                owner.autoScrollSpeed > 0f &&
                titleView.visibility == View.VISIBLE &&
                !titleView.text.isNullOrEmpty()

    /**
     * Uses the larger of measureText and Layout.getDesiredWidth, rounded up, plus the compound
     * padding. For example, 120.3 and 121.7 give 122 plus the padding.
     */
    private fun measureTitleWidth(): Int {
        val tv = titleView
        val text = tv.text
        if (text.isNullOrEmpty()) return 0
        val paint = tv.paint
        val w1 = paint.measureText(text.toString())
        val w2 = Layout.getDesiredWidth(text, paint)
        val w = java.lang.Math.ceil(java.lang.Math.max(w1, w2).toDouble()).toInt()
        return w + tv.compoundPaddingLeft + tv.compoundPaddingRight
    }

    /** Measure full text, scroll if it overflows the row, then hold before next scroll. */
    fun scrollTitle(retries: Int) {
        cancelScroll()
        if (!canAutoScroll) return
        val tv = titleView
        val parent = titleContainer
        // The width the text may occupy inside titleContainer; it is 0 before the first layout.
        val available = (parent.width - parent.paddingLeft - parent.paddingRight).coerceAtLeast(0)
        if (available <= 0) {
            // Row not laid out yet: retry on the next message-queue cycle while still bound and attached.
            if (retries < MAX_SCROLL_RETRIES && bindingAdapterPosition != RecyclerView.NO_POSITION && itemView.isAttachedToWindow) {
                scrollRunnable = Runnable { scrollTitle(retries + 1) }.also { r ->
                    tv.post(r)
                }
            }
            return
        }
        val targetWidth = measureTitleWidth()
        // Text that fits keeps no offset and never scrolls.
        if (targetWidth <= available) {
            tv.translationX = 0f
            return
        }
        // Matches the +2 used in updateTitleWidth, so the width is only re-applied when it
        // differs.
        val full = targetWidth + 2
        val lp = tv.layoutParams
        if (lp == null || lp.width != full) {
            updateTitleWidth()
        }
        // The title stays still for one second before the marquee starts. The runnable is kept so
        // cancelScroll can remove it.
        scrollRunnable = Runnable { doScroll() }.also { r -> tv.postDelayed(r, 1000L) }
    }

    /** Runs the marquee animation over the title's overflow. */
    private fun doScroll() {
        val speed = owner.autoScrollSpeed
        if (speed <= 0f) return
        // The holder may have been recycled or detached during the one-second delay, so both are
        // checked again here.
        val pos = bindingAdapterPosition
        if (pos == RecyclerView.NO_POSITION || !itemView.isAttachedToWindow) return
        val tv = titleView
        val parent = titleContainer
        val rawAvail = parent.width - parent.paddingLeft - parent.paddingRight
        val availWidth = if (rawAvail > 0) rawAvail else 0
        if (availWidth <= 0) return
        val textWidth = measureTitleWidth()
        // The end value reduces to -textWidth, so each cycle slides the whole text out to the
        // left. For 450 px of text in a 300 px area, it runs from 0 to -450.
        val animator = ValueAnimator.ofFloat(
            0f,
            -((textWidth - availWidth).toFloat() + availWidth)
        )
        animator.run {
            // Duration is the text width divided by autoScrollSpeed, so the speed is in pixels per
            // millisecond. At 0.05, 450 px takes 9000 ms.
            duration = (textWidth.toFloat() / speed).toLong()
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            addUpdateListener listener@{ anim ->
                if (!itemView.isAttachedToWindow) {
                    anim.cancel()
                    return@listener
                }
                tv.translationX = anim.animatedValue as Float
            }
            start()
        }
        scrollAnimator = animator
    }

    /**
     * Fixes the TextView at its measured text width plus 2 px, which can be wider than the
     * container when the text overflows. Empty text returns it to WRAP_CONTENT. Nothing is set
     * when the layout params are null.
     */
    fun updateTitleWidth() {
        val targetWidth = measureTitleWidth()
        val tv = titleView
        val existing = tv.layoutParams
        if (targetWidth <= 0) {
            if (existing != null && existing.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                existing.width = ViewGroup.LayoutParams.WRAP_CONTENT
                tv.layoutParams = existing
            }
            tv.translationX = 0f
            return
        }
        val base = targetWidth + 2
        if (existing != null) {
            if (existing.width != base) {
                existing.width = base
                tv.layoutParams = existing
            }
        }
    }

    /**
     * Removes the pending post, stops the animator and resets the offset. Every scroll start and
     * rebind calls this first.
     */
    fun cancelScroll() {
        val tv = titleView
        scrollRunnable?.let { titleView.removeCallbacks(it) }
        scrollRunnable = null
        scrollAnimator?.cancel()
        scrollAnimator = null
        tv.translationX = 0f
    }

    fun onInfoClicked() {
        // A position of NO_POSITION (-1) gives null from getOrNull, so an unbound holder does
        // nothing.
        val position = bindingAdapterPosition
        val row = owner.rows.getOrNull(position) ?: return
        owner.onChannelActivatedFn(row.channel, itemView)
    }

    /**
     * Notify the UI that a specific programme has been focused.
     */
    fun selectProgramme(programme: EpgTimelineProgramme?, start: Long, end: Long) {
        // Returns without any change when the holder is not bound to a row.
        val position = bindingAdapterPosition
        val row = owner.rows.getOrNull(position) ?: return
        owner.focusedPosition = position
        owner.focusedChannel = row.channel
        owner.focusedProgramme = programme
        owner.focusedStart = start
        owner.focusedEnd = end
        owner.onChannelFocused(row.channel, programme, start, end)
        // Only one holder keeps the highlighted title: the one clicked before this is reset before
        // this one is highlighted.
        val prev = adapter.lastClickedHolder
        if (prev != null && prev !== this) {
            prev.refreshTitle(false)
        }
        adapter.lastClickedHolder = this
        refreshTitle(true)

        // With names hidden or the speed at 0 or below, no holder is marked as focused for
        // scrolling.
        if (!adapter.showChannelNames || adapter.autoScrollSpeed <= 0f) {
            adapter.clearFocusedHolder()
            return
        }
        // Packs the playlist id into the high 32 bits and the stream id into the low 32 bits.
        // Masking stops a negative stream id from spreading into the high bits. Playlist 2 and
        // stream 7 give 8589934599.
        val rowKey = (row.channel.playlistId shl 32) or (row.channel.streamId.toLong() and 0xFFFFFFFFL)
        // Moving between programmes in the same row keeps the current marquee running. It restarts
        // only when the row key or the focused holder changes.
        if (adapter.focusBlockedUntil != rowKey || adapter.focusedRowHolder !== this) {
            val prev = adapter.focusedRowHolder
            if (prev != null) prev.cancelScroll()
            adapter.focusBlockedUntil = rowKey
            adapter.focusedRowHolder = this
            scrollTitle(0)
        }
    }

    /**
     * Moves the timeline row's selection to [target] and focuses the row.
     */
    fun focusProgramme(target: VerticalSelection): Boolean {
        val row = timelineRow
        // A row with no segments still takes focus, with no selection set.
        if (row.segments.isEmpty()) {
            return row.requestFocus()
        }

        // An index outside the segment range leaves the current selection as it is.
        val index = target.index.takeIf { it in row.segments.indices } ?: return row.requestFocus()
        row.selectedIndex = index
        // A blank cell has no programme, so its start time from the target is kept. A real
        // programme clears the time.
        row.selectedTime =
            if (row.segments[index].programme == null) target.blankCellStartUnix else null
        row.invalidate()
        return row.requestFocus()
    }

    companion object {
        /**
         * Bounds the layout wait in scrollTitle to three reposts, so there are four attempts in
         * all.
         */
        private const val MAX_SCROLL_RETRIES = 3
    }
}
