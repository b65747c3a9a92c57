/*
 * Draws one channel's programme-guide row as a horizontally scrolled strip of time segments, and
 * moves a selection through it with D-pad keys. bindChannel loads a row's segments and time
 * window, and selectAt and snapToStep then pick a segment. For a segment with no programme, they
 * also pick a whole-hour step inside it; selectedIndex and selectedTime together hold the
 * selection, and selectedStart and selectedEnd turn it into the time range reported through
 * callbacks. onDraw maps seconds to pixels with w, binary-searches the first visible segment, and
 * paints programme cells through drawSegment and blank hour steps inline, then the now line.
 * Left-key presses run a hold state machine stored in the adapter's loading throttle, which
 * chooses between stepping, exiting, waiting and asking for earlier catch-up; applyStyle and
 * applyFontScale reset paints, sizes and caches.
 */
package tv.mitalin.iptv.ui.epg

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import app.ui.AppearanceHelper
import app.ui.ChannelKind
import app.remote.TypedLinkedMap
import androidx.core.content.ContextCompat
import app.epg2.BlankLabelEntry
import app.epg2.DispatchRunnable
import app.epg2.EpgCallbacks
import app.epg2.EpgGestureListener
import app.epg2.EpgRowData
import app.epg2.EpgSegment
import app.epg2.EpgSharedState
import app.epg2.HorizontalScroller
import app.epg2.SharedCaches
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import app.util.TextAndPrefUtils
import app.kotlin.AppHelpers
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.util.KeyAction

class EpgTimelineRowView(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs), HorizontalScroller {

    /**
     * Starts as an empty EpgCallbacks, so key, focus and click paths can invoke it before
     * setCallbacks runs; setCallbacks replaces the whole object.
     */
    internal var callbacks: EpgCallbacks = EpgCallbacks()

    fun setCallbacks(c: EpgCallbacks) { callbacks = c }

    // --- Segment buffer (direct reference, no copy) ---
    var segments: List<EpgSegment> = emptyList()
    /**
     * Runs both the minute refresh and any pending seek on the main thread, the same thread as
     * drawing and key handling, so the fields they touch need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val refreshTask: Runnable = object : Runnable {
        override fun run() {
            // The past shading and the now line follow the clock, so the row redraws each minute.
            invalidate()
            // The task reposts itself. onAttachedToWindow removes it before posting, so a second
            // attach does not start a second chain, and onDetachedFromWindow stops it.
            handler.postDelayed(this, 60_000L)
        }
    }
    /**
     * Unix seconds of the loaded window, set by bindChannel. w measures x positions from
     * timelineStart, and the now line is drawn only while the clock is in [timelineStart,
     * timelineEnd).
     */
    var timelineStart = 0L
    private var timelineEnd = 0L
    /**
     * Renames the generated setter because the explicit setFocusTime(Long) further down would
     * otherwise clash with it on the JVM; that method differs only by skipping equal values and
     * redrawing.
     */
    @set:JvmName("assignFocusTime")
    var focusTime = 0L
    /**
     * A value of zero or less stops onDraw from drawing segments; segmentIndexAt divides by 1
     * instead in that case.
     */
    var pixelsPerMinute = 0f
    var focused = false
    /**
     * Horizontal scroll in pixels. onDraw translates the canvas by its negative, and text start
     * positions are clamped to it, so a cell whose left edge is scrolled off still shows its text
     * at the visible edge.
     */
    var scrollOffset = 0
    private var catchupAvailable = false
    /**
     * Seconds back from now in which a finished programme still counts as catch-up in drawSegment;
     * it is 0 when the channel has no catch-up.
     */
    private var archiveDuration = 0L
    private var eventTitle: String? = null
    /**
     * Built only while eventTitle is set and the width leaves room after padding; it is rebuilt on
     * title, size and font changes.
     */
    private var titleLayout: StaticLayout? = null

    // --- Step focus ---
    var selectedIndex = -1
    /**
     * selectedIndex indexes segments, with -1 meaning no selection. selectedTime is null when a
     * programme segment is selected; for a blank segment it is the start of the chosen hour step.
     * For example, a blank segment from 10:00 to 13:00 with selectedTime 11:00 selects
     * 11:00–12:00.
     */
    var selectedTime: Long? = null
    /**
     * Remembers which channel and window the selection belongs to, so bindChannel can tell a
     * rebind of the same window, which keeps the selection, from a new one, which reselects.
     */
    private var channelKey: String? = null
    private var lastStartTime: Long = 0L

    private val cellRect = RectF()

    private val clipRect = RectF()

    /**
     * Holds the DispatchRunnable that the left key's wait action posts with a 450 ms delay;
     * cancelPendingSeek removes it from the handler and clears this field.
     */
    internal var pendingSeek: DispatchRunnable? = null
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pastPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val catchupPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val focusPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val footerPaint = Paint().apply { style = Paint.Style.FILL }
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pastTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val timePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Dot colours for recording flags 1 and 2. applyStyle and applyAlphas leave both unchanged.
     */
    private val liveDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF3B30") }
    private val warnDotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FF9500") }

    // --- Timeline style ---
    private var timelineStyle = ChannelKind.STANDARD
    /**
     * Set by applyStyle to half the outline stroke width, so an inset outline stays inside the
     * cell bounds.
     */
    private var outlineInset = 0f
    private var footerHeight = 1f
    /**
     * The now line is 1 dp wide when highlightEnabled and 0.5 dp otherwise. highlightEnabled also
     * turns on the dark band behind the line in transparent mode.
     */
    private var highlightWidth = 0f
    private var highlightEnabled = false
    private var glassInset = 0f
    /**
     * Drawn behind the now line only when both highlightEnabled and transparentMode are set.
     */
    private val separatorPaint = Paint().apply { color = 0xDD100407.toInt() }
    private val playheadPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // --- Transparent overlay mode ---
    private var transparentMode = false

    // --- Font settings ---
    private var fontScale = 1f
    /**
     * Read from AppearanceSettings in init and replaced by applyFontScale; applyStyle reuses both
     * values when it resizes the paints.
     */
    private var boldTextFlag = false

    /**
     * Serves as the text of blank cells and as the width threshold: timeWidth is its measured
     * width, and a blank step narrower than that gets no text.
     */
    private val placeholderText = context.getString(R.string.epg_no_information)
    private val separator = "  |  "

    /**
     * Maps a step's start time in Unix seconds to its prebuilt label and measured width. It is
     * cleared when labelFormatKey changes and whenever timePaint's size changes, because the
     * stored widths depend on that size.
     */
    private val labelCache = TypedLinkedMap<Long, BlankLabelEntry>(64, 0.75f, true, 5)
    private var labelFormatKey = 0L

    /**
     * Pixel sizes set in init and overwritten per style by applyStyle; rowHeight is the height
     * onMeasure asks for.
     */
    private var rowHeight = 0
    private var segmentGap = 0f
    private var minSegmentWidth = 0f
    private var horizontalPadding = 0f
    private var cornerRadius = 0f
    private var topInset = 0f
    private var bottomInset = 0f
    /**
     * A programme title is drawn only when the width left after padding is larger than this.
     */
    private var minTextGap = 0f
    private var dotRadius = 0f
    private var dotOffset = 0f

    private var timeWidth = 0f

    /**
     * A TextPaint for StaticLayout. updateTitleLayout copies titlePaint into it before each build,
     * so font changes carry over.
     */
    private val layoutPaint: TextPaint

    /**
     * Used only for touch; onTouchEvent bypasses it on TV devices.
     */
    private val gestureDetector: GestureDetector = GestureDetector(context, EpgGestureListener(0, this))

    /**
     * Recomputed on every read, which happens once per touch event. It is true in TV UI mode or
     * when the device reports the leanback or television feature, the same test init uses for
     * isFocusableInTouchMode.
     */
    private val isTvMode: Boolean
        get() {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                    || context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                    || context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        }

    /**
     * Converts Unix seconds to an x position relative to timelineStart, before scrolling. For
     * example, 1800 s after the start at 4 px per minute gives 1800 / 60 × 4 = 120 px; callers
     * subtract scrollOffset or draw on a translated canvas.
     */
    fun w(time: Long): Float = (time - timelineStart) / 60f * pixelsPerMinute

    /**
     * Implements HorizontalScroller; setTimelineScrollX redraws only when the offset changes.
     */
    override fun scrollTo(offset: Int) { setTimelineScrollX(offset) }

    companion object {
        private const val FIRST_INDEX = 0
        /**
         * Finds the segment under the view-relative x position. Returns -1 when there are no
         * segments and 0 when no segment contains the position.
         */
        fun segmentIndexAt(view: EpgTimelineRowView, x: Float): Int {
            if (view.segments.isEmpty()) return -1
            // Turns x back into a time by adding the scroll and dividing by pixels per minute. For
            // example, scrollOffset 200, x 40 and 4 px per minute give 240 / 4 × 60 = 3600 s after
            // timelineStart. The scan returns the first segment that contains that time.
            val visibleTime = view.timelineStart + (((view.scrollOffset + x) / if (view.pixelsPerMinute > 0f) view.pixelsPerMinute else 1f) * 60f).toLong()
            view.segments.forEachIndexed { index, seg ->
                if (visibleTime >= seg.startUnix && visibleTime < seg.endUnix) return index
            }
            return 0
        }
    }

    init {
        // On non-TV devices the row cannot take focus in touch mode, but it can still be focused
        // and clicked.
        isFocusable = true
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        isFocusableInTouchMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                || context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        isClickable = true

        // Defaults that applyStyle below overwrites for the current style; minSegmentWidth,
        // horizontalPadding, minTextGap and the dot sizes are set only here.
        rowHeight = dpToPxInt(40f)
        segmentGap = dpToPx(2f)
        minSegmentWidth = dpToPx(1f)
        horizontalPadding = dpToPx(6f)
        cornerRadius = dpToPx(6f)
        topInset = dpToPx(3f)
        bottomInset = dpToPx(3f)
        minTextGap = dpToPx(12f)
        dotRadius = dpToPx(3f)
        dotOffset = dpToPx(7f)

        val textColor = resolveColor(R.color.epg_text_primary)
        val textSecondary = resolveColor(R.color.epg_text_secondary)

        fillPaint.style = Paint.Style.FILL
        pastPaint.style = Paint.Style.FILL
        catchupPaint.style = Paint.Style.FILL
        focusPaint.style = Paint.Style.FILL
        playheadPaint.style = Paint.Style.FILL

        val appearance = AppearanceSettings(context)
        fontScale = appearance.getGuideFontScale()
        boldTextFlag = appearance.isEpgGuideFontBold()

        // Title size is 13.5 dp times the font scale, with the scale capped at 1.12 only for
        // BROADCAST. applyStyle below recomputes these sizes for the actual style.
        val titleTextSize = dpToPx((if (timelineStyle == ChannelKind.BROADCAST) (fontScale.coerceAtMost(1.12f)) else fontScale) * 13.5f)
        titlePaint.color = textColor
        titlePaint.textSize = titleTextSize
        titlePaint.typeface = if (boldTextFlag) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        titlePaint.isAntiAlias = true
        titlePaint.textAlign = Paint.Align.LEFT

        // Copies every title setting, then only the colour changes, to the secondary text colour
        // at alpha 145, for finished programmes without catch-up.
        pastTitlePaint.set(titlePaint)
        pastTitlePaint.color = Color.argb(145, Color.red(textSecondary), Color.green(textSecondary), Color.blue(textSecondary))

        timePaint.color = textSecondary
        timePaint.textSize = dpToPx((if (timelineStyle == ChannelKind.BROADCAST) (fontScale.coerceAtMost(1.12f)) else fontScale) * 12f)
        timePaint.typeface = Typeface.DEFAULT
        timePaint.isAntiAlias = true
        timePaint.textAlign = Paint.Align.LEFT
        timeWidth = timePaint.measureText(placeholderText)
        timePaint.measureText(separator)

        // applyStyle reaches updateTitleLayout, which reads layoutPaint, only when eventTitle is
        // set. It is still null here, so layoutPaint is not read before the next line assigns it.
        applyStyle(AppearanceHelper.currentTheme(getContext()).style)
        setWillNotDraw(false)
        layoutPaint = TextPaint(titlePaint)
    }

    /**
     * A non-null title switches onDraw to one full-width title cell that ignores the segments, and
     * null switches back. An equal title skips the layout rebuild and redraw.
     */
    fun setEventTitle(title: String?) {
        if (eventTitle == title) return
        eventTitle = title
        updateTitleLayout()
        invalidate()
    }

    /**
     * Handles three cases. A new channel or window start clears the selection and reselects at the
     * pending or focus time. The same window with a new segment list, compared by reference, tries
     * to keep the selection. The same list only updates the fields. The selection is reported only
     * while the row holds focus.
     */
    fun bindChannel(
        row: EpgRowData,
        focusTime: Long,
        pixelsPerMinute: Float,
        scrollOffset: Int,
        pendingFocusTime: Long?,
        catchupAvailable: Boolean
    ) {
        val channel = row.channel
        // The channel key joins playlistId and streamId with "-", and together with the window
        // start it identifies the selection's owner.
        val key = TextAndPrefUtils.join(channel.playlistId, channel.streamId, "-")
        val sameChannel = key == channelKey
        val sameWindow = sameChannel && row.windowStartUnix == lastStartTime
        val segmentsChanged = segments !== row.segments
        // Captured before segments is replaced, because selectedStart reads the old list. It is
        // used only when selectedTime is null, to find a programme with the same start time.
        val prevPosition = if (sameWindow && segmentsChanged) selectedStart() else 0L

        segments = row.segments
        timelineStart = row.windowStartUnix
        timelineEnd = row.windowEndUnix
        this.focusTime = focusTime
        this.pixelsPerMinute = pixelsPerMinute
        this.scrollOffset = scrollOffset
        this.catchupAvailable = catchupAvailable
        // Archive days are clamped to 1..30. For example, 7 gives 604800 s, 0 gives 86400 s and 45
        // gives 30 days.
        archiveDuration = if (catchupAvailable) channel.tvArchiveDuration.coerceIn(1, 30) * 86400L else 0L

        if (!sameWindow) {
            channelKey = key
            lastStartTime = row.windowStartUnix
            selectedIndex = -1
            selectedTime = null
            selectAt(pendingFocusTime ?: focusTime)
            if (focused) notifySelectionChanged()
        } else if (segmentsChanged) {
            val prev = selectedTime
            val newIdx = if (prev == null) {
                // A programme selection is matched by exact start time. An hour-step selection is
                // matched to the blank segment that now contains the old step time and then
                // re-snapped. If neither is found, the code falls back to selectAt.
                row.segments.indexOfFirst { it.startUnix == prevPosition }
            } else {
                row.segments.indexOfFirst { seg ->
                    seg.programme == null && prev in seg.startUnix until seg.endUnix
                }
            }
            if (newIdx >= 0) {
                selectedIndex = newIdx
                selectedTime = if (prev != null && row.segments[newIdx].programme == null) {
                    snapToStep(row.segments[newIdx], prev)
                } else {
                    null
                }
            } else {
                selectedIndex = -1
                selectedTime = null
                selectAt(pendingFocusTime ?: focusTime)
            }
            if (focused) notifySelectionChanged()
        }
        invalidate()
    }

    /** Returns the start of the step after [current] inside [seg], or null when no further step exists. */
    private fun nextStepStart(seg: EpgSegment, current: Long): Long? {
        // Steps are whole hours (3600 s). For trailing blank segments, the step after the segment
        // start is instead the next window hour (firstTrailingStepEnd). The result is null once the next start would
        // reach the segment end. For example, with an end of 12:30 and current 12:00, the next
        // start 13:00 gives null.
        return if (seg.isTrailingBlank) {
            if (current == seg.startUnix) {
                EpgSegment.firstTrailingStepEnd(seg.startUnix, seg.endUnix, timelineStart)
            } else {
                current + 3600L
            }.takeIf { it < seg.endUnix }
        } else {
            (current + 3600L).takeIf { it < seg.endUnix }
        }
    }

    /**
     * Mirrors nextStepStart: in a trailing blank segment, the step that starts at the first
     * trailing boundary goes back to the segment start, and every other step goes back 3600 s.
     * Null means the result would fall before the segment start; for example, a segment starting
     * 10:00 with current 10:00 gives null.
     */
    fun previousStepStart(seg: EpgSegment, current: Long): Long? {
        if (seg.isTrailingBlank) {
            val prev = if (current == EpgSegment.firstTrailingStepEnd(seg.startUnix, Long.MAX_VALUE, timelineStart)) {
                seg.startUnix
            } else {
                current - 3600L
            }
            if (prev >= seg.startUnix) return prev
        } else {
            val prev = current - 3600L
            if (prev >= seg.startUnix) return prev
        }
        return null
    }

    /**
     * True when a blank segment has an earlier hour step or when there is any previous segment. It
     * does not check whether the selection is valid.
     */
    fun canStepBackward(seg: EpgSegment): Boolean {
        if (seg.programme == null && previousStepStart(seg, selectedTime ?: seg.startUnix) != null) return true
        return selectedIndex - 1 >= 0
    }

    /**
     * Returns false with nothing changed when the selection is invalid or nothing lies before it.
     * On a move, it redraws, reports the selection and asks the callbacks to shift the scroll to
     * the new start.
     */
    fun stepBackward(): Boolean {
        if (segments.isEmpty() || selectedIndex < 0 || selectedIndex >= segments.size) return false
        val seg = segments[selectedIndex]
        if (seg.programme != null) {
            // Programme: move to the previous segment
            val prevIdx = selectedIndex - 1
            if (prevIdx < FIRST_INDEX) return false
            selectedIndex = prevIdx
            val prev = segments[prevIdx]
            // Entering a blank segment from the right selects its last step by snapping endUnix -
            // 1. For example, a previous segment 08:00–10:30 snaps 10:29:59 to the 10:00 step.
            selectedTime = if (prev.programme == null) snapToStep(prev, prev.endUnix - 1L) else null
        } else {
            val current = selectedTime ?: seg.startUnix
            val prevStep = previousStepStart(seg, current)
            if (prevStep != null) {
                selectedTime = prevStep
            } else {
                val prevIdx = selectedIndex - 1
                if (prevIdx < FIRST_INDEX) return false
                selectedIndex = prevIdx
                val prev = segments[prevIdx]
                selectedTime = if (prev.programme == null) snapToStep(prev, prev.endUnix - 1L) else null
            }
        }
        invalidate()
        notifySelectionChanged()
        callbacks.onHorizontalShift(selectedStart())
        return true
    }

    fun cancelPendingSeek() {
        pendingSeek?.let { handler.removeCallbacks(it) }
        pendingSeek = null
    }

    fun resolveColor(colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    fun dpToPxInt(dp: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
    ).toInt()

    fun dpToPx(dp: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
    )

    /**
     * Wraps the title to the view width minus padding on both sides, at most two lines, with an
     * ellipsis at the end of the last line.
     */
    fun updateTitleLayout() {
        val title = eventTitle
        val layoutWidth = width - (horizontalPadding * 2).toInt()
        titleLayout = if (title != null && layoutWidth > 0) {
            layoutPaint.set(titlePaint)
            StaticLayout.Builder.obtain(title, 0, title.length, layoutPaint, layoutWidth)
                .setIncludePad(false)
                .setMaxLines(2)
                .setEllipsize(TextUtils.TruncateAt.END)
                .build()
        } else null
    }

    /**
     * For ordinary segments, the time is clamped to the segment and then floored to whole hours
     * counted from the segment start. For example, start 10:15 and time 12:40 give two whole
     * hours, so 12:15. A time at or past the end returns endUnix itself.
     */
    fun snapToStep(seg: EpgSegment, time: Long): Long {
        if (!seg.isTrailingBlank) return when {
            time < seg.startUnix -> seg.startUnix
            time >= seg.endUnix -> seg.endUnix
            else -> seg.startUnix + ((time - seg.startUnix) / 3600L) * 3600L
        }
        return EpgSegment.snapTrailingStep(seg.startUnix, seg.endUnix, timelineStart, time)
    }

    /**
     * A step ends one hour after its start, capped at the segment end. For example, in
     * 10:15–12:00, step 11:15 ends at 12:00. A trailing segment's first step ends at
     * firstTrailingStepEnd instead.
     */
    fun stepEnd(seg: EpgSegment, stepStart: Long): Long = if (seg.isTrailingBlank) {
        min(if (stepStart == seg.startUnix) EpgSegment.firstTrailingStepEnd(seg.startUnix, seg.endUnix, timelineStart) else stepStart + 3600L, seg.endUnix)
    } else {
        min(stepStart + 3600L, seg.endUnix)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        handler.removeCallbacks(refreshTask)
        handler.post(refreshTask)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelPendingSeek()
        handler.removeCallbacks(refreshTask)
    }

    /**
     * Draws in one of two modes. With eventTitle set, it draws a single title cell and returns.
     * Otherwise it draws the scrolled segments, then the footer and the now line in unscrolled
     * view coordinates.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (eventTitle != null) {
            val bottom = height - bottomInset
            cellRect.set(0f, topInset, width.toFloat(), bottom)
            canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, if (focused) focusPaint else fillPaint)

            val layout = titleLayout
            if (layout != null) {
                canvas.save()
                canvas.clipRect(cellRect)
                // Centres the laid-out title vertically between the insets; the clip keeps
                // two-line text inside the cell.
                val textY = (topInset + bottom - layout.height) / 2f
                canvas.translate(horizontalPadding, textY)
                layout.draw(canvas)
                canvas.restore()
            }
            if (timelineStyle != ChannelKind.STANDARD && focused) {
                // inset changes cellRect in place, so outlines are drawn after the fill and text.
                cellRect.inset(outlineInset, outlineInset)
                canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, outlinePaint)
            } else if (timelineStyle == ChannelKind.GLASS) {
                cellRect.inset(outlineInset, outlineInset)
                canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, glassPaint)
            }
            if (timelineStyle == ChannelKind.MODERN || timelineStyle == ChannelKind.BROADCAST) {
                canvas.drawRect(0f, (height - footerHeight), width.toFloat(), height.toFloat(), footerPaint)
            }
            return
        }

        if (segments.isEmpty() || pixelsPerMinute <= 0f) return

        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()
        val viewStart = scrollOffset.toFloat()
        val viewEnd = viewStart + viewWidth
        val nowUnix = System.currentTimeMillis() / 1000L

        canvas.save()
        canvas.translate(-scrollOffset.toFloat(), 0f)
        // First segment whose right edge lies past the visible start
        var low = 0
        var high = segments.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (w(segments[mid].endUnix) <= viewStart) {
                low = mid + 1
            } else {
                high = mid
            }
        }
        val startIdx = if (low >= segments.size) -1 else low
        if (startIdx >= 0) {
            for (i in startIdx until segments.size) {
                val seg = segments[i]
                val l = w(seg.startUnix)
                // Segments after one that starts at or past the right edge are never visible, so
                // the loop stops there. A cell that ends before the left edge is skipped.
                if (l >= viewEnd) break
                val cellWidth = max(minSegmentWidth, w(seg.endUnix) - w(seg.startUnix) - segmentGap)
                if (l + cellWidth < viewStart) continue

                // Blank segments are drawn inline as one cell per hour step. Drawing starts at the
                // step that contains the visible start, so steps off the left edge cost nothing.
                if (seg.programme == null) {
                    val stepStart = seg.startUnix
                    val segEnd = seg.endUnix
                    val rectT = topInset
                    val rectB = viewHeight - bottomInset
                    val textY = (rectT + rectB) / 2f - (timePaint.ascent() + timePaint.descent()) / 2f

                    // The visible range in Unix seconds. For example, scrollOffset 240 and width
                    // 480 at 4 px per minute give timelineStart + 3600 through timelineStart +
                    // 10800.
                    val visibleStart = timelineStart + (scrollOffset / pixelsPerMinute * 60f).roundToLong()
                    val visibleEnd = (viewWidth / pixelsPerMinute * 60f).roundToLong() + visibleStart
                    var curTime = snapToStep(seg, max(visibleStart, stepStart))
                    while (curTime < segEnd && curTime <= visibleEnd) {
                        val curStepEnd = stepEnd(seg, curTime)
                        val sx = w(curTime)
                        val segW = max(minSegmentWidth, w(curStepEnd) - w(curTime) - segmentGap)
                        val ex = sx + segW
                        if (ex < scrollOffset) { curTime = curStepEnd; continue }

                        // A step is highlighted only on an exact match with selectedTime. A blank
                        // step counts as past once its end is at or before now, and blank steps
                        // never get the catch-up look.
                        val isSelected = focused && i == selectedIndex && selectedTime?.let { curTime == it } == true
                        val paint = if (isSelected) focusPaint else if (curStepEnd <= nowUnix) pastPaint else fillPaint
                        cellRect.set(sx, rectT, ex, rectB)
                        canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, paint)

                        // The text starts at the cell's left padding or at the visible left edge,
                        // whichever is further right; below timeWidth of free space, nothing is
                        // written.
                        val textStartX = max(sx + horizontalPadding, scrollOffset.toFloat() + horizontalPadding)
                        val availableWidth = ex - horizontalPadding - textStartX
                        if (availableWidth >= timeWidth) {
                            val tz = TimeZone.getDefault()
                            // Combines the locale, the zone id and the zone's current offset
                            // into one key. A change in any of them, including a
                            // daylight-saving offset change, gives a new key, which clears the
                            // row's labels, rebuilds the formatter and clears the shared cache.
                            val formatKey = ((17L * 31L + Locale.getDefault().toString().hashCode()) * 31L + tz.id.hashCode()) * 31L + tz.getOffset(System.currentTimeMillis())
                            if (formatKey != labelFormatKey) { labelFormatKey = formatKey; labelCache.clear() }
                            // Two cache levels: this row's labelCache, keyed by step time, and the
                            // shared EpgSharedState cache, keyed by "formatKey:time". A formatter
                            // is rebuilt under the lock only when the shared key differs.
                            // Formatting itself runs outside the lock, and the result is then
                            // stored under it.
                            var label = labelCache[curTime]
                            if (label == null) {
                                val stateKey = "$formatKey:$curTime"
                                val timeText = synchronized(EpgSharedState.lock) { EpgSharedState.cache[stateKey] } ?: run {
                                    val timeFormat = synchronized(EpgSharedState.lock) {
                                        if (formatKey != EpgSharedState.formatKey) {
                                            EpgSharedState.formatKey = formatKey
                                            EpgSharedState.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
                                            EpgSharedState.cache.clear()
                                        }
                                        EpgSharedState.timeFormat
                                    }
                                    val formatted = timeFormat.format(Date(curTime * 1000L))
                                    synchronized(EpgSharedState.lock) { EpgSharedState.cache[stateKey] = formatted }
                                    formatted
                                }
                                val fullText = TextAndPrefUtils.concat(placeholderText, separator, timeText)
                                label = BlankLabelEntry(fullText, timePaint.measureText(fullText))
                                labelCache[curTime] = label
                            }
                            // Draws the placeholder with the time when it fits, and the
                            // placeholder alone otherwise.
                            if (label.fullWidth <= availableWidth) {
                                canvas.drawText(label.fullText, textStartX, textY, timePaint)
                            } else {
                                canvas.drawText(placeholderText, textStartX, textY, timePaint)
                            }
                        }
                        if (timelineStyle == ChannelKind.GLASS && !isSelected) {
                            cellRect.inset(glassInset, glassInset)
                            canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, glassPaint)
                        } else if (timelineStyle != ChannelKind.STANDARD && isSelected) {
                            cellRect.inset(outlineInset, outlineInset)
                            canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, outlinePaint)
                        }
                        curTime = curStepEnd
                    }
                    continue
                }
                drawSegment(canvas, seg, i, l, cellWidth, viewHeight, nowUnix)
            }
        }
        canvas.restore()
        // Drawn after restore, so the footer spans the visible width without scrolling.
        if (timelineStyle == ChannelKind.MODERN || timelineStyle == ChannelKind.BROADCAST) {
            canvas.drawRect(0f, (viewHeight - footerHeight), viewWidth, viewHeight, footerPaint)
        }
        // The now line's x is its timeline position minus the scroll. For example, now 30 minutes
        // into the window at 4 px per minute with scrollOffset 100 gives 120 - 100 = 20 px. It is
        // skipped outside 0..width.
        if (nowUnix in timelineStart until timelineEnd) {
            val nx = w(nowUnix) - scrollOffset.toFloat()
            if (nx in 0f..viewWidth) {
                if (highlightEnabled && transparentMode) {
                    // The band runs from half a line width left of the line to one and a half
                    // widths right, twice the line width and centred on it.
                    canvas.drawRect(nx - highlightWidth * 0.5f, 0f, nx + highlightWidth + highlightWidth * 0.5f, viewHeight, separatorPaint)
                }
                canvas.drawRect(nx, 0f, nx + highlightWidth, viewHeight, playheadPaint)
            }
        }
    }

    /**
     * Losing focus drops any pending seek. Gaining focus selects the focus-time programme if
     * nothing is selected, then reports the selection even when it already existed.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        focused = gainFocus
        invalidate()

        if (!gainFocus) {
            cancelPendingSeek()
            return
        }

        if (segments.isEmpty()) {
            return
        }

        if (selectedIndex == -1) {
            selectAt(focusTime)
        }
        notifySelectionChanged()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key other than left cancels a pending seek and resets the left-hold handling
        // first, including up, down and enter.
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
            cancelPendingSeek()
            callbacks.onLeftReset?.invoke()
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (segments.isEmpty()) return true
                val seg = segments.getOrNull(selectedIndex) ?: return true
                val programme = seg.programme
                val leftHandler = callbacks.onLeftAction
                if (leftHandler != null) {
                    val stepStart = selectedStart()
                    // True when the focus time is more than 1800 s past the window start. For
                    // example, window 10:00 and focus 10:31 give true, and in that case every left
                    // press re-arms the hold state.
                    val beyondWindowStart = focusTime - timelineStart > 1800L
                    val selectionEnd = selectedEnd()
                    val focusInSelection = stepStart <= focusTime && focusTime < selectionEnd
                    // At the left edge means the focus time is close to the window start and
                    // either the selection contains it or nothing can be stepped back to.
                    val atLeftEdge = !beyondWindowStart && (focusInSelection || !canStepBackward(seg))
                    val canStepBack = canStepBackward(seg)
                    val canRequestPast = catchupAvailable && (beyondWindowStart || focusInSelection)
                    val earliestStart = min(stepStart, programme?.startUnix ?: stepStart)
                    val downTime = event.downTime
                    val repeatCount = event.repeatCount
                    val eventTime = event.eventTime
                    val holdState = leftHandler.rowHolder.adapter.loadingThrottle
                    // A press is new unless it is a repeat of the press already recorded in
                    // holdState, which has the same downTime with stalled set. A first key-down,
                    // with repeatCount 0, is always new.
                    val newPress = !(repeatCount != 0 && holdState.stalled && downTime == holdState.position)
                    // A recorded press that has already finished, by exit or catch-up entry, is
                    // swallowed for the rest of the hold.
                    val action = if (!newPress && holdState.stalled && downTime == holdState.position && holdState.finished) {
                        KeyAction.CONSUME
                    } else {
                        val timer = holdState.watchdog
                        // Resets every hold flag on each event and records the press, then steps
                        // back if possible, otherwise asks for earlier past when allowed,
                        // otherwise consumes.
                        if (beyondWindowStart) {
                            holdState.buffering = false
                            holdState.started = false
                            holdState.failed = false
                            holdState.finished = false
                            timer.clear()
                            holdState.position = downTime
                            holdState.stalled = true
                            if (canStepBack) KeyAction.STEP_LEFT else if (canRequestPast) KeyAction.REQUEST_EARLIER_PAST else KeyAction.CONSUME
                        } else if (newPress) {
                            holdState.position = downTime
                            holdState.stalled = true
                            holdState.finished = false
                            if (!atLeftEdge) {
                                holdState.started = true
                                holdState.failed = false
                                holdState.buffering = false
                                timer.clear()
                                KeyAction.STEP_LEFT
                            } else {
                                holdState.started = false
                                holdState.failed = true
                                if (!canRequestPast) {
                                    holdState.buffering = false
                                    timer.clear()
                                    KeyAction.EXIT_LEFT
                                } else {
                                    holdState.buffering = true
                                    timer.update(0, downTime, eventTime)
                                    KeyAction.HOLD_WAIT
                                }
                            }
                        } else if (holdState.started) {
                            if (atLeftEdge) KeyAction.CONSUME else KeyAction.STEP_LEFT
                        } else if (holdState.failed && canRequestPast) {
                            if (holdState.finished) {
                                KeyAction.CONSUME
                            } else if (holdState.buffering && timer.update(repeatCount, downTime, eventTime)) {
                                holdState.buffering = false
                                holdState.finished = true
                                KeyAction.ENTER_PAST_CATCHUP
                            } else {
                                KeyAction.CONSUME
                            }
                        } else {
                            KeyAction.CONSUME
                        }
                    }
                    // Branches on the action's position: 0 exits left, 1 steps back, 2 posts a 450
                    // ms delayed seek to earliestStart, 3 steps back or requests earlier past, and
                    // 4 enters past catch-up at the selected step start.
                    when (action.ordinal) {
                        0 -> {
                            cancelPendingSeek()
                            callbacks.onExitLeft()
                        }
                        1 -> {
                            cancelPendingSeek()
                            // If no step happened, the current selection is still redrawn and
                            // reported, so listeners receive it either way.
                            if (!stepBackward()) {
                                invalidate()
                                notifySelectionChanged()
                                callbacks.onHorizontalShift(selectedStart())
                            }
                        }
                        2 -> {
                            cancelPendingSeek()
                            val seek = DispatchRunnable(this, earliestStart, 0)
                            handler.postDelayed(seek, 450L)
                            pendingSeek = seek
                        }
                        3 -> {
                            cancelPendingSeek()
                            // Earlier past is requested only when the window-start case did not
                            // step back.
                            if (!(beyondWindowStart && stepBackward())) {
                                callbacks.onRequestEarlierPast?.invoke(earliestStart)
                            }
                        }
                        4 -> {
                            cancelPendingSeek()
                            callbacks.onEnterPastCatchup?.invoke(stepStart)
                        }
                    }
                    return true
                }
                // Used when no onLeftAction is installed. For a programme, the start means the
                // focus programme is selected or no previous segment exists. For a blank segment,
                // it means neither an earlier step nor a previous segment exists.
                val atStart = if (programme != null) {
                    (seg.startUnix <= focusTime && focusTime < seg.endUnix && selectedTime == null) || selectedIndex - 1 < 0
                } else {
                    previousStepStart(seg, selectedTime ?: seg.startUnix) == null && selectedIndex - 1 < 0
                }
                // onLeftDown decides from the press timing whether to leave the row; only a true
                // result exits.
                if (callbacks.onLeftDown(event.downTime, event.repeatCount, atStart) == true) {
                    callbacks.onExitLeft()
                    return true
                }
                if (!stepBackward()) {
                    invalidate()
                    notifySelectionChanged()
                    callbacks.onHorizontalShift(selectedStart())
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (segments.isEmpty()) return true
                val seg = segments.getOrNull(selectedIndex) ?: return true
                if (seg.programme == null) {
                    val current = selectedTime ?: seg.startUnix
                    // In a blank segment, the key first walks hour steps, then the next segment,
                    // where a blank segment starts at its first step. Past the last segment, it
                    // asks for a later window.
                    val nextStep = nextStepStart(seg, current)
                    if (nextStep != null) {
                        selectedTime = nextStep
                    } else if (selectedIndex + 1 < segments.size) {
                        selectedIndex++
                        val next = segments[selectedIndex]
                        selectedTime = if (next.programme == null) next.startUnix else null
                    } else {
                        val cb = callbacks.onRequestLaterWindow ?: return true
                        // No later window is requested once the window already reaches 169200 s
                        // past the focus time, or when no callback is set; the key is still
                        // consumed.
                        if (timelineEnd >= focusTime + 169200L) return true
                        cb.invoke(selectedEnd())
                        return true
                    }
                } else {
                    if (selectedIndex + 1 < segments.size) {
                        selectedIndex++
                        val next = segments[selectedIndex]
                        selectedTime = if (next.programme == null) next.startUnix else null
                    } else {
                        val cb = callbacks.onRequestLaterWindow ?: return true
                        if (timelineEnd >= focusTime + 169200L) return true
                        cb.invoke(selectedEnd())
                        return true
                    }
                }
                invalidate()
                notifySelectionChanged()
                callbacks.onHorizontalShift(selectedStart())
                return true
            }
            // Returns false here so the key-up path, through performClick, handles the selection.
            KeyEvent.KEYCODE_DPAD_CENTER -> return false
            KeyEvent.KEYCODE_ENTER -> return false
            // Up and down are consumed only when onVerticalMove returns true.
            KeyEvent.KEYCODE_DPAD_UP -> return callbacks.onVerticalMove(-1) == true
            KeyEvent.KEYCODE_DPAD_DOWN -> return callbacks.onVerticalMove(1) == true
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Releasing left always drops a pending seek. When onLeftUpAction is installed, an
                // EXIT_LEFT result leaves the row; otherwise onLeftUp handles the release.
                cancelPendingSeek()
                val leftUp = callbacks.onLeftUpAction
                if (leftUp != null) {
                    if (leftUp.invoke(event.isCanceled) == KeyAction.EXIT_LEFT) {
                        callbacks.onExitLeft()
                    }
                    return true
                }
                callbacks.onLeftUp()
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                performClick()
                return true
            }
            else -> return super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Reports the selected programme, or null for a blank step, with the selected time range. It
     * returns true even when nothing is selected.
     */
    override fun performClick(): Boolean {
        super.performClick()
        val seg = segments.getOrNull(selectedIndex) ?: return true
        callbacks.onSegmentClicked(seg.programme, selectedStart(), selectedEnd())
        return true
    }

    fun setTransparentMode(transparent: Boolean) {
        if (transparentMode == transparent) return
        transparentMode = transparent
        applyAlphas()
        invalidate()
    }

    /**
     * Paint.setColor also sets alpha, so applyStyle calls this after assigning colours.
     * Transparent mode lowers most alphas but raises the outline, glass and footer alphas.
     */
    fun applyAlphas() {
        val baseAlpha = if (transparentMode) 180 else 255
        val barAlpha = if (!transparentMode && timelineStyle == ChannelKind.GLASS) 215 else baseAlpha
        fillPaint.alpha = barAlpha
        pastPaint.alpha = if (transparentMode) 95 else 130
        focusPaint.alpha = baseAlpha
        outlinePaint.alpha = if (transparentMode) 210 else if (AppearanceHelper.isMatteStyle(timelineStyle)) 90 else if (timelineStyle != ChannelKind.GLASS) 190 else 130
        glassPaint.alpha = if (transparentMode) 52 else 36
        footerPaint.alpha = if (transparentMode) 22 else 14
    }

    /**
     * The width always takes the spec's size whatever its mode, and the height resolves rowHeight
     * against the spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = View.resolveSize(rowHeight, heightMeasureSpec)
        setMeasuredDimension(widthSize, heightSize)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The title layout width depends on the view width, so it is rebuilt on resize.
        if (eventTitle != null) updateTitleLayout()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // TV devices use only the default touch handling; elsewhere the gesture detector gets the
        // event first.
        if (isTvMode) return super.onTouchEvent(event)
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    fun notifySelectionChanged() {
        // Reports nothing while the selection is invalid.
        val seg = segments.getOrNull(selectedIndex) ?: return
        callbacks.onSegmentFocused(seg.programme, selectedStart(), selectedEnd())
    }

    fun selectAt(time: Long) {
        if (segments.isEmpty()) {
            selectedIndex = -1
            selectedTime = null
            return
        }
        // The returned index is used directly, so the list must not be empty here; the empty case
        // is handled above.
        selectedIndex = AppHelpers.findSegmentIndex(time, segments)
        val seg = segments[selectedIndex]
        selectedTime = if (seg.programme == null) snapToStep(seg, time) else null
    }

    /**
     * Returns 0 when nothing is selected; for a blank step it is the step start, otherwise the
     * programme start.
     */
    fun selectedStart(): Long {
        val seg = segments.getOrNull(selectedIndex) ?: return 0L
        return selectedTime ?: seg.startUnix
    }

    fun selectedEnd(): Long {
        val seg = segments.getOrNull(selectedIndex) ?: return 0L
        // Returns 0 when nothing is selected; for a blank step it is the step end, otherwise the
        // segment end.
        return if (selectedTime != null) stepEnd(seg, selectedTime!!) else seg.endUnix
    }

    fun setFocusTime(time: Long) {
        if (focusTime == time) return
        focusTime = time
        invalidate()
    }

    /** Moves the selection of a row that does not hold focus to the programme airing at [time]. */
    fun refreshFocus(time: Long) {
        if (focused) return
        selectAt(time)
    }

    /** Selects the programme airing at the focus time and reports it. */
    fun focusCurrentProgramme() {
        selectAt(focusTime)
        invalidate()
        notifySelectionChanged()
        callbacks.onHorizontalShift(selectedStart())
    }

    /**
     * x and w are positions before scrolling, because onDraw has translated the canvas; the w
     * parameter shadows the w() method inside this body.
     */
    fun drawSegment(
        canvas: Canvas,
        seg: EpgSegment,
        index: Int,
        x: Float,
        w: Float,
        viewHeight: Float,
        nowUnix: Long
    ) {
        val isSelected = focused && index == selectedIndex && selectedTime == null
        val isPast = seg.endUnix <= nowUnix
        // Catch-up applies to a programme that has ended and started within archiveDuration before
        // now. For example, with a one-day archive, one that started 23 hours ago counts but one
        // from 25 hours ago does not.
        val isCatchup = isPast && catchupAvailable && seg.startUnix >= nowUnix - archiveDuration
        val paint = if (isSelected) focusPaint else if (isPast && !isCatchup) pastPaint else fillPaint
        // Selected, current and catch-up programmes use the normal title paint; only finished
        // programmes without catch-up are dimmed.
        val textP = if (isSelected || !isPast || isCatchup) titlePaint else pastTitlePaint

        val top = topInset
        val bottom = viewHeight - bottomInset
        cellRect.set(x, top, x + w, bottom)
        canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, paint)

        val titleText = seg.programme?.title ?: ""
        if (titleText.isNotEmpty()) {
            // Title widths are shared across rows, keyed by text size and style, and the lock
            // guards the shared map.
            val widthKey = "${textP.textSize}:${textP.typeface?.style}:$titleText"
            val cached = synchronized(SharedCaches.LOCK) { SharedCaches.lruCache[widthKey] }
            val titleWidth = cached ?: textP.measureText(titleText).also { synchronized(SharedCaches.LOCK) { SharedCaches.lruCache[widthKey] = it } }
            val titleStart = max(x + horizontalPadding, scrollOffset.toFloat() + horizontalPadding)
            val maxTextWidth = x + w - horizontalPadding - titleStart
            // The title is drawn only with more than minTextGap of room. A title wider than the
            // room is clipped at the right padding, not ellipsized.
            if (maxTextWidth > minTextGap && titleWidth > 0f) {
                val textY = (top + bottom) / 2f - (textP.ascent() + textP.descent()) / 2f
                if (titleWidth <= maxTextWidth) {
                    canvas.drawText(titleText, titleStart, textY, textP)
                } else {
                    canvas.save()
                    clipRect.set(titleStart, top, x + w - horizontalPadding, bottom)
                    canvas.clipRect(clipRect)
                    canvas.drawText(titleText, titleStart, textY, textP)
                    canvas.restore()
                }
            }
        }

        // Only one dot is drawn: recording flag 1 first, then flag 2, then catch-up.
        if (seg.recordingFlag == 1) {
            canvas.drawCircle(x + w - dotOffset, top + dotOffset, dotRadius, liveDotPaint)
        } else if (seg.recordingFlag == 2) {
            canvas.drawCircle(x + w - dotOffset, top + dotOffset, dotRadius, warnDotPaint)
        } else if (isCatchup) {
            canvas.drawCircle(x + w - dotOffset, top + dotOffset, dotRadius, catchupPaint)
        }

        if (timelineStyle == ChannelKind.GLASS && !isSelected) {
            cellRect.inset(glassInset, glassInset)
            canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, glassPaint)
        } else if (timelineStyle != ChannelKind.STANDARD && isSelected) {
            cellRect.inset(outlineInset, outlineInset)
            canvas.drawRoundRect(cellRect, cornerRadius, cornerRadius, outlinePaint)
        }
    }

    /**
     * Keeps the current bold setting.
     */
    fun setFontScale(scale: Float) {
        applyFontScale(scale, boldTextFlag)
    }

    fun applyFontScale(scale: Float, bold: Boolean) {
        val effectiveTypeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        val constrained = if (timelineStyle == ChannelKind.BROADCAST) scale.coerceAtMost(1.12f) else scale
        val targetSize = dpToPx((if (timelineStyle == ChannelKind.BROADCAST) 12.5f else 13.5f) * constrained)
        // Compares the requested values and the paints' current size and typeface, so a style
        // change that moved the target size still applies even when scale and bold are unchanged.
        if (fontScale == scale && boldTextFlag == bold && titlePaint.textSize == targetSize && titlePaint.typeface == effectiveTypeface) return

        fontScale = scale
        boldTextFlag = bold
        titlePaint.textSize = targetSize
        titlePaint.typeface = effectiveTypeface
        pastTitlePaint.textSize = targetSize
        pastTitlePaint.typeface = effectiveTypeface
        timePaint.textSize = dpToPx((if (timelineStyle == ChannelKind.BROADCAST) 11f else 12f) * constrained)
        timeWidth = timePaint.measureText(placeholderText)
        timePaint.measureText(separator)
        // Cached label widths were measured at the old size.
        labelCache.clear()
        if (eventTitle != null) updateTitleLayout()
        invalidate()
    }

    fun setTimelineScrollX(x: Int) {
        if (scrollOffset == x) return
        scrollOffset = x
        invalidate()
    }

    /**
     * Sizes per style position: position 5 uses a shorter 32 dp row, and the others use 40 dp with
     * different gaps, corners and insets. A layout is requested only when the row height or the
     * style changed.
     */
    fun applyStyle(style: ChannelKind) {
        val previousRowHeight = rowHeight
        val previousStyle = timelineStyle
        timelineStyle = style

        when (style.ordinal) {
            0 -> {
                rowHeight = dpToPxInt(40f); segmentGap = dpToPx(2f)
                cornerRadius = dpToPx(6f); topInset = dpToPx(3f); bottomInset = dpToPx(3f)
            }
            1 -> {
                rowHeight = dpToPxInt(40f); segmentGap = dpToPx(1f)
                cornerRadius = dpToPx(2.5f); topInset = dpToPx(1f); bottomInset = dpToPx(1.5f)
            }
            2, 3 -> {
                rowHeight = dpToPxInt(40f); segmentGap = dpToPx(2.5f)
                cornerRadius = dpToPx(6f); topInset = dpToPx(2.5f); bottomInset = dpToPx(2.5f)
            }
            4 -> {
                rowHeight = dpToPxInt(40f); segmentGap = dpToPx(3f)
                cornerRadius = dpToPx(9f); topInset = dpToPx(2.5f); bottomInset = dpToPx(2.5f)
            }
            5 -> {
                rowHeight = dpToPxInt(32f); segmentGap = dpToPx(1f)
                cornerRadius = dpToPx(3f); topInset = dpToPx(1f); bottomInset = dpToPx(1f)
            }
        }

        val cs = if (style == ChannelKind.BROADCAST) (fontScale.coerceAtMost(1.12f)) else fontScale
        val ts = dpToPx((if (style == ChannelKind.BROADCAST) 12.5f else 13.5f) * cs)
        val tf = if (boldTextFlag) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // Text sizes and measurements are redone only when the title size or typeface differs,
        // which avoids clearing labelCache on every style call.
        if (titlePaint.textSize != ts || titlePaint.typeface != tf) {
            titlePaint.textSize = ts; titlePaint.typeface = tf
            pastTitlePaint.textSize = ts; pastTitlePaint.typeface = tf
            val ft = dpToPx((if (style == ChannelKind.BROADCAST) 11f else 12f) * cs)
            timePaint.textSize = ft
            timeWidth = timePaint.measureText(placeholderText)
            timePaint.measureText(separator)
            labelCache.clear()
            if (eventTitle != null) updateTitleLayout()
        }

        // The glass and footer strokes are at least 1 px, and both insets are half their stroke
        // widths.
        val oi = dpToPx(if (AppearanceHelper.isMatteStyle(style)) 1f else 1.25f)
        outlinePaint.strokeWidth = oi; outlineInset = oi * 0.5f
        var gs = dpToPx(0.85f); if (gs < 1f) gs = 1f
        glassPaint.strokeWidth = gs; glassInset = gs * 0.5f
        var fts = dpToPx(0.75f); if (fts < 1f) fts = 1f; footerHeight = fts

        val accent = AppearanceHelper.resolveThemeColor(context, R.attr.accentJewel, Color.parseColor("#00E5FF"))
        val streamDefault = resolveColor(R.color.epg_stream_default_highlight)
        // Matte and GLASS styles use the accent colour for the now line; the others use the
        // live-pulse colour and fall back to the stream default.
        val highlightColor = if (AppearanceHelper.isMatteStyle(style) || style == ChannelKind.GLASS) accent else AppearanceHelper.resolveThemeColor(context, R.attr.accentLivePulse, streamDefault)
        playheadPaint.color = highlightColor
        // Decided by colour: a now line that keeps the stream default colour stays thin, at 180
        // alpha, with no band.
        highlightEnabled = (playheadPaint.color != streamDefault)
        highlightWidth = dpToPx(if (highlightEnabled) 1f else 0.5f)
        playheadPaint.alpha = if (highlightEnabled) 255 else 180

        val defaultFill = when (style.ordinal) {
            0 -> AppearanceHelper.resolveThemeColor(context, R.attr.accentLiveGreen, resolveColor(R.color.epg_bar_now))
            1, 2 -> AppearanceHelper.resolveThemeColor(context, R.attr.accentCyan, resolveColor(R.color.epg_bar_future))
            3 -> 0xFF1C222D.toInt()
            4 -> AppearanceHelper.resolveThemeColor(context, R.attr.accentCyan, resolveColor(R.color.epg_bar_future))
            5 -> AppearanceHelper.resolveThemeColor(context, R.attr.accentLiveGreen, resolveColor(R.color.epg_bar_now))
            else -> throw NoWhenBranchMatchedException()
        }
        fillPaint.color = defaultFill
        // Past cells share the fill colour and differ only by the alpha set in applyAlphas.
        pastPaint.color = fillPaint.color

        focusPaint.color = if (AppearanceHelper.isMatteStyle(style)) 0xFF505763.toInt() else AppearanceHelper.resolveThemeColor(context, R.attr.accentElectric, resolveColor(R.color.epg_bar_focus))

        outlinePaint.color = when (style.ordinal) {
            2, 3 -> 0x59FFFFFF
            4 -> 0x78FFFFFF
            else -> accent
        }
        glassPaint.color = 0x24FFFFFF
        catchupPaint.color = accent
        footerPaint.color = Color.WHITE

        applyAlphas()
        if (previousRowHeight != rowHeight || previousStyle != style) requestLayout()
        invalidate()
    }

}
