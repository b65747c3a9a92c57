package tv.mitalin.iptv.ui.epg

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.core.view.doOnNextLayout
import androidx.core.widget.doOnTextChanged
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.ScrollListener
import app.addon.ui.SearchEditorActionListener
import app.cast.ClickHandler
import app.epg2.ChannelGuideAdapter
import app.epg2.ChannelMenu
import app.epg2.ChannelOffsetLookup
import app.epg2.EpgGuideCallbacks
import app.epg2.EpgGuideChannelAction
import app.epg2.EpgGuideClickListener
import app.epg2.EpgGuideLambda
import app.epg2.EpgGuideLoader
import app.epg2.EpgRowData
import app.epg2.EpgRowPrefetcher
import app.epg2.EpgSegment
import app.epg2.GuideLoadCoroutine
import app.epg2.MobileGroupOption
import app.epg2.MultiActionReceiver
import app.epg2.ProgrammePlaybackLauncher
import app.epg2.ProgrammeSelectionHandler
import app.epg2.ProgressModel
import app.epg2.ScrollViewScroller
import app.epg2.WindowBounds
import app.epg2.loadEpgRows
import app.host.HostActivity
import app.playlist.HomeViewModel
import app.ui.DialogHelper
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewActivity
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.ThresholdTimer

/**
 * The TV guide: the channels of a playlist group by time over a 48-hour window, moved through with
 * the D-pad. Selecting a programme plays it, live or as catch-up; a long press opens the channel
 * and programme menu. Its loaders, listeners and coroutines live in app.epg2 and reach back into
 * the fields below.
 */
class EpgGuideActivity : HostActivity() {

    // ── Views ───────────────────────────────────────────────────────────────
    lateinit var recyclerEpgRows: RecyclerView
    lateinit var rowAdapter: ChannelGuideAdapter
    var playlistSelectorLabel: TextView? = null
    var groupSelectorLabel: TextView? = null
    var emptyMessageView: TextView? = null
    private lateinit var timeHeaderLayout: LinearLayout
    private var clockView: TextView? = null

    /** The shared horizontal offset of the time header and every timeline row. */
    val timelineScroller = ProgressModel()
    lateinit var channelMenu: ChannelMenu
    /** Times OK held on a row: past it the row's channel menu opens, and the release plays nothing. */
    private val keyHoldTimer = ThresholdTimer(650L)

    // ── Guide content ───────────────────────────────────────────────────────
    var playlists: List<PlaylistEntity> = emptyList()
    var selectedPlaylistId: Long? = null
    var groupOptions: List<MobileGroupOption> = emptyList()
    /** Group titles keyed "playlistId:categoryId". */
    var categoryLabels: Map<String, String> = emptyMap()
    var guideChannels: List<Channel> = emptyList()
    /** The channels' own tvg ids keyed "playlistId_streamId", before the EPG plan rewrote them. */
    var tvgIdAliases: Map<String, String> = emptyMap()
    var selectedCategoryId: String? = null
    var keepGroupSelection = false
    var groupPicked = false
    @JvmField var searchQuery: String = ""

    // ── Time window ─────────────────────────────────────────────────────────
    @JvmField var windowStartUnix = 0L
    @JvmField var windowEndUnix = 0L
    /** How many hours before the current hour the window starts; above 0 the guide shows the past. */
    var pastHoursBack = 0
    var loading = false
    private var windowGeneration = 0

    // ── Background work ─────────────────────────────────────────────────────
    /** Channels whose archive programmes were loaded recently, so they are not loaded again. */
    val recentPairs = LinkedHashSet<Pair<Long, Int>>()
    var lastFocusKey: Pair<Long, Int>? = null
    var pendingKey: Pair<Long, Int>? = null
    var pastScrollJob: Job? = null
    var rowJob: Job? = null
    var loadJob: Job? = null
    private var guideJob: Job? = null
    private var guideRowsJob: Job? = null
    private var prefetchJob: Job? = null
    private val syncReceiver = MultiActionReceiver(0, this)

    val pixelsPerMinute: Float
        get() = if (::rowAdapter.isInitialized && rowAdapter.pixelsPerMinute > 0f) rowAdapter.pixelsPerMinute
        else resources.displayMetrics.density * 3f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg_guide)
        recyclerEpgRows = findViewById(R.id.guide_rows)
        playlistSelectorLabel = findViewById(R.id.guide_playlist_selector)
        groupSelectorLabel = findViewById(R.id.guide_group_selector)
        emptyMessageView = findViewById(R.id.guide_empty_text)
        timeHeaderLayout = findViewById(R.id.guide_time_header)
        clockView = findViewById(R.id.guide_clock)
        timelineScroller.addListener(ScrollViewScroller(findViewById<HorizontalScrollView>(R.id.guide_time_header_scroll)))

        val viewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // The menu's multiview item opens the channel in multiview.
        channelMenu = ChannelMenu(this, viewModel, { refreshGuide(true) }, { channel ->
            val ch = channel as Channel
            startActivity(MultiviewActivity.intent(this, ch.playlistId, ch.streamId))
        })

        rowAdapter = ChannelGuideAdapter(
            coordinator = timelineScroller,
            onProgrammeSelectedFn = { channel, programme, start, end -> ProgrammeSelectionHandler(this, 0).invoke(channel, programme, start, end) },
            onChannelFocusedFn = { channel, programme, start, end -> ProgrammeSelectionHandler(this, 1).invoke(channel, programme, start, end) },
            onExitLeftFn = { groupSelectorLabel?.requestFocus() },
            onChannelActivatedFn = { channel, view -> EpgGuideChannelAction(this, 0).invoke(channel, view) },
            onChannelFocusChangeFn = { channel -> lastFocusKey = Pair(channel.playlistId, channel.streamId) },
        )
        rowAdapter.onChannelClick = EpgGuideChannelAction(this, 1)
        rowAdapter.onChannelLongClick = EpgGuideChannelAction(this, 2)
        rowAdapter.onProgrammeClick = EpgGuideChannelAction(this, 3)
        rowAdapter.backToNowCondition = { EpgGuideLambda(this, 2).invoke() as Boolean }
        recyclerEpgRows.layoutManager = LinearLayoutManager(this)
        recyclerEpgRows.adapter = rowAdapter
        recyclerEpgRows.itemAnimator = null
        recyclerEpgRows.addOnScrollListener(ScrollListener(2, this))

        findViewById<View>(R.id.guide_back)?.setOnClickListener(EpgGuideClickListener(this, 0))
        findViewById<View>(R.id.guide_now)?.setOnClickListener(EpgGuideClickListener(this, 1))
        groupSelectorLabel?.setOnClickListener(EpgGuideClickListener(this, 2))
        playlistSelectorLabel?.setOnClickListener { showPlaylistChoice() }
        // The search field filters the channels by name; its clear button shows while it holds text.
        val search = findViewById<EditText>(R.id.guide_search)
        val clearSearch = findViewById<TextView>(R.id.guide_search_clear)
        search.doOnTextChanged { text, _, _, _ ->
            clearSearch.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            searchQuery = text.toString().trim()
            applyFilter(true)
        }
        search.setOnEditorActionListener(SearchEditorActionListener(this, 1))
        clearSearch.setOnClickListener(ClickHandler(search, 15, this))

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first returns a scrolled guide to now, then leaves.
                if (recyclerEpgRows.hasFocus() && rowAdapter.goBackToNow()) return
                finish()
            }
        })
        ContextCompat.registerReceiver(
            this, syncReceiver, IntentFilter("tv.mitalin.iptv.action.EPG_SYNC_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        selectedPlaylistId = getSharedPreferences("active_playlist_store", Context.MODE_PRIVATE)
            .getLong("active_playlist_id", -1L).takeIf { it > 0 }
        reloadGuide()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if ((event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) && recyclerEpgRows.hasFocus()) {
            if (event.action == KeyEvent.ACTION_DOWN && keyHoldTimer.update(event.repeatCount, event.downTime, event.eventTime)) rowAdapter.activateFocusedChannel()
            if (event.action == KeyEvent.ACTION_UP && keyHoldTimer.armed && !keyHoldTimer.consume()) return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        unregisterReceiver(syncReceiver)
        channelMenu.dismissDialog()
        super.onDestroy()
    }

    /** Loads the playlists, groups and channels again, then shows the selected group. */
    fun reloadGuide() {
        guideJob?.cancel()
        guideJob = lifecycleScope.launch {
            EpgGuideLoader(
                this@EpgGuideActivity, true, AppDatabase.getInstance(this@EpgGuideActivity),
                SyncedEpgStore(this@EpgGuideActivity), ChannelCache.getInstance(this@EpgGuideActivity),
            ).load()
        }
    }

    /** The loaded rows, empty before the first window is shown. */
    val loadedRows: List<EpgRowData>
        get() = if (::rowAdapter.isInitialized) rowAdapter.rows else emptyList()

    /**
     * Shows the selected group in the current window. With [keepPosition] the focused channel and
     * the window stay; otherwise the guide returns to now at the first channel.
     */
    fun refreshGuide(keepPosition: Boolean = false) {
        val channels = filteredChannels()
        if (channels.isEmpty()) {
            emptyMessageView?.visibility = View.VISIBLE
            emptyMessageView?.text = if (guideChannels.isEmpty()) {
                "No channels found. Check your playlist in Live TV."
            } else {
                "No channels in this group."
            }
            rowAdapter.clearRows()
            return
        }
        emptyMessageView?.visibility = View.GONE
        val focusKey = lastFocusKey
        val focusChannel = channels.firstOrNull { keepPosition && Pair(it.playlistId, it.streamId) == focusKey } ?: channels.first()
        val bounds = if (keepPosition && windowStartUnix > 0L) {
            WindowBounds(windowStartUnix, windowEndUnix, pastHoursBack)
        } else {
            val start = currentHourStart()
            WindowBounds(start, start + 172800L, 0)
        }
        if (DisplayHelper.isTelevision(this)) {
            loadWindow(bounds, focusChannel, System.currentTimeMillis() / 1000L, "guideRefresh", true)
            return
        }
        // Phones and tablets build every row of the window at once.
        windowStartUnix = bounds.startUnix
        windowEndUnix = bounds.endUnix
        pastHoursBack = bounds.pastHoursBack
        refreshTimeHeader()
        guideRowsJob?.cancel()
        guideRowsJob = lifecycleScope.launch {
            loadEpgRows(
                filteredChannels(), selectedPlaylistId?.toString(), selectedCategoryId.orEmpty(),
                categoryLabels, tvgIdAliases, true,
            )
        }
    }

    /** After the rows are shown, tells when the guide holds no programme data yet. */
    fun showCachedLoadHint() {
        if (rowAdapter.rows.none { row -> row.segments.any { it.programme != null } }) {
            emptyMessageView?.visibility = View.VISIBLE
            emptyMessageView?.text = "No guide data yet. It is loaded in the background."
        }
    }

    /** The guide channels of the selected group that match the search text, marked as favourites or not. */
    fun filteredChannels(): ArrayList<Channel> {
        val groupId = selectedCategoryId
        val query = searchQuery.trim()
        val favourites = channelMenu.navigator.favouriteIds
        return guideChannels.filter { channel ->
            (groupId == null || "${channel.playlistId}:${channel.categoryId}" == groupId) &&
                (query.isEmpty() || channel.name.contains(query, ignoreCase = true))
        }.mapTo(ArrayList()) { val fav = "${it.playlistId}-${it.streamId}" in favourites; if (it.isFavourite != fav) it.copy(isFavourite = fav) else it }
    }

    /** Applies the search text typed into the guide's search field. */
    fun applyFilter(keepPosition: Boolean) {
        refreshGuide(keepPosition)
    }

    /**
     * Shows [bounds] for the selected group: the rows first appear empty, then GuideLoadCoroutine
     * fills them and focuses [channel] at [focusTime].
     */
    fun loadWindow(bounds: WindowBounds, channel: Channel, focusTime: Long, action: String, archiveAllowed: Boolean) {
        val channels = filteredChannels()
        if (channels.isEmpty()) return
        val startIndex = channels.indexOfFirst { it.playlistId == channel.playlistId && it.streamId == channel.streamId }.coerceAtLeast(0)
        loading = true
        windowGeneration++
        val rowKey = "guide|${selectedCategoryId ?: "all"}|${bounds.startUnix}|$windowGeneration"
        windowStartUnix = bounds.startUnix
        windowEndUnix = bounds.endUnix
        pastHoursBack = bounds.pastHoursBack
        val placeholders = channels.map { ch ->
            EpgRowData(ch, bounds.startUnix, bounds.endUnix, listOf(EpgSegment(bounds.startUnix, bounds.endUnix, null)))
        }
        val ppm = pixelsPerMinute
        timelineScroller.setLimit(((bounds.endUnix - bounds.startUnix) / 60f * ppm).toInt(), recyclerEpgRows.width.coerceAtLeast(0))
        timelineScroller.nowScrollX = ((System.currentTimeMillis() / 1000L - bounds.startUnix) / 60f * ppm).toInt().coerceAtLeast(0)
        val offsetLookup = ChannelOffsetLookup(HashMap(), GroupSettingsStore(this), 0)
        val generation = windowGeneration
        rowAdapter.submitChannelRows(placeholders, rowKey, { generation == windowGeneration }) {
            loadJob?.cancel()
            rowJob?.cancel()
            pastScrollJob?.cancel()
            lifecycleScope.launch {
                GuideLoadCoroutine(
                    this@EpgGuideActivity, channels, startIndex, bounds, offsetLookup,
                    EpgGuideCallbacks(this@EpgGuideActivity, 0), rowKey, focusTime, action, ppm, channels[startIndex],
                    archiveAllowed,
                ).run()
            }
            rowAdapter.scrollToPosition(startIndex, 0)
        }
    }

    /** Rebuilds the half-hour labels of the time header for the current window. */
    fun refreshTimeHeader() {
        timeHeaderLayout.removeAllViews()
        val width = (30f * pixelsPerMinute).toInt()
        val format = DateFormat.getTimeInstance(DateFormat.SHORT)
        var time = windowStartUnix
        while (time < windowEndUnix) {
            val label = LayoutInflater.from(this).inflate(R.layout.view_guide_time_header, timeHeaderLayout, false) as TextView
            label.text = format.format(Date(time * 1000L))
            label.layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT)
            timeHeaderLayout.addView(label)
            time += 1800L
        }
        // The scroll view takes the shared offset only once its new labels are laid out.
        timeHeaderLayout.doOnNextLayout { (it.parent as View).scrollTo(timelineScroller.notifiedValue, 0) }
    }

    /** Updates the clock and the rows' current time. */
    fun refreshNowLine() {
        clockView?.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date())
        rowAdapter.refreshProgress()
    }

    /** A channel plays once its category is not locked, or has been unlocked with the PIN. */
    fun canPlay(channel: Channel): Boolean = channelMenu.isAllowed(channel.categoryId)

    /** The guide's loaded copy of [channel] (same playlist and stream), else [channel] itself. */
    fun resolveChannel(channel: Channel): Channel =
        guideChannels.firstOrNull { it.playlistId == channel.playlistId && it.streamId == channel.streamId } ?: channel

    /** Plays [channel] now, asking for the PIN first when its category is locked. */
    fun playProgramme(channel: Channel, programme: EpgTimelineProgramme?) {
        channelMenu.runIfAllowed({
            lifecycleScope.launch { ProgrammePlaybackLauncher(this@EpgGuideActivity, channel, programme).invoke(this) }
        }, channel.categoryId)
    }

    /** A programme that is not on now shows its options, with the programme title. */
    fun showProgrammeOutsideWindow(channel: Channel, programme: EpgTimelineProgramme, start: Long, end: Long) {
        channelMenu.showChannelMenu(channel, programme, start, end, recyclerEpgRows, true)
    }

    /** The channel and programme menu of a row. */
    fun showProgrammeOptions(channel: Channel, programme: EpgTimelineProgramme?, start: Long, end: Long) {
        val anchor = recyclerEpgRows.focusedChild ?: recyclerEpgRows
        channelMenu.runIfAllowed({ channelMenu.showChannelMenu(channel, programme, start, end, anchor, false) }, channel.categoryId)
    }

    /** The "Now" button returns the guide to the current time. */
    fun onActionButtonClick() {
        if (pastHoursBack > 0) {
            rowAdapter.rows.getOrNull(rowAdapter.focusedPosition)?.channel?.let { channel ->
                val start = currentHourStart()
                loadWindow(WindowBounds(start, start + 172800L, 0), channel, System.currentTimeMillis() / 1000L, "guideBackReset", false)
            }
            return
        }
        rowAdapter.goBackToNow()
    }

    /** Selects a group; a locked group asks for the PIN first. */
    fun selectGroup(option: MobileGroupOption) {
        val categoryId = option.categoryId?.substringAfter(':')
        val apply = {
            groupPicked = true
            selectedCategoryId = option.categoryId
            groupSelectorLabel?.text = option.displayName + " ▾"
            refreshGuide(false)
        }
        if (categoryId == null) apply() else channelMenu.runIfAllowed(apply, categoryId)
    }

    /** Stops the background refresh of the guide. */
    fun stopRebirthHeartbeat() {
        prefetchJob?.cancel()
        rowJob?.cancel()
        pastScrollJob?.cancel()
    }

    private fun showPlaylistChoice() {
        if (playlists.size < 2) return
        val labels = listOf("All Playlists") + playlists.map { it.label }
        val checked = playlists.indexOfFirst { it.id == selectedPlaylistId } + 1
        DialogHelper.showSingleChoice(this, "Playlist", labels, checked, null, EpgGuideCallbacks(this, 3))
    }

    companion object {
        /** The start of the current hour, in Unix seconds. */
        @JvmStatic
        fun currentHourStart(): Long = System.currentTimeMillis() / 1000L / 3600L * 3600L

        /**
         * Moves the guide to an earlier day of the archive, with [channel] focused at
         * [startSec]. The window goes back one day at a time, up to the channel's archive length.
         */
        @JvmStatic
        fun openChannelAt(activity: EpgGuideActivity, channel: Channel, startSec: Long) {
            if (activity.loading) return
            val maxHours = channel.tvArchiveDuration.coerceIn(1, 30) * 24
            val hours = (activity.pastHoursBack + 24).coerceAtMost(maxHours)
            if (hours == activity.pastHoursBack) return
            val start = currentHourStart() - 3600L * hours
            activity.loadWindow(
                WindowBounds(start, start + 172800L, hours), channel, startSec.coerceIn(start, start + 172799L),
                "guideSlideEarlier", true,
            )
        }

        /** Focuses the row at [index]. */
        @JvmStatic
        fun focusRowAt(activity: EpgGuideActivity, index: Int) {
            activity.rowAdapter.scrollToPosition(index, 0)
        }

        /** Once scrolling stops, loads the guide data of the rows around [firstVisible]. */
        @JvmStatic
        fun onScrollSettled(activity: EpgGuideActivity, firstVisible: Int) {
            val rowTag = activity.rowAdapter.categoryKey ?: return
            activity.prefetchJob?.cancel()
            activity.prefetchJob = activity.lifecycleScope.launch {
                EpgRowPrefetcher(activity, rowTag, firstVisible, activity.windowStartUnix, activity.windowEndUnix).invoke(this)
            }
        }
    }
}
