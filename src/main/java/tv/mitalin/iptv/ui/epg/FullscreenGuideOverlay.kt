/*
 * Hosts a full-screen programme guide: a category rail beside a scrolling grid of channel rows
 * under a half-hour time header, built once by initialize, shown by bindPlaybackAnchor and hidden
 * by resetOverlay. Picking a category runs selectCategory, which resets the 48-hour range to the
 * current half-hour slot, bumps loadGeneration and launches the category's guide load on the
 * overlay's main-thread scope. Catch-up moves the range back in 24-hour steps through
 * startCatchupPlayback and loadCatchupPrograms. progressModel is handed to the rows adapter and to
 * the header scroller, and updateTimeWindow sets its limits from the row width and range length.
 * Select keys are intercepted to tell a short press from a hold.
 */
package tv.mitalin.iptv.ui.epg

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.ui.AppearanceHelper
import app.ui.ChannelKind
import app.ui.DialogHelper
import app.home.channels.CategoryAdapter
import app.tracking.DispatchLambda2
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import app.epg2.CategorySelectTask
import app.epg2.ChannelMenu
import app.epg2.ChannelOffsetLookup
import app.epg2.loadCategoryEpg
import tv.mitalin.iptv.data.GroupSettingsStore
import app.epg2.ConstantSupplier
import app.epg2.epgProgrammeSelectJob
import app.epg2.ChannelGuideAdapter
import app.epg2.FullscreenGuideCategoryLoader
import app.epg2.GuideItemFocusHandler
import app.epg2.PreparedCategory
import app.epg2.FullscreenGuideTask
import app.epg2.FunctionObserverAdapter
import app.epg2.GuideItemActionHandler
import app.epg2.GuideOverlayAction
import app.epg2.GuideOverlayCallback
import app.epg2.GuideOverlaySingleArgCallback
import app.epg2.ProgressModel
import app.epg2.ScrollViewScroller
import app.epg2.WindowBounds
import app.host.HostActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.ThresholdTimer
import app.playlist.HomeViewModel

/**
 * A FrameLayout whose lateinit views and adapters exist only after initialize; reading them
 * earlier throws UninitializedPropertyAccessException, which is why the lifecycle callbacks check
 * isInitialized first.
 */
class FullscreenGuideOverlay(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {

    /**
     * Runs on the main dispatcher with a SupervisorJob, so one failed child does not cancel its
     * siblings; onDetachedFromWindow cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val progressModel = ProgressModel()
    /**
     * A LinkedHashSet keeps first-insertion order and ignores a pair that is already present.
     */
    val pendingChannelIds = LinkedHashSet<Pair<Long, Int>>()
    private val playlistSettings: PlaylistSettingsStore by lazy { PlaylistSettingsStore(context) }
    /**
     * The JVM setter is renamed because its default name, setRailVisible(boolean), would clash
     * with the setRailVisible function below, which is the path that also updates the views.
     */
    @set:JvmName("assignRailVisible")
    var railVisible = true
    /**
     * Its 650 ms threshold equals the delay of the long-press task posted in dispatchKeyEvent.
     */
    val keyHoldTimer = ThresholdTimer(650L)

    /**
     * Guards initialize so inflation and adapter setup happen once; dispatchKeyEvent checks it
     * before touching recyclerEpgRows.
     */
    var isInflated = false
    lateinit var viewModel: HomeViewModel
    var categoryFetcher: ChannelMenu? = null
    lateinit var categoryAdapter: CategoryAdapter
    lateinit var epgRowAdapter: ChannelGuideAdapter
    lateinit var recyclerCategories: RecyclerView
    lateinit var recyclerEpgRows: RecyclerView
    lateinit var layoutTimeHeader: LinearLayout
    lateinit var textEmpty: TextView
    var selectedCategory: Category? = null
    var selectedCategoryId: String? = null
    var pendingCategoryKey: String? = null
    var selectedChannelKey: String? = null
    var pendingChannelKey: String? = null
    var selectedRowIndex: Int? = null
    var pendingOffset: Int? = null
    var pendingRequest: Any? = null
    var lastRequest: Any? = null
    var pendingRailScroll: CategorySelectTask? = null
    var longPressRunnable: FullscreenGuideTask? = null
    var focusedChannel: Channel? = null
    var onChannelSelected: ((Channel) -> Unit)? = null
    var onOpenMultiview: ((Channel) -> Unit)? = null
    var onChannelMetadataUpdated: (() -> Unit)? = null
    var onArchiveSelected: ((Channel, EpgTimelineProgramme) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null
    /** The channel whose past programmes are loaded on focus, and the last one loaded. */
    var pendingKey: Pair<Long, Int>? = null
    var lastArchiveKey: Pair<Long, Int>? = null
    var pendingStartOffset: Int? = null
    /**
     * Incremented by selectCategory and resetOverlay; loads capture the value at launch, so after
     * either call an older load's captured value differs from the current one.
     */
    var loadGeneration = 0
    var viewSession = 0
    /**
     * Start and end of the guide range in Unix seconds, not milliseconds: they come from
     * currentHalfHourUnix and are stepped by 1800 per header cell and 48 * 60 * 60 per range.
     */
    var rangeStartMs = 0L
    var rangeEndMs = 0L
    var anchorPlaylistId: Long? = null
    var anchorStreamId: Int? = null
    var noChannelAnchor = false
    /**
     * Hours the range is moved into the past, raised in 24-hour steps toward the channel limit;
     * zero means the live range.
     */
    var catchupHours = 0
    var catchupActive = false
    /**
     * Uptime in milliseconds of the last catch-up limit toast, so that toast appears at most once
     * per 1.5 seconds.
     */
    var lastCatchupToastMs = 0L
    var epgLoadJob: Job? = null
    var progressLoadJob: Job? = null
    var archiveLoadJob: Job? = null
    var categoryLoadJob: Job? = null

    /**
     * Stops a pending long press, clears the adapter's visible rows if it exists and cancels the
     * jobs; cancelling scope also ends categoryLoadJob and every other coroutine launched from it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        categoryFetcher?.dismissDialog()
        cancelPendingLongPress()
        if (::epgRowAdapter.isInitialized) {
            epgRowAdapter.resetVisibleRows()
        }
        epgLoadJob?.cancel()
        progressLoadJob?.cancel()
        archiveLoadJob?.cancel()
        scope.cancel()
    }

    /**
     * Losing window focus mid-press would leave the long-press task pending, so it is removed
     * together with the visible rows.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) {
            cancelPendingLongPress()
            if (::epgRowAdapter.isInitialized) {
                epgRowAdapter.resetVisibleRows()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width changes trigger the posted task; the rows list it is posted to exists only
        // after initialize.
        if (w != oldw) {
            if (::recyclerEpgRows.isInitialized) {
                recyclerEpgRows.post(FullscreenGuideTask(2, this))
            }
        }
    }

    /**
     * Select keys (centre or enter) are taken over only while the guide is inflated and visible
     * and either the rows have focus or keyHoldTimer is still armed from an earlier press; every
     * such event is consumed. Other keys fall through to normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val isSelectKey = event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            event.keyCode == KeyEvent.KEYCODE_ENTER
        if (isInflated && visibility == View.VISIBLE && isSelectKey) {
            val timer = keyHoldTimer
            if (recyclerEpgRows.hasFocus() || timer.armed) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (event.repeatCount <= 0 || timer.armed) {
                        // The first down event restarts the hold: cancelPendingLongPress removes
                        // any old task and clears the timer, then a new task is posted to run
                        // after 650 ms unless the key is released first.
                        if (event.repeatCount == 0) {
                            cancelPendingLongPress()
                            val runnable = FullscreenGuideTask(1, this)
                            postDelayed(runnable, 650)
                            longPressRunnable = runnable
                        }
                        // When update returns true for this event's repeat count and times, the
                        // delayed task is removed so it cannot also run, and the focused channel
                        // is activated here instead.
                        if (keyHoldTimer.update(event.repeatCount, event.downTime, event.eventTime)) {
                            longPressRunnable?.let { removeCallbacks(it) }
                            longPressRunnable = null
                            epgRowAdapter.activateFocusedChannel()
                            return true
                        }
                    }
                } else if (event.action == KeyEvent.ACTION_UP) {
                    // Releasing the key removes the pending task, so a press shorter than 650 ms
                    // never runs it.
                    longPressRunnable?.let { removeCallbacks(it) }
                    longPressRunnable = null
                    // A programme is selected on release only when the timer was armed, consume()
                    // returns true and the key event was not cancelled by the system.
                    if (timer.armed && timer.consume() && !event.isCanceled) {
                        epgRowAdapter.notifyProgrammeSelected()
                        return true
                    }
                }
                return true
            }
        }
        // Any other key pressed down abandons a pending long press.
        if (event.action == KeyEvent.ACTION_DOWN && !isSelectKey) {
            cancelPendingLongPress()
        }
        return super.dispatchKeyEvent(event)
    }

    fun initialize(activity: HostActivity) {
        // Only the first call does any work; later calls return at once.
        if (isInflated) {
            return
        }
        isInflated = true
        LayoutInflater.from(context).inflate(R.layout.view_fullscreen_guide, this, true)
        recyclerCategories = findViewById(R.id.guideCategoryList)
        recyclerEpgRows = findViewById(R.id.guideEpgList)
        layoutTimeHeader = findViewById(R.id.guideTimeHeaderLayout)
        textEmpty = findViewById(R.id.guideEmptyText)
        // The provider is scoped to the activity, so the overlay gets that activity's
        // HomeViewModel instance.
        val viewModelProvider = ViewModelProvider(activity)
        viewModel = viewModelProvider.get(HomeViewModel::class.java)
        categoryFetcher = ChannelMenu(
            activity,
            viewModel,
            GuideOverlayAction(0, this),
            GuideOverlaySingleArgCallback(0, this),
        )
        // The first range starts at the current half-hour slot and spans 48 hours, and the header
        // is built from it before any category loads.
        rangeStartMs = currentHalfHourUnix()
        rangeEndMs = rangeStartMs + (48 * 60 * 60)
        rebuildTimeHeader()
        val timeHeaderScrollView = findViewById<HorizontalScrollView>(R.id.guideTimeHeaderScroll)!!
        val headerScroller = ScrollViewScroller(timeHeaderScrollView)
        // The header's scroll view is registered as a listener on progressModel, the same model
        // handed to the rows adapter below.
        progressModel.addListener(headerScroller)
        val layoutManager = CentreScrollLinearLayoutManager(context, 1, 0)
        recyclerCategories.layoutManager = layoutManager
        recyclerCategories.setHasFixedSize(true)
        // Both lists keep 6 detached item views and cap recycled views of type 0: 24 in the rail's
        // pool, 64 in a pool created for the rows list alone.
        recyclerCategories.setItemViewCacheSize(6)
        recyclerCategories.recycledViewPool.setMaxRecycledViews(0, 24)
        // Only the second callback is wired, to onRailCategoryClicked; the other four do nothing.
        categoryAdapter = CategoryAdapter(
            { },
            { category -> onRailCategoryClicked(this, category) },
            { },
            { },
            { },
        )
        recyclerCategories.adapter = categoryAdapter
        recyclerCategories.itemAnimator = null
        // The row adapter receives progressModel; its seventh callback stores each channel it
        // reports in focusedChannel.
        epgRowAdapter = ChannelGuideAdapter(
            progressModel,
            GuideItemActionHandler(this),
            GuideItemFocusHandler(this),
            { GuideOverlayAction(1, this).invoke() },
            { channel, view -> GuideOverlayCallback(0, this).invoke(channel, view) },
            { },
            { channel -> focusedChannel = channel },
            true,
        )
        epgRowAdapter.onChannelClick = GuideOverlayCallback(1, this)
        epgRowAdapter.onChannelLongClick = GuideOverlayCallback(2, this)
        epgRowAdapter.onProgrammeClick = GuideOverlayCallback(3, this)
        // The action's result is cast with as Boolean, so a non-Boolean result would throw
        // ClassCastException.
        epgRowAdapter.backToNowCondition = { GuideOverlayAction(2, this).invoke() as Boolean }
        recyclerEpgRows.layoutManager = CentreScrollLinearLayoutManager(context, dpToPx(40f), 0)
        recyclerEpgRows.adapter = epgRowAdapter
        recyclerEpgRows.itemAnimator = null
        recyclerEpgRows.setHasFixedSize(true)
        recyclerEpgRows.setItemViewCacheSize(6)
        recyclerEpgRows.setRecycledViewPool(RecyclerView.RecycledViewPool().apply { setMaxRecycledViews(0, 64) })
        // The observer is registered before loadCategories is called, and each category list it
        // receives is passed to the single-argument callback.
        viewModel.categories.observe(activity, Observer { categories -> GuideOverlaySingleArgCallback(1, this).invoke(categories) })
        viewModel.loadCategories()
        // Touch devices get window insets and a clickable groups toggle, padded 16 dp at the start
        // on phones and 68 dp otherwise, that flips the rail's visibility.
        if (DisplayHelper.isTouchDevice(context)) {
            DisplayHelper.applyWindowInsets(this)
            val density = context.resources.displayMetrics.density
            val startPadding = if (DisplayHelper.isPhone(context)) 16 else 68
            findViewById<TextView>(R.id.guideTvRailToggle)?.apply {
                text = "\u2630 Groups"
                setTextColor(Color.WHITE)
                isClickable = true
                isFocusable = true
                isFocusableInTouchMode = false
                setPadding((startPadding * density).toInt(), 0, (12 * density).toInt(), 0)
                setOnClickListener { setRailVisible(recyclerCategories.visibility != View.VISIBLE) }
            }
        }
        recyclerEpgRows.post(FullscreenGuideTask(0, this))
    }

    fun bindPlaybackAnchor(playlistId: Long?, streamId: Int?) {
        // Each bind starts a new view session. The rail is shown only when there is no channel
        // anchor, which happens when either argument is null.
        viewSession += 1
        noChannelAnchor = playlistId == null || streamId == null
        anchorPlaylistId = playlistId
        anchorStreamId = streamId
        visibility = View.VISIBLE
        // Backgrounds are recoloured on every bind, so changed transparency or theme values take
        // effect; blendOverlayColor scales each colour's alpha by the transparency setting.
        val optionsStore = AppearanceSettings(context)
        val appearance = AppearanceHelper.getAppearance(context)
        val transparency = optionsStore.getUiTransparency()
        recyclerCategories.setBackgroundColor(blendOverlayColor(this, transparency, R.attr.themeTvGuideCategories, -1072885478))
        val epgTopColor = blendOverlayColor(this, transparency, R.attr.themeTvGuide, -1073083116)
        recyclerEpgRows.setBackgroundColor(epgTopColor)
        val bottomBarView = findViewById<View>(R.id.guideEpgBottomBar)
        val channelKind = appearance.style
        // Styles other than STANDARD give the bottom bar two layers: the rows' blended colour, and
        // along the bottom edge a strip whose colour is chosen by the style's ordinal.
        if (channelKind != ChannelKind.STANDARD) {
            val shadowStrength = when (channelKind.ordinal) {
                2, 3 -> 0x0AFFFFFF
                4 -> 0x24FFFFFF
                else -> 0x14FFFFFF
            }
            val layerDrawable = LayerDrawable(arrayOf(
                ColorDrawable(epgTopColor),
                ColorDrawable(shadowStrength),
            ))
            layerDrawable.setLayerGravity(1, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
            // coerceAtLeast(1) keeps the strip visible where 1 dp truncates to 0 px, as at density
            // 0.75.
            layerDrawable.setLayerHeight(1, dpToPx(1f).coerceAtLeast(1))
            bottomBarView.background = layerDrawable
        } else {
            bottomBarView.setBackgroundColor(blendOverlayColor(this, transparency, R.attr.themeTvGuideBar, -1073214961))
        }
        // The adapters reload display and font settings before the header is rebuilt with the same
        // font scale.
        epgRowAdapter.setDisplayMode(appearance)
        epgRowAdapter.reloadPreferences()
        categoryAdapter.setStyle(channelKind)
        categoryAdapter.refreshFontSettings()
        rebuildTimeHeader()
        // With no channel anchor the rail is opened so a category can be chosen; with one it is
        // hidden.
        setRailVisible(noChannelAnchor)
        // Focus is requested only when neither the overlay nor any descendant holds it, so an
        // already focused row keeps focus.
        if (!hasFocus()) {
            requestFocus()
        }
        post(FullscreenGuideTask(4, this))
    }

    /**
     * With no selected category position 0 is centred; an id the adapter cannot find gives a
     * negative index and no scroll, but the rail is still shown and the select task still posted
     * with that id, which may be null.
     */
    fun scrollToSelectedCategory() {
        val categoryId = selectedCategory?.categoryId
        val position = if (categoryId != null) {
            categoryAdapter.indexOfCategory(categoryId)
        } else {
            0
        }
        if (position >= 0) {
            (recyclerCategories.layoutManager as? CentreScrollLinearLayoutManager)?.scrollToCentre(position)
        }
        setRailVisible(true)
        recyclerCategories.post(CategorySelectTask(categoryId, this, 0))
    }

    /**
     * Scrolls only while the rows list has focus; otherwise the call is ignored.
     */
    fun moveToRowIndex(rowIndex: Int) {
        if (recyclerEpgRows.hasFocus()) {
            val adapter = epgRowAdapter
            adapter.scrollToPosition(rowIndex, 0)
        }
    }

    /**
     * Replaces every header cell: one 90 dp cell per 1800 seconds from rangeStartMs up to
     * rangeEndMs, so a 48-hour range gives 96 cells. Text sizes are base sizes times the guide
     * font scale; 12.5 sp at scale 1.2 becomes 15 sp.
     */
    fun rebuildTimeHeader() {
        layoutTimeHeader.removeAllViews()
        val optionsStore = AppearanceSettings(context)
        val scale = optionsStore.getGuideFontScale()
        val typeface: Typeface = if (optionsStore.isEpgGuideFontBold()) {
            Typeface.DEFAULT_BOLD
        } else {
            Typeface.DEFAULT
        }
        textEmpty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * scale)
        findViewById<TextView>(R.id.guideTvRailToggle)?.let {
            it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f * scale)
            it.setTypeface(typeface)
        }
        val timeFormat = optionsStore.getClockTimeFormat(context)
        val dateFormat = ChannelOffsetLookup.currentOffset()
        // The flag passed to formatHeader is true only while catchupHours is above zero.
        val catchupSuffix = catchupHours > 0
        val locale = Locale.getDefault()
        var current = rangeStartMs
        while (current < rangeEndMs) {
            val headerView = LayoutInflater.from(context).inflate(R.layout.view_guide_time_header, layoutTimeHeader, false) as TextView
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f * scale)
            headerView.setTypeface(typeface)
            headerView.text = ChannelOffsetLookup.formatHeader(current, dateFormat, timeFormat, locale, catchupSuffix)
            headerView.layoutParams = LinearLayout.LayoutParams(dpToPx(90f), ViewGroup.LayoutParams.MATCH_PARENT)
            layoutTimeHeader.addView(headerView)
            current += 1800
        }
    }

    /**
     * Removes the posted long-press task, if any, and clears the hold timer; called before each
     * new press and whenever a press must be abandoned.
     */
    fun cancelPendingLongPress() {
        longPressRunnable?.let { removeCallbacks(it) }
        longPressRunnable = null
        keyHoldTimer.clear()
    }

    /**
     * Returns the overlay to a hidden, unselected state: input and loads stop, catch-up ends and
     * all selection and pending values are cleared before the view is set to GONE.
     */
    fun resetOverlay() {
        cancelPendingLongPress()
        if (::epgRowAdapter.isInitialized) {
            epgRowAdapter.resetVisibleRows()
        }
        epgLoadJob?.cancel()
        progressLoadJob?.cancel()
        archiveLoadJob?.cancel()
        catchupActive = false
        // Only after catch-up is the range moved back to the live 48-hour window, with the
        // progress position reset to 0 under the reason string overlay-hide-reset.
        if (catchupHours > 0) {
            catchupHours = 0
            rangeStartMs = currentHalfHourUnix()
            rangeEndMs = rangeStartMs + (48 * 60 * 60)
            progressModel.setValue(0, "overlay-hide-reset", false)
        }
        // Bumping both counters makes values captured by earlier binds and loads differ from the
        // current ones.
        viewSession += 1
        loadGeneration += 1
        pendingCategoryKey = null
        noChannelAnchor = false
        pendingRequest = null
        pendingChannelKey = null
        selectedChannelKey = null
        pendingOffset = null
        selectedRowIndex = null
        selectedCategoryId = null
        categoryLoadJob?.cancel()
        // A pending rail scroll is removed from the rail's queue and any dialog of categoryFetcher
        // is closed.
        pendingRailScroll?.let { recyclerCategories.removeCallbacks(it) }
        categoryFetcher?.dismissDialog()
        visibility = View.GONE
    }

    /**
     * True only when tvArchive is exactly 1 and the playlist's catchupMode is anything but 1; any
     * other tvArchive returns false without reading the playlist settings.
     */
    fun canCatchUp(channel: Channel): Boolean {
        if (channel.tvArchive != 1) {
            return false
        }
        return playlistSettings.getSettings(channel.playlistId).catchupMode != 1
    }

    fun loadCatchupPrograms(
        category: Category,
        windowBounds: WindowBounds,
        targetChannel: Channel,
        selectedProgramStartSec: Long,
        reason: String,
        selectProgramOnLoad: Boolean,
    ) {
        val categoryIdStr = category.categoryId
        // Channels come from the adapter's current rows; with none the call returns before
        // changing anything, leaving catchupActive and running jobs as they were.
        val channels = epgRowAdapter.rows
            .map { it.channel }
        if (channels.isEmpty()) {
            return
        }
        // The target is matched by playlist id and stream id; if it is not among the rows, the
        // first row is used.
        val targetIndex = channels
            .indexOfFirst { it.playlistId == targetChannel.playlistId && it.streamId == targetChannel.streamId }
            .takeIf { it >= 0 } ?: 0
        // Set before the launch so startCatchupPlayback ignores further requests; resetOverlay and
        // selectCategory clear it.
        catchupActive = true
        epgLoadJob?.cancel()
        progressLoadJob?.cancel()
        archiveLoadJob?.cancel()
        // 3 dp in pixels, but never below 1.
        val channelAxisWidth = dpToPx(3f).toFloat().coerceAtLeast(1f)
        val fetcher = ChannelOffsetLookup(HashMap(), GroupSettingsStore(context), 1)
        // Read before the launch, so a later selectCategory or resetOverlay leaves the job holding
        // an older generation than the overlay's.
        val refreshGeneration = loadGeneration
        epgLoadJob = scope.launch {
            // The rows are copied into a new list, so later changes to the adapter's list do not
            // alter the one the job receives.
            epgProgrammeSelectJob(
                ArrayList(epgRowAdapter.rows), targetIndex, windowBounds, fetcher,
                refreshGeneration, categoryIdStr, selectedProgramStartSec, reason,
                channelAxisWidth, targetChannel, selectProgramOnLoad,
            )
        }
    }

    fun handleBack() {
        val remoteSettings = RemoteKeyMapper(context)
        // On touch devices other than phones the back key always dismisses the guide.
        if (!DisplayHelper.isTouchDevice(context) || DisplayHelper.isPhone(context)) {
            // On TV and phones the key first tries to return the focused rows to the current time,
            // if the preference use_back_current_progs (default true) allows; a true result from
            // goBackToNow consumes the key.
            if (remoteSettings.prefs.getBoolean("use_back_current_progs", true) &&
                recyclerEpgRows.hasFocus() &&
                epgRowAdapter.goBackToNow()
            ) {
                return
            }
        }
        // Otherwise the dismiss callback runs; with none set nothing happens.
        onDismiss?.invoke()
    }

    fun updateTimeWindow() {
        // The rows' width minus 248 dp is the visible part of the grid; a width of 248 dp or less,
        // as before layout, leaves progressModel unchanged.
        val availableWidth = recyclerEpgRows.width - dpToPx(248f)
        if (availableWidth <= 0) {
            return
        }
        // Minutes covered by the time range; 48 hours when the range is not set.
        val totalMinutes = if (rangeEndMs > rangeStartMs) {
            val rangeDuration = rangeEndMs - rangeStartMs
            (if (rangeDuration < 60 * 60) 60L * 60 else rangeDuration) / 60f
        } else {
            2880f
        }
        // At 3 dp per minute a 48-hour range is 2880 minutes or 8640 dp, and a range under one
        // hour counts as 60 minutes or 180 dp.
        val pixelsPerMinute = 3f
        val totalWidth = dpToPx(totalMinutes * pixelsPerMinute)
        if (totalWidth <= 0) {
            return
        }
        // The model gets the full grid width and the visible width, both in pixels.
        progressModel.setLimit(totalWidth, availableWidth)
    }

    fun selectCategory(category: Category, fromRail: Boolean) {
        // Header entries are ignored here.
        if (category.isHeader) {
            return
        }
        categoryLoadJob?.cancel()
        selectedCategory = category
        val nowSlot = currentHalfHourUnix()
        // Choosing a category leaves catch-up: its jobs are cancelled and the hours reset.
        if (catchupHours > 0) {
            epgLoadJob?.cancel()
            progressLoadJob?.cancel()
            archiveLoadJob?.cancel()
            catchupActive = false
            catchupHours = 0
        }
        // If the clock has crossed a half-hour boundary since the range was set, for example from
        // 14:29 to 14:31, the range restarts at 14:30, the header is rebuilt, ProgrammeCache is
        // cleared and the grid width recomputed; otherwise the header is built only when it has no
        // cells.
        if (nowSlot != rangeStartMs) {
            rangeStartMs = nowSlot
            rangeEndMs = nowSlot + (48 * 60 * 60)
            rebuildTimeHeader()
            ProgrammeCache.clear()
            updateTimeWindow()
        } else if (catchupHours == 0) {
            if (layoutTimeHeader.childCount == 0) {
                rebuildTimeHeader()
            }
        }
        // The new generation is passed to loadCategoryEpg, and any earlier category job was
        // cancelled above.
        loadGeneration += 1
        val generation = loadGeneration
        textEmpty.visibility = View.GONE
        categoryLoadJob = scope.launch { loadCategoryEpg(generation, category, fromRail) }
    }

    fun setRailVisible(visible: Boolean) {
        // Returns early when the value is unchanged, so the views and time window are updated only
        // on a real change.
        if (railVisible == visible) {
            return
        }
        railVisible = visible
        recyclerCategories.visibility = if (visible) View.VISIBLE else View.GONE
        val toggleButton = findViewById<TextView>(R.id.guideTvRailToggle)
        // TV is detected by the UI mode or by either the leanback or the television system
        // feature.
        val ui = context.getSystemService("uimode") as? UiModeManager
        // On TV the toggle is shown only together with the
        // rail; hidden, it keeps its width over the channel column so the time header stays over the
        // programmes. Elsewhere it stays visible and switches its label.
        val isTv = (ui != null && ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            context.packageManager.hasSystemFeature("android.software.leanback") ||
            context.packageManager.hasSystemFeature("android.hardware.type.television")
        if (!isTv) {
            if (toggleButton != null) {
                toggleButton.visibility = View.VISIBLE
            }
            if (toggleButton != null) {
                toggleButton.text = if (visible) "\u2715 Groups" else "\u2630 Groups"
            }
        } else {
            if (toggleButton != null) {
                toggleButton.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            }
        }
        // The time window is recomputed in a posted call, reading recyclerEpgRows.width at that
        // later point rather than within this call.
        recyclerEpgRows.post { updateTimeWindow() }
    }


    /** Recomputes the time grid for the current width and refreshes the rows' current time. */
    fun refreshGuide() {
        updateTimeWindow()
        epgRowAdapter.refreshProgress()
    }

    /** The categories unlocked with the PIN while the overlay is open. */
    fun unlockedCategories(): Set<String> = categoryFetcher?.getAllowedIds() ?: emptySet()

    /** Shows the rail when focus reaches it from the rows and hides it when a row takes focus. */
    fun setRailVisibleFromFocus(visible: Boolean) {
        setRailVisible(visible)
    }


    /** A category unlocked with the PIN opens like a rail selection. */
    fun onCategoryClicked(category: Category) {
        // Unlike onRailCategoryClicked it makes no header or permission check; it starts at row 0
        // and hides the rail.
        selectedRowIndex = 0
        selectedCategoryId = category.categoryId
        selectCategory(category, true)
        setRailVisible(false)
    }


    /**
     * The pixel value is truncated toward zero; 1 dp at density 0.75 gives 0.
     */
    fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }

    companion object {
        const val DEFAULT_FLAGS = 0

        /** Applies a refresh that was deferred until the overlay is shown again. */
        @JvmStatic
        fun runDeferredUpdate(overlay: FullscreenGuideOverlay) {
            if (overlay.visibility == View.VISIBLE) overlay.refreshGuide()
        }

        /** The header's groups toggle: shows or hides the category rail. */
        @JvmStatic
        fun handleClick(overlay: FullscreenGuideOverlay) =
            overlay.setRailVisible(overlay.recyclerCategories.visibility != View.VISIBLE)

        @JvmStatic
        fun onRailCategoryClicked(overlay: FullscreenGuideOverlay, category: Category) {
            // Header entries are passed to the ViewModel by id instead of loading a guide.
            if (category.isHeader) {
                overlay.viewModel.selectCategoryById(category.categoryId)
                return
            }
            val categoryMenu = overlay.categoryFetcher
            // Permission is checked with originalCategoryId; a locked category goes through
            // runIfAllowed with a deferred action and the call returns without selecting. With no
            // categoryFetcher no check is made.
            if (categoryMenu != null && !categoryMenu.isAllowed(category.originalCategoryId)) {
                overlay.categoryFetcher?.runIfAllowed({ DispatchLambda2(overlay, 13, category).invoke() }, category.originalCategoryId)
                return
            }
            // An allowed category opens at row 0 and hides the rail.
            overlay.selectedRowIndex = 0
            overlay.selectedCategoryId = category.categoryId
            overlay.selectCategory(category, true)
            overlay.setRailVisible(false)
        }

        @JvmStatic
        fun startCatchupPlayback(overlay: FullscreenGuideOverlay, channel: Channel, startOffset: Long) {
            // Ignored while a catch-up load is active; then premium status and catch-up support
            // are checked in that order, each ending the call with a message when it fails.
            if (overlay.catchupActive) {
                return
            }
            if (!EntitlementManager(overlay.context).isPremium()) {
                DialogHelper.showPremiumUpsell(overlay.context, "Catch-up")
                return
            }
            if (!overlay.canCatchUp(channel)) {
                Toast.makeText(overlay.context, R.string.toast_guide_channel_catchup_unsupported, Toast.LENGTH_SHORT).show()
                return
            }
            // The limit is tvArchiveDuration clamped to 1..14 days, in hours. Each call moves 24
            // hours further back: with a 3-day archive catchupHours goes 0, 24, 48, 72, and at 72
            // targetHours is null.
            val maxHours = if (channel.tvArchive != 1) 0 else channel.tvArchiveDuration.coerceIn(1, 14) * 24
            val targetHours = overlay.catchupHours.let {
                if (it >= maxHours) return@let null
                (it + 24).coerceAtMost(maxHours)
            }
            // At the limit a toast names the day count, shown at most once per 1500 ms of uptime.
            if (targetHours == null) {
                val nowMs = SystemClock.uptimeMillis()
                if (nowMs - overlay.lastCatchupToastMs > 1_500) {
                    overlay.lastCatchupToastMs = nowMs
                    val maxDays = channel.tvArchiveDuration.coerceIn(1, 14)
                    Toast.makeText(overlay.context, "Reached catch-up limit ($maxDays day${if (maxDays == 1) "" else "s"})", Toast.LENGTH_SHORT).show()
                }
                return
            }
            // Without a selected category nothing is loaded.
            val category = overlay.selectedCategory ?: return
            val refreshTimestamp = currentHalfHourUnix()
            val safeHours = if (targetHours < 0) 0 else targetHours
            // The new 48-hour window starts targetHours before the current slot; for 24 hours at
            // slot 1,000,000 it runs from 913,600 to 1,086,400.
            val newStart = refreshTimestamp - (safeHours * 3600L)
            overlay.loadCatchupPrograms(
                category,
                WindowBounds(newStart, newStart + 2 * 24 * 60 * 60, safeHours),
                channel,
                (startOffset - 1).coerceIn(newStart, newStart + 2 * 24 * 60 * 60 - 1),
                "overlayEnterPast",
                true,
            )
        }

        @JvmStatic
        fun applyRailVisible(overlay: FullscreenGuideOverlay, visible: Boolean) {
            overlay.setRailVisible(visible)
        }

        @JvmStatic
        fun blendOverlayColor(overlay: FullscreenGuideOverlay, transparency: Int, colorAttr: Int, fallbackColor: Int): Int {
            val color = AppearanceHelper.resolveColor(overlay.context, colorAttr, fallbackColor)
            // Transparency is clamped to 0..80 percent and scales the resolved colour's own alpha
            // while its RGB is kept: alpha 200 at 25 percent becomes 75 * 200 / 100 = 150, and at
            // least 20 percent of the alpha always remains.
            val blendedAlpha = (100 - transparency.coerceIn(0, 80)) * (color ushr 24) / 100
            return (color and 0x00FFFFFF) or (blendedAlpha shl 24)
        }

        @JvmStatic
        fun currentHalfHourUnix(): Long {
            // Floors the local clock to the start of its half hour and returns Unix seconds:
            // 14:47:33.250 becomes 14:30:00.000.
            val calendar = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0)
                val minute = get(java.util.Calendar.MINUTE)
                set(java.util.Calendar.MINUTE, (minute / 30) * 30)
            }
            return calendar.timeInMillis / 1000L
        }
    }
}
