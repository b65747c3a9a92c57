/*
 * Horizontal rail of labelled, tappable options built on `RecyclerView`, where each option may
 * carry a leading icon taken from its label or from a label provider. On phones with small screens
 * and auto-sizing on, the rail measures every label with a `TextPaint` and spreads the leftover
 * row width across items, storing per-item widths and content widths. `applyItemPadding` then
 * centres content inside those widths, or falls back to fixed paddings when no widths exist.
 * Measure and size-change callbacks keep the widths in step with the row width, and `selectIndex`
 * scrolls to and focuses an item, retrying after layout when the view is not yet attached.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Layout
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.PositionFocusRunnable
import app.addon.ui.IntPickerCallback
import app.kotlin.AppHelpers
import app.ui.AppearanceHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.DisplayHelper

class SportsRailView(
    context: SportsHubActivity,
    val options: List<Pair<String, () -> Unit>>,
    private val selectedLabel: String?,
    val iconMapper: IntPickerCallback?,
    val rowStyle: ((String) -> Unit)?,
    private val resetOnResize: Boolean,
    private val selectedIndex: Int?,
    private val labelProvider: ((Int) -> String?)?,
    private val secondaryLabelProvider: ((Int) -> String?)?,
    private val autoSizeEnabled: Boolean,
) : RecyclerView(context) {

    /**
     * Each colour comes from a theme attribute, with the given RGB used only when the attribute
     * cannot be resolved.
     */
    val highlightColor = resolveColor(R.attr.themeAccent, Color.rgb(56, 189, 248))
    val selectedColor = resolveColor(R.attr.themeAccentSurface, Color.rgb(26, 88, 126))
    val idleColor = resolveColor(R.attr.themeSurface, Color.rgb(18, 62, 92))
    val inactiveColor = resolveColor(R.attr.themeAccentSurface, Color.rgb(26, 38, 57))

    /**
     * Checked by `selectIndex` before it focuses an item immediately; returning false defers focus
     * to the posted runnable.
     */
    var allowFocusRestore: () -> Boolean = { true }

    /**
     * The rail itself is not focusable, so focus lands on its items, and clipping off lets items
     * draw into the 2dp padding.
     */
    init {
        id = View.generateViewId()
        isFocusable = false
        itemAnimator = null
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        clipToPadding = false
        setPadding(dp(2), dp(2), dp(2), dp(2))
        background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(resolveColor(R.attr.themeSurfaceRaised, Color.rgb(22, 25, 33)))
        }
        adapter = ChannelRowAdapter(this, context)

        addOnChildAttachStateChangeListener(FocusOnAttachListener(this))
    }

    /**
     * Holds the target of a pending focus request; `selectIndex` clears it when the item takes
     * focus at once.
     */
    var pendingScrollPosition: Int? = null

    companion object {
        const val INITIAL_INDEX = 0
    }

    /**
     * Last width passed to `distributeWidths`, used to skip recomputing for an unchanged width.
     */
    private var lastMeasuredWidth = 0
    /**
     * Total width per position, or null when items wrap their content.
     */
    private var itemWidths: IntArray? = null
    /**
     * Content width (text plus icon plus gap) per position, paired with `itemWidths`.
     */
    private var itemGaps: IntArray? = null

    var onLeaveLeft:  (() -> Unit)? = null
    var onLeaveRight: (() -> Unit)? = null

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Auto-sizing runs only for non-TV devices below medium size and only when the width spec
        // is exact, because an unconstrained width has no row to fill.
        if (autoSizeEnabled && !DisplayHelper.isTelevision(context) && !DisplayHelper.isMediumOrLarger(context) && options.isNotEmpty()) {
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && availableWidth > 0) {
                if (availableWidth != lastMeasuredWidth) {
                    distributeWidths(availableWidth)
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            // Any stale widths are dropped, so items return to wrap-content padding.
            if (itemWidths != null) {
                itemWidths = null
                itemGaps = null
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Same device conditions as `onMeasure`; the early return below keeps the reset branch
        // from clearing widths just computed.
        if (autoSizeEnabled && !DisplayHelper.isTelevision(context) && !DisplayHelper.isMediumOrLarger(context) && w > 0) {
            if (w != lastMeasuredWidth) {
                distributeWidths(w)
            }
            if (w != oldw) {
                // Padding is re-applied after the current layout pass to every attached item, then
                // a redraw is scheduled.
                post {
                    for (i in 0 until childCount) {
                        val vh = getChildViewHolder(getChildAt(i)) as? TitleViewHolder ?: continue
                        val position = vh.bindingAdapterPosition
                        if (position in options.indices) {
                            applyItemPadding(vh, position, buildItem(position))
                        }
                    }
                    postInvalidateOnAnimation()
                }
            }
            return
        }
        // Without auto-sizing, widths are cleared on a width change if `resetOnResize` is set or
        // widths remain, and every child is asked to lay out again.
        if (w != oldw && (resetOnResize || itemWidths != null)) {
            itemWidths = null
            itemGaps = null
            post { for (i in 0 until childCount) getChildAt(i).requestLayout() }
        }
    }

    /**
     * Sets padding, width and end margin for one item, and works for both sized and wrap-content
     * rails.
     */
    fun applyItemPadding(vh: TitleViewHolder, position: Int, item: ItemSpec) {
        val isWide = isWideDevice
        val lp = vh.titleView.layoutParams as RecyclerView.LayoutParams
        val resolvedWidth: Int? = itemWidths?.getOrNull(position)
        val compact: Int? = itemGaps?.getOrNull(position)
        val view = vh.titleView
        val fixedGap = 6
        if (item.iconKey != null) {
            if (resolvedWidth != null && compact != null) {
                // Leftover space is split with the odd pixel going right: width 200, content 120
                // gives left 40 and right 40, each at least dp(6).
                val leftPadding = maxOf((resolvedWidth - compact) / 2, dp(fixedGap))
                val rightPadding = maxOf(resolvedWidth - compact - leftPadding, dp(fixedGap))
                view.setPadding(leftPadding, dp(4), rightPadding, dp(4))
            } else {
                val iconOnly = item.isIconOnly
                val tvPadding = if (iconOnly) (if (isWide) 8 else 9) else 10
                val pad = dp(
                    when {
                        DisplayHelper.isTelevision(context) -> tvPadding
                        iconOnly -> 12
                        else -> 15
                    }
                )
                view.setPadding(pad, dp(4), pad, dp(4))
            }
        } else if (resolvedWidth != null && compact != null) {
            val leftPadding = maxOf((resolvedWidth - compact) / 2, dp(fixedGap))
            val rightPadding = maxOf(resolvedWidth - compact - leftPadding, dp(fixedGap))
            view.setPadding(leftPadding, dp(5), rightPadding, dp(5))
        } else {
            val horizontalPadding = dp(if (DisplayHelper.isTelevision(context)) (if (isWide) 8 else 10) else 15)
            view.setPadding(horizontalPadding, dp(5), horizontalPadding, dp(5))
        }
        // The stored width already includes the padding, so it is applied as the exact item width.
        lp.width = resolvedWidth ?: ViewGroup.LayoutParams.WRAP_CONTENT
        lp.marginStart = 0
        // Sized rails get dp(2) after every item but the last, matching the gaps reserved in
        // `distributeWidths`; wrap-content rails keep it on every item.
        lp.marginEnd = if (resolvedWidth == null || position != options.lastIndex) dp(2) else 0
        view.layoutParams = lp
    }

    /**
     * Converts density-independent pixels through `AppHelpers.applyDimension`, truncating the
     * result to an `Int`.
     */
    fun dp(value: Int): Int = AppHelpers.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, value).toInt()
    private val isWideDevice: Boolean
        get() = DisplayHelper.isTelevision(context) && context.resources.configuration.screenWidthDp < 960

    fun buildItem(position: Int): ItemSpec {
        val (label, action) = options[position]
        // An explicit `selectedIndex` selects by position; otherwise every option whose label
        // equals `selectedLabel` counts as selected.
        val isSelected = selectedIndex?.let { position == it } ?: (label == selectedLabel)
        val explicitLabel = labelProvider?.invoke(position)

        val (resolvedIcon, resolvedLabel) = if (explicitLabel == null) {
            // A leading emoji becomes the item's icon, the rest stays as its label
            val trimmed = label.trim()
            val prefix = listOf(
                "\u26bd", "\ud83c\udfc0", "\ud83c\udfc8", "\ud83c\udfc9",
                "\u26be", "\ud83c\udfd2", "\ud83c\udfbe", "\u26f3", "\ud83c\udfce\ufe0f", "\ud83c\udfce",
                "\ud83e\udd4a", "\ud83c\udfcf", "\ud83c\udfaf", "\ud83d\udeb4", "\ud83c\udfc6", "\ud83d\udd14",
                "\ud83d\udd0d", "\ud83d\udccd", "\ud83d\udc65", "\ud83d\udcc5", "\ud83d\udcca", "\ud83d\udcfa",
                "\u229e", "\u2699\ufe0f", "\u2699", "\ud83c\udf10", "\u2630", "\u2605", "\u2606", "\u2b50",
                "\u2315", "\u25c9", "\u25cc",
            ).firstOrNull { trimmed.startsWith(it) }
            if (prefix == null) {
                Pair(null, label)
            } else {
                Pair(SportsIcons.normalizeIconKey(prefix), trimmed.removePrefix(prefix).trim())
            }
        } else {
            // A provider label becomes the icon key and the text label is empty, so the item is
            // icon-only.
            Pair(explicitLabel, "")
        }
        val isIconOnly = resolvedIcon != null && resolvedLabel.isEmpty()

        return ItemSpec(
            action = action,
            title = label,
            isSelected = isSelected,
            iconKey = resolvedIcon,
            cleanLabel = resolvedLabel,
            isIconOnly = isIconOnly,
        )
    }

    /**
     * Computes per-item widths so the items fill the row. Bold text is measured for the selected
     * item, because it is drawn wider.
     */
    fun distributeWidths(rowWidth: Int) {
        // Recorded before the early return, so `onMeasure` skips a width it has already handled.
        lastMeasuredWidth = rowWidth
        if (!autoSizeEnabled || DisplayHelper.isTelevision(context) || DisplayHelper.isMediumOrLarger(context) ||
            options.isEmpty() || rowWidth <= 0) {
            itemWidths = null; itemGaps = null; return
        }

        val gapPx = dp(2)
        // Padding is excluded because items are laid out inside it.
        val usableWidth = rowWidth - paddingLeft - paddingRight
        val textPaint = TextPaint()
        textPaint.textSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, 12.5f, resources.displayMetrics
        )
        val contentWidth = IntArray(options.size)
        val totalWidth = IntArray(options.size)
        var naturalWidth = 0
        for (position in options.indices) {
            val item = buildItem(position)
            textPaint.typeface = if (item.isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            val label = item.cleanLabel
            // `ceil` plus 2 px leaves slack so measured text does not wrap.
            val textWidth = if (label.isEmpty()) 0
                            else kotlin.math.ceil(
                                Layout.getDesiredWidth(label, textPaint)
                            ).toInt() + 2
            val iconOnly = item.isIconOnly
            val iconSize = if (item.iconKey != null) dp(if (iconOnly) 19 else 18) else 0
            val iconLabelGap = if (item.iconKey != null && label.isNotEmpty()) dp(6) else 0
            val compactContentWidth = textWidth + iconSize + iconLabelGap
            // Two sides of padding: 20dp for icon-only items, 22dp otherwise.
            val horizontalPadding = dp(if (iconOnly) 10 else 11) * 2
            val idealWidth = compactContentWidth + horizontalPadding
            contentWidth[position] = compactContentWidth
            totalWidth[position] = idealWidth
            naturalWidth += idealWidth
        }

        // Only gaps between items are reserved; one item gives zero.
        val totalGaps = gapPx * (options.size - 1).coerceAtLeast(0)
        val available = usableWidth - totalGaps
        // When the items do not fit, no widths are stored and the rail scrolls with natural sizes.
        if (available > naturalWidth) {
            val extra = available - naturalWidth
            // Extra space is shared evenly, with the remainder going to the last item: extra 10
            // over 3 items gives 3, 3 and 4.
            val base = extra / options.size; val remainder = extra % options.size
            itemWidths = IntArray(options.size) { i ->
                totalWidth[i] + base + if (i == options.lastIndex) remainder else 0
            }
            itemGaps = contentWidth
        } else {
            itemWidths = null
            itemGaps = null
        }

        // Attached items are updated at once, because already-bound views are not rebound by this
        // change.
        for (i in 0 until childCount) {
            val vh = getChildViewHolder(getChildAt(i)) as? TitleViewHolder ?: continue
            val position = vh.bindingAdapterPosition
            if (position in options.indices) {
                applyItemPadding(vh, position, buildItem(position))
            }
        }
    }

    /**
     * Clamps the index into range and does nothing when there are no options.
     */
    fun selectIndex(index: Int, focus: Boolean) {
        if (options.isEmpty()) return
        val target = index.coerceIn(0, options.lastIndex)
        val lm = layoutManager as LinearLayoutManager
        // Non-first targets sit about 70dp left of centre: width 1000 at density 1 gives offset
        // 430; the first item stays flush at 0.
        val offset = if (target == 0) 0 else maxOf(width / 2 - dp(70), 0)
        lm.scrollToPositionWithOffset(target, offset)
        if (focus) {
            pendingScrollPosition = target
            val view = findViewHolderForAdapterPosition(target)?.itemView

            // Immediate focus works only when the target view is already laid out and focus
            // restore is allowed.
            if (view != null && allowFocusRestore() && view.requestFocus()) {
                pendingScrollPosition = null
                return
            }
            // Otherwise focus is retried after the scroll's layout, through a posted runnable.
            post(PositionFocusRunnable(this, target, 13))
        }
    }

    fun resolveColor(attr: Int, fallback: Int): Int {
        return AppearanceHelper.resolveColorWithFallback(context, attr, fallback)
    }
}
