/*
 * Builds a full-screen programme guide dialog with three levels (groups, channels, programmes),
 * plus a day rail and an info panel for the selected programme. show() wires the lists and sizes
 * the panes, then observes the view model's categories and asks it to refresh them. After that,
 * setCategory loads a group's channels, selectChannel loads a channel's timeline through
 * applyProgrammes, and selectProgramme fills the info panel and loads its description. All
 * coroutines run in one main-thread scope. Each new request bumps a counter (categoryLoadId,
 * channelLoadId, programmeVersion) and cancels the matching job, and applyProgrammes compares its
 * id with channelLoadId so it can drop results from an older selection.
 */
package app.epg2

import android.app.Dialog
import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.PositionFocusRunnable
import app.ui.ScreenLifecycleObserver
import app.home.channels.CategoryAdapter
import app.host.HostActivity
import app.ui.LayoutFactory
import app.playlist.HomeViewModel
import androidx.core.content.ContextCompat
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.util.DisplayHelper
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Constructing the object inflates the layout and builds the adapters but shows nothing. show()
 * must run first, because it attaches the adapters, builds the phone header and registers
 * observers.
 */
class EpgGuideDialog(
    val activity: HostActivity,
    val onDismissed: () -> Unit,
    onSelect: Function3<*, *, *, *>
) {
    /**
     * The three-argument function arrives with unknown parameter types and is cast unchecked so it
     * can be called with Any? arguments. A call with arguments the lambda does not expect fails
     * inside the lambda, not at this cast.
     */
    @Suppress("UNCHECKED_CAST")
    val onSelect: (Any?, Any?, Any?) -> Any? = onSelect as (Any?, Any?, Any?) -> Any?

    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val dialog: Dialog = Dialog(activity)
    /**
     * Scoped to the activity, so this is the same HomeViewModel instance that other users of this
     * activity's provider get.
     */
    val viewModel: HomeViewModel = ViewModelProvider(activity).get(HomeViewModel::class.java)

    /**
     * Used here only for category locks, through isAllowed and runIfAllowed. Its two other
     * callbacks are no-ops.
     */
    val channelFilter = ChannelMenu(activity, viewModel, {}, {})

    val lazyData: Lazy<*> = lazy(GuideOverlayTask(this, 3))
    /**
     * Channels, keyed by (playlistId, streamId), whose provider history was already fetched. They
     * are skipped by prefetchCatchup.
     */
    val failedKeys = LinkedHashSet<Pair<Long, Int>>()
    /**
     * Keyed by (playlistId, streamId). selectChannel reads it to show a programme in the info
     * panel before the timeline load finishes, and setCategory empties it.
     */
    val programmeCache = LinkedHashMap<Pair<Long, Int>, EpgTimelineProgramme>()
    val channelFormatter = ChannelNameStore(activity)
    /**
     * Stays (0, -1) until show() sets it from its arguments.
     */
    var selectedKey: Pair<Long, Int> = Pair(0L, -1)

    /**
     * The JVM setter is renamed because setMode(GuideMode), declared below, would otherwise have
     * the same JVM signature as the property setter.
     */
    @set:JvmName("assignMode")
    var mode: GuideMode = GuideMode.CHANNELS

    /**
     * Replaced with an empty list on each category change. selectedChannelIndex and the channel
     * adapter positions index into this list.
     */
    var channels: List<Channel> = emptyList()

    /**
     * -1 means no channel is selected. Each read goes through getOrNull or a range check, so -1
     * and stale indices are tolerated.
     */
    var selectedChannelIndex = -1
    var selectedCategory: Category? = null

    /**
     * Built by updateHeaderTitle and copied into guide_header_title by setMode and
     * bindChannelHeader. The title view is hidden while this is blank.
     */
    var headerTitle = ""

    /**
     * Holds the last chosen row per channel as an adapter position, counting header rows.
     * applyProgrammes writes it. showProgrammesFor re-checks the bounds and header flag before
     * trusting it, but selectChannel and onBack do not.
     */
    val programmeIndexByKey = LinkedHashMap<Pair<Long, Int>, Int>()

    val root: FrameLayout
    val groupList: RecyclerView
    val channelList: RecyclerView
    val programmeList: RecyclerView
    val dayRailList: RecyclerView
    val dayRailHeader: View
    val messageView: TextView
    val leftPane: LinearLayout
    val channelPane: View
    val divider: View
    val infoPanel: View

    val lifecycleObserver: ScreenLifecycleObserver
    val groupAdapter: CategoryAdapter
    val dayAdapter: DayRailAdapter

    val programmeAdapter: ChannelListAdapter
    val channelAdapter: ChannelListAdapter

    /**
     * The list the user is currently navigating. onBack and updateDayRail compare it with
     * dayRailList.
     */
    var activeList: RecyclerView? = null
    /**
     * The activity view that had focus when show() ran.
     */
    var savedFocus: View? = null

    init {
        // Every id below must exist in dialog_epg_guide. The views are looked up once here and
        // kept for the dialog's lifetime.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_epg_guide, null)
        root = view as FrameLayout
        groupList = root.findViewById<RecyclerView>(R.id.guide_group_list)
        channelList = root.findViewById<RecyclerView>(R.id.guide_channel_list)
        programmeList = root.findViewById<RecyclerView>(R.id.guide_programme_list)
        dayRailList = root.findViewById<RecyclerView>(R.id.guide_day_rail_list)
        dayRailHeader = root.findViewById(R.id.guide_day_rail_header)
        messageView = root.findViewById<TextView>(R.id.guide_message)
        leftPane = root.findViewById<LinearLayout>(R.id.guide_left_pane)
        channelPane = root.findViewById(R.id.guide_channel_pane)
        divider = root.findViewById(R.id.guide_divider)
        infoPanel = root.findViewById(R.id.guide_info_panel)

        // Registered on the activity's lifecycle in show(), not here.
        lifecycleObserver = ScreenLifecycleObserver(1, this)
        // The group adapter gets two variants of CategoryClickHandler, a lambda that runs
        // GuideOverlayTask variant 1, and two no-op callbacks.
        groupAdapter = CategoryAdapter(
            CategoryClickHandler(this, 0), CategoryClickHandler(this, 1), { GuideOverlayTask(this, 1).invoke() },
            {}, {}
        )
        dayAdapter = DayRailAdapter(this)
        // Both timeline lists use the same adapter class. They differ only in the list they drive
        // and the variant numbers passed to their actions: 2, 3 and 2 here, against 0, 1 and 0 for
        // the channel list.
        programmeAdapter = ChannelListAdapter(
            this, programmeList, 
            GuideTimelineAction(this, 2), 
            GuideTimelineAction(this, 3), 
            GuideOverlayTask(this, 2)
        )
        channelAdapter = ChannelListAdapter(
            this, channelList, 
            GuideTimelineAction(this, 0), 
            GuideTimelineAction(this, 1), 
            GuideOverlayTask(this, 0)
        )
    }

    /**
     * Records that a category asked for focus while its load was still running or pending.
     * showGroups clears it and setCategory resets it.
     */
    var needsReload: Boolean = false
    /**
     * Set from openProgrammes in selectChannel. Cleared on back navigation and on each category
     * change.
     */
    var keepFocus: Boolean = false
    /**
     * Reset to false on each category change. setCategory only moves focus into the channel pane
     * straight away when this is true.
     */
    var categoryLoaded = false
    /**
     * Counter passed to CategoryChannelLoader. Each setCategory reload increments it.
     */
    var categoryLoadId = 0
    /**
     * Incremented on every channel or category change. applyProgrammes applies its rows only when
     * its captured id still equals this value.
     */
    var channelLoadId = 0
    var backButton: TextView? = null
    var categoryJob: Job? = null
    var channelJob: Job? = null
    var catchupJob: Job? = null
    var refreshJob: Job? = null
    var programmeJob: Job? = null
    /**
     * selectProgramme compares against this with == to tell a repeat selection, which only
     * refreshes the times, from a new one, which reloads the description.
     */
    var selectedProgramme: EpgTimelineProgramme? = null
    /**
     * Bumped on each new programme selection and each channel change. The value is handed to
     * ProgrammeDescriptionLoader.
     */
    var programmeVersion = 0

    var ready: Boolean = false

    var dirty: Boolean = false

    /**
     * Takes one of three paths for a valid index, and does nothing at all when the index is
     * outside channels. A locked category shows a PIN message. A changed channel, or an empty
     * timeline, clears and reloads the rows. Reselecting an already loaded channel reuses its
     * rows.
     */
    fun selectChannel(index: Int, openProgrammes: Boolean) {
        val channel = channels.getOrNull(index) ?: return
        val previousIndex = selectedChannelIndex
        // On a channel change, the info panel is cleared and programmeVersion is bumped, so any
        // description load still running for the old programme is cancelled and its version no
        // longer matches.
        if (previousIndex != index) {
            selectedProgramme = null
            programmeVersion++
            programmeJob?.cancel()
            infoPanel.visibility = View.GONE
            root.findViewById<TextView>(R.id.guide_info_status).text = ""
        }

        // Locked categories show no programmes until the PIN is entered
        if (!channelFilter.isAllowed(channel.categoryId)) {
            // The retry re-enters selectChannel with the same index once runIfAllowed lets it
            // through. Until then nothing below runs.
            if (openProgrammes) {
                channelFilter.runIfAllowed({ selectChannel(index, true) }, channel.categoryId)
                return
            }
            // Selecting a locked channel without opening it still moves the highlight. Bumping
            // channelLoadId makes any applyProgrammes still running for the previous channel
            // discard its result.
            channelJob?.cancel()
            catchupJob?.cancel()
            channelLoadId++
            selectedChannelIndex = index
            // The old row is repainted only if it was a real position. It is -1 on first
            // selection.
            if (previousIndex >= 0 && previousIndex < channels.size) {
                channelAdapter.notifyItemChanged(previousIndex)
            }
            channelAdapter.notifyItemChanged(index)
            programmeAdapter.submitList(emptyList())
            dayAdapter.days = emptyList()
            setMessage("This channel is PIN protected. Select it to unlock.")
            return
        }

        setMessage("")
        keepFocus = openProgrammes

        // Example: reselecting index 3 while row 3's timeline is loaded skips this block. After a
        // locked channel emptied the list, the same index reloads.
        if (selectedChannelIndex != index || programmeAdapter.items.isEmpty()) {
            selectedChannelIndex = index
            if (previousIndex >= 0 && previousIndex < channels.size && previousIndex != index) {
                channelAdapter.notifyItemChanged(previousIndex)
            }
            channelAdapter.notifyItemChanged(index)
            channelJob?.cancel()
            catchupJob?.cancel()
            programmeAdapter.submitList(emptyList())
            dayAdapter.days = emptyList()
            // The id is captured before launching, so the job can tell whether a later selection
            // superseded it.
            val loadId = ++channelLoadId
            setMessage("")
            bindChannelHeader(channel)
            // If a programme for this channel is cached, it fills the info panel at once while the
            // timeline is still loading.
            programmeCache[Pair(channel.playlistId, channel.streamId)]?.let(::selectProgramme)
            channelJob = scope.launch { channelProgrammeLoadJob(channel, loadId) }
            return
        }

        val channelKey = Pair(channel.playlistId, channel.streamId)
        // Reuse path: the remembered row wins, otherwise the live or next programme is used.
        val programmeIndex = programmeIndexByKey[channelKey] ?: findCurrentProgrammeIndex()
        programmeAdapter.items.getOrNull(programmeIndex)?.programme?.let(::selectProgramme)

        if (openProgrammes) {
            showProgrammesFor(channel)
            // No new load starts on this path, so the current channelLoadId is passed unchanged,
            // together with the programmes already in the list.
            prefetchCatchup(channel, channelLoadId, programmeAdapter.items.mapNotNull { it.programme })
        }
    }

    /**
     * Cancels any earlier refresh. The channel list is copied with toList so that reassigning
     * channels later does not change the list refreshEpgMap works on.
     */
    fun refreshChannelProgrammes(position: Int) {
        refreshJob?.cancel()
        val snapshot = channels.toList()
        refreshJob = scope.launch { refreshEpgMap(position, snapshot) }
    }

    /**
     * Grouping the programmes into rows and day entries runs on the Default dispatcher. The rest
     * runs back on the main thread, because the scope is main-bound.
     */
    suspend fun applyProgrammes(channel: Channel, loadId: Int, programmes: List<EpgTimelineProgramme>) {
        val sections = withContext(Dispatchers.Default) { EpgSectionsBuilder(programmes, channel).build() }
        val items: List<GuideListItem> = sections.first
        val days: List<DayEntry> = sections.second

        // A newer channel selection or a closed dialog makes this result stale
        if (loadId == channelLoadId && dialog.isShowing) {
            val channelKey = Pair(channel.playlistId, channel.streamId)
            // The previously chosen programme is read from the old rows before they are replaced,
            // so it can be found again by id in the new rows.
            val previousProgramme = programmeIndexByKey[channelKey]?.let { programmeAdapter.items.getOrNull(it)?.programme }

            // Focus is read before submitList so it can be restored to the right list afterwards.
            val programmeHadFocus = programmeList.hasFocus()
            val dayRailHadFocus = dayRailList.hasFocus()

            // With no programmes, a single message row is shown. findCurrentProgrammeIndex then
            // finds no programme and falls back to the first non-header row, or to 0.
            programmeAdapter.submitList(
                if (items.isEmpty()) {
                    listOf(GuideListItem("No stored programme data. Refresh the EPG in Settings."))
                } else {
                    items
                }
            )
            dayAdapter.days = days
            updateDayRailVisibility()

            // Example: if the previously chosen programme with id 42 sits at position 7 in the new
            // rows, 7 is kept. If it is gone, indexOfFirst gives -1 and the live programme is used
            // instead.
            val index = if (previousProgramme != null) {
                items.indexOfFirst { it.programme?.id == previousProgramme.id }
                    .takeIf { it >= 0 } ?: findCurrentProgrammeIndex()
            } else {
                findCurrentProgrammeIndex()
            }

            programmeIndexByKey[channelKey] = index
            programmeAdapter.items.getOrNull(index)?.programme?.let(::selectProgramme)
            scrollToCentre(programmeList, index)
            if (programmeHadFocus) {
                programmeAdapter.selectPosition(index)
            }
            // Reselecting the current day puts focus back on the rail when the rail had focus
            // before the rows changed.
            if (dayRailHadFocus && days.isNotEmpty()) {
                dayAdapter.selectDay(dayAdapter.selectedIndex)
            }
        }
    }

    /**
     * Uses fixed row heights per list (channels 64dp, day rail 56dp, others 42dp) to place the
     * chosen row at the vertical centre. Example: at density 2 with an 800px programme list, the
     * row is 84px, the edge padding 16px and the centre offset 342px. Position 2 is then offset
     * min(342, 168) = 168, so the first rows stay flush at the top instead of leaving a gap.
     */
    fun scrollToCentre(view: RecyclerView, position: Int) {
        val itemHeight = when {
            view === channelList -> dpToPx(64)
            view === dayRailList -> dpToPx(56)
            else -> dpToPx(42)
        }
        val edgePadding = dpToPx(8)
        val centreOffset = ((view.height - itemHeight) / 2 - edgePadding).coerceAtLeast(0)

        // Bottom padding of half the free height lets the last rows scroll up to the centre.
        // Before layout, when the height is 0, it falls back to the 8dp edge.
        view.setPadding(0, edgePadding, 0, maxOf(edgePadding, (view.height - itemHeight) / 2))
        (view.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
            position,
            minOf(centreOffset, position.coerceAtLeast(0) * itemHeight)
        )
    }

    /** A short scale pulse on a row that just took focus. */
    fun pulseFocus(view: View) {
        // Any running pulse is cancelled first, so quick focus moves do not stack scale
        // animations. Each pulse grows for 90 ms and then shrinks back for 90 ms.
        view.animate().cancel()
        view.animate().scaleX(1.06f).scaleY(1.06f).setDuration(90L).withEndAction {
            view.animate().scaleX(1f).scaleY(1f).setDuration(90L).start()
        }.start()
    }

    fun dismissDialog() {
        this.dialog.dismiss()
    }

    /**
     * The product is truncated, not rounded. For example, 8dp at density 2.625 gives 21px.
     */
    fun dpToPx(i: Int): Int {
        val density = this.activity.resources.displayMetrics.density
        return (i * density).toInt()
    }

    /**
     * The mode switches first, so the panes are laid out for programmes before a row is selected.
     * The remembered row is used only if it is in range and is not a header row.
     */
    fun showProgrammesFor(channel: Channel) {
        setMode(GuideMode.PROGRAMMES)

        bindChannelHeader(channel)

        val channelKey = Pair(channel.playlistId, channel.streamId)
        val cachedIndex = programmeIndexByKey[channelKey]

        val index = cachedIndex
            ?.takeIf { adapterIndex ->
                adapterIndex >= 0 &&
                        adapterIndex < programmeAdapter.items.size &&
                        !programmeAdapter.items[adapterIndex].header
            }
            ?: findCurrentProgrammeIndex()

        programmeAdapter.items.getOrNull(index)?.programme?.let(::selectProgramme)
        programmeAdapter.selectPosition(index)
    }

    /**
     * Only channels with tvArchive == 1 that are not in failedKeys get a history load. While a
     * catch-up job is still active, further calls return without starting another one.
     */
    fun prefetchCatchup(channel: Channel, loadId: Int, programmes: List<EpgTimelineProgramme>) {
        val channelKey = Pair(channel.playlistId, channel.streamId)

        if (channel.tvArchive != 1 || channelKey in failedKeys) {
            return
        }

        val activeJob = catchupJob
        if (activeJob?.isActive == true) {
            return
        }

        catchupJob = scope.launch { HistoryLoadCoroutine(this@EpgGuideDialog, channel, programmes, loadId, channelKey).invoke() }
    }

    // === Section: Navigation ===

    fun onBack() {
        // Back from the day rail returns focus to the chosen programme row and keeps the mode.
        // Otherwise back climbs one level, and from groups it closes the dialog.
        if (activeList === dayRailList && mode == GuideMode.PROGRAMMES) {
            var index = 0
            val channel = channels.getOrNull(selectedChannelIndex)
            if (channel != null) {
                index = programmeIndexByKey[Pair(channel.playlistId, channel.streamId)]
                    ?: findCurrentProgrammeIndex()
            }

            programmeAdapter.selectPosition(index)
            return
        }
        when (mode) {
            GuideMode.GROUPS -> dismissDialog()
            GuideMode.CHANNELS -> {
                keepFocus = false
                showGroups()
            }
            GuideMode.PROGRAMMES -> {
                keepFocus = false
                setMode(GuideMode.CHANNELS)

                // Leanback or television features count as
                // the same.
                val uiModeManager = activity.getSystemService("uimode") as? UiModeManager

                // TV detection, repeated in several methods: television UI mode, or the leanback
                // feature, or the television hardware feature. On TV, focus returns to the
                // selected channel row, or to row 0.
                val isLeanback = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.hasSystemFeature("android.software.leanback") ||
                    activity.packageManager.hasSystemFeature("android.hardware.type.television")

                if (isLeanback) {
                    val channelIndex = selectedChannelIndex.takeIf { it >= 0 } ?: 0
                    channelAdapter.selectPosition(channelIndex)
                }
            }
        }
    }

    // === Section: Selection ===

    fun setCategory(category: Category, focusPane: Boolean, channelKey: Pair<Long, Int>?) {
        val sameCategory = selectedCategory?.categoryId == category.categoryId

        if (sameCategory && channelKey == null) {
            if (focusPane && categoryLoaded) {
                if (channels.isNotEmpty()) {
                    setMode(GuideMode.CHANNELS)
                    channelAdapter.selectPosition(selectedChannelIndex.takeIf { it >= 0 } ?: 0)
                }
                return
            } else if (!focusPane || categoryJob?.isActive == true) {
                // A focus request during a running load is remembered instead of restarting it
                if (focusPane) {
                    needsReload = true
                }
                return
            }
        }

        selectedCategory = category

        // All four jobs are cancelled and channelLoadId is bumped, so no programme, catch-up or
        // refresh result from the old category can land afterwards.
        categoryJob?.cancel()
        channelJob?.cancel()
        catchupJob?.cancel()
        refreshJob?.cancel()

        channelLoadId++

        updateHeaderTitle(category, null)

        selectedChannelIndex = -1
        keepFocus = false
        needsReload = focusPane
        categoryLoaded = false

        channels = emptyList()
        channelAdapter.submitList(emptyList())
        programmeAdapter.submitList(emptyList())
        dayAdapter.days = emptyList()

        // The cache is emptied on every category change, so lookups only see entries added after
        // this category started loading.
        programmeCache.clear()
        groupAdapter.setSelectedCategory(category.categoryId, false)

        val loadId = ++categoryLoadId
        setMessage("")
        categoryJob = scope.launch {
            CategoryChannelLoader(this@EpgGuideDialog, category, loadId, channelKey).load()
        }
    }

    /**
     * Chooses among programme rows only: the first one airing now, else the first one still to
     * start, else the last. That programme is then mapped back to its adapter position, which
     * counts header rows. Example: for rows [header, A past, B live], B is chosen and 2 is
     * returned. With no programmes, the result is the first non-header row, or 0.
     */
    fun findCurrentProgrammeIndex(): Int {
        val programmes = programmeAdapter.items
            .mapNotNull { it.programme }
        val nowSeconds = System.currentTimeMillis() / 1000

        var liveIndex = programmes.indexOfFirst { programme ->
            programme.startUnix <= nowSeconds && programme.endUnix > nowSeconds
        }
        if (liveIndex < 0) {
            liveIndex = programmes.indexOfFirst { programme ->
                programme.startUnix > nowSeconds
            }.takeIf { it >= 0 } ?: programmes.lastIndex.coerceAtLeast(0)
        }

        val targetProgramme = programmes.getOrNull(liveIndex)
        return programmeAdapter.items.indexOfFirst { item ->
            if (targetProgramme != null) {
                item.programme == targetProgramme
            } else {
                !item.header
            }
        }.takeIf { it >= 0 } ?: 0
    }

    // === Section: UI ===

    fun bindProgrammeInfo(programme: EpgTimelineProgramme) {
        updateDayRail(programme)

        val nowSeconds = System.currentTimeMillis() / 1000
        val timeFormat = SimpleDateFormat("hh:mm", Locale.getDefault())
        val timeRangeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())

        val timeRange = root.findViewById<TextView>(R.id.guide_time_range)
        timeRange.setText(timeFormat.format(programme.startUnix * 1000L) + " \u2014 " + timeRangeFormat.format(programme.endUnix * 1000L))

        val progressBar = root.findViewById<ProgressBar>(R.id.guide_progress_bar)
        val isLive = programme.startUnix <= nowSeconds && programme.endUnix > nowSeconds

        progressBar.setVisibility(if (isLive) View.VISIBLE else View.GONE)

        // Progress is in tenths of a percent (0..1000)
        val passedSeconds = (nowSeconds - programme.startUnix).coerceAtLeast(0)
        val durationSeconds = (programme.endUnix - programme.startUnix).coerceAtLeast(1)
        // Example: for a programme running from 1000 to 4600 with now at 1900, the progress is 900
        // * 1000 / 3600 = 250, a quarter of the bar. A zero-length programme divides by 1 instead
        // of 0.
        progressBar.setProgress((passedSeconds * 1000L / durationSeconds).coerceAtMost(1000L).toInt())

        // Whole minutes, rounded down, with a floor of 1. For example, 30 s shows 1 min and 3599 s
        // shows 59 min.
        val durationLabel = (programme.endUnix - programme.startUnix)
            .coerceAtLeast(60L)
            .div(60L)

        val durationText = root.findViewById<TextView>(R.id.guide_duration_text)

        if (isLive) {
            durationText.setText("$durationLabel min")
            return
        }

        if (nowSeconds < programme.startUnix) {
            // Rounded up, so a programme 61 s away shows "starts in 2 min".
            val minutesUntilStart = (programme.startUnix - nowSeconds + 59L) / 60L
            durationText.setText("$durationLabel min \u00b7 starts in $minutesUntilStart min")
            return
        }

        val selectedChannel = channels.getOrNull(selectedChannelIndex)
        if (selectedChannel != null) {
            val endUnix = programme.endUnix
            val startUnix = programme.startUnix

            // Past programmes inside the channel's archive window (1 to 30 days) can be replayed
            val isCatchupProgramme = selectedChannel.tvArchive == 1 &&
                            endUnix > startUnix &&
                            startUnix < nowSeconds &&
                            startUnix >= nowSeconds -
                            selectedChannel.tvArchiveDuration.coerceIn(1, 30) * 86400L

            if (isCatchupProgramme) {
                durationText.setText("$durationLabel min \u00b7 Catch-up")
                return
            }
        }

        durationText.setText("$durationLabel min")
    }

    /**
     * Sets pane visibility for the mode, then sizes the panes. On phones, the left pane is 62% of
     * the screen width in programmes mode and 92% otherwise. On TV, the current pane width is
     * kept, or 58% is used before the first layout.
     */
    fun setMode(mode: GuideMode) {
        this.mode = mode
        val isGroups = mode == GuideMode.GROUPS

        groupList.visibility = if (isGroups) View.VISIBLE else View.GONE
        root.findViewById<View>(R.id.guide_group_separator).visibility = groupList.visibility
        channelPane.visibility = if (mode == GuideMode.PROGRAMMES) View.GONE else View.VISIBLE
        divider.visibility = if (mode == GuideMode.GROUPS) View.GONE else View.VISIBLE
        root.findViewById<View>(R.id.guide_channels_header).visibility = if (mode == GuideMode.CHANNELS) View.VISIBLE else View.GONE

        val hasProgramme = mode == GuideMode.PROGRAMMES || mode == GuideMode.CHANNELS
        infoPanel.visibility = if (hasProgramme && selectedProgramme != null) View.VISIBLE else View.GONE

        updateDayRailVisibility()

        val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
        val isLeanback = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    activity.packageManager.hasSystemFeature("android.software.leanback") ||
                    activity.packageManager.hasSystemFeature("android.hardware.type.television")

        val screenWidth = activity.resources.displayMetrics.widthPixels
        var paneWidth: Int
        if (!isLeanback) {
            paneWidth = (screenWidth * if (mode == GuideMode.PROGRAMMES) 0.62f else 0.92f).toInt()
        } else {
            paneWidth = leftPane.width
            if (paneWidth <= 0) {
                paneWidth = (screenWidth * 0.58f).toInt()
            }
        }

        if (!isLeanback) {
            (leftPane.parent as? LinearLayout)?.let {
                val params = it.layoutParams
                params.width = paneWidth
                it.layoutParams = params
            }
            // The scrim is shifted right by the pane width, so its gradient starts at the pane's
            // edge.
            root.findViewById<View>(R.id.guide_scrim).translationX = paneWidth.toFloat()
        }

        // In groups mode, the channel pane takes width 0 with weight 1 and so fills the remaining
        // space. Otherwise its width is the smaller of 280dp and half the pane. Example: a 993px
        // pane at density 3 gives min(840, 496) = 496.
        val channelWidth = if (isGroups) 0 else minOf(dpToPx(280), (paneWidth * 0.5f).toInt())
        channelPane.layoutParams = LinearLayout.LayoutParams(
            channelWidth, ViewGroup.LayoutParams.MATCH_PARENT, if (isGroups) 1.0f else 0.0f
        )

        val topInset = dpToPx(8)
        val bottomInset = dpToPx(8)

        channelList.setPadding(
            0, topInset,
            0, bottomInset
        )
        channelList.clipToPadding = false

        if (isGroups) {
            channelList.scrollToPosition(0)
        }

        val selectedChannel = channels.getOrNull(selectedChannelIndex)
        if (selectedChannel != null) {
            bindChannelHeader(selectedChannel)
        } else {
            root.findViewById<View>(R.id.guide_logo_view).visibility = if (mode == GuideMode.PROGRAMMES) View.VISIBLE else View.GONE
            if (mode == GuideMode.CHANNELS && root.findViewById<TextView>(R.id.guide_pane_title).text.isNullOrBlank()) {
                root.findViewById<TextView>(R.id.guide_pane_title).setText("Programmes")
            }
        }

        root.findViewById<TextView?>(R.id.guide_header_title)?.let { titleView ->
            titleView.text = headerTitle
            titleView.visibility = if (headerTitle.isNotBlank()) View.VISIBLE else View.GONE
        }

        groupAdapter.refreshFontSettings()

        root.findViewById<View>(R.id.guide_scrim).background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                ContextCompat.getColor(activity, R.color.guide_panel_background),
                0
            )
        )

        // The label names the level that back leads to from the current mode.
        backButton?.text = when (this.mode) {
            GuideMode.GROUPS -> "\u2190 Back"
            GuideMode.CHANNELS -> "\u2190 Groups"
            GuideMode.PROGRAMMES -> "\u2190 Channels"
        }

        // Re-applying the current message updates guide_channel_name's visibility for the new
        // mode.
        setMessage(messageView.getText().toString())
    }

    // === Section: Rendering ===

    fun setupList(recyclerView: RecyclerView, backgroundColor: Int) {
        // The channel list gets a plain LinearLayoutManager. The other lists use
        // CentreScrollLinearLayoutManager with the arguments 0 and 8.
        recyclerView.layoutManager = if (recyclerView === channelList) {
            LinearLayoutManager(activity)
        } else {
            CentreScrollLinearLayoutManager(activity, 0, 8)
        }

        // Item animations are off, and focus is not kept across layouts, so focus moves are driven
        // explicitly by selectPosition and the focus runnables.
        recyclerView.itemAnimator = null
        recyclerView.setHasFixedSize(true)
        recyclerView.setItemViewCacheSize(8)
        recyclerView.setBackgroundColor(backgroundColor)
        recyclerView.setPreserveFocusAfterLayout(false)
    }

    /**
     * Works in a fixed order: wire the lists, size the panes, build the phone header once, apply
     * the programmes mode, install the dialog listeners, show, then start the ticker and the
     * category observer. The window is set to full screen after show().
     */
    fun show(streamId: Int, playlistId: Long) {
        val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
        val isLeanback = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                activity.packageManager.hasSystemFeature("android.software.leanback") ||
                activity.packageManager.hasSystemFeature("android.hardware.type.television")
        val isPhone = !isLeanback

        savedFocus = activity.currentFocus
        selectedKey = Pair(playlistId, streamId)

        val bgColor = ContextCompat.getColor(activity, R.color.guide_panel_background)

        setupList(groupList, bgColor)
        groupList.setAdapter(groupAdapter)
        setupList(channelList, 0)
        channelList.setAdapter(channelAdapter)
        setupList(programmeList, 0)
        programmeList.setAdapter(programmeAdapter)
        setupList(dayRailList, 0)
        dayRailList.setAdapter(dayAdapter)

        channelPane.setBackgroundColor(bgColor)
        divider.setBackgroundColor(bgColor)

        for (rv in listOf(programmeList, dayRailList)) {
            rv.clipToPadding = false
            // The programme list and the day rail each get a layout-change listener that is told
            // whether the device is a phone.
            rv.addOnLayoutChangeListener(PaddingLayoutListener(this, isPhone))
        }

        val screenWidth = activity.resources.displayMetrics.widthPixels
        // These are the initial widths. On phones, setMode below overrides the pane width again.
        val paneWidth = (screenWidth * if (isPhone) 0.62f else 0.58f).toInt()

        leftPane.layoutParams.width = paneWidth

        val scrimView = root.findViewById<View>(R.id.guide_scrim)
        scrimView.translationX = paneWidth.toFloat()
        scrimView.background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(Color.parseColor("#B8080B12"), 0)
        )

        val infoPanelWidth = (screenWidth * if (isPhone) 0.34f else 0.36f).toInt()
        infoPanel.layoutParams.width = infoPanelWidth

        infoPanel.background = GradientDrawable().apply {
            setColor(Color.parseColor("#E80D131F"))
            cornerRadius = dpToPx(8).toFloat()
            setStroke(dpToPx(1), Color.parseColor("#29FFFFFF"))
        }

        root.setClickable(true)
        // The root handles clicks itself. The left pane and the info panel are made clickable as
        // well.
        root.setOnClickListener(EpgClickListener(this, 0))

        leftPane.setClickable(true)
        infoPanel.setClickable(true)

        // Phones get a header bar with back and close buttons above the left pane
        if (isPhone && backButton == null) {
            val header = LayoutFactory.createRow(activity, 0, 16)
            header.setBackgroundColor(Color.parseColor("#F2080A0F"))
            header.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6))

            val channelsButton = TextView(activity).apply {
                text = "\u2190 Channels"
                textSize = 13.0f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                background = LayoutFactory.paddedBackground(
                    this, dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6)
                ).apply {
                    cornerRadius = dpToPx(999).toFloat()
                    setColor(Color.parseColor("#FF1E293B"))
                    setStroke(dpToPx(1), Color.parseColor("#44FFFFFF"))
                }
                setOnClickListener(EpgClickListener(this@EpgGuideDialog, 1))
            }
            backButton = channelsButton

            header.addView(channelsButton)
            header.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1.0f))

            val closeButton = TextView(activity).apply {
                text = "\u2715 Close"
                textSize = 13.0f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
                background = LayoutFactory.paddedBackground(
                    this, dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6)
                ).apply {
                    cornerRadius = dpToPx(999).toFloat()
                    setColor(Color.parseColor("#FF1E293B"))
                    setStroke(dpToPx(1), Color.parseColor("#44FFFFFF"))
                }
                setOnClickListener(EpgClickListener(this@EpgGuideDialog, 2))
            }

            header.addView(closeButton)

            val parentView = leftPane.parent as? ViewGroup
            val leftPaneIndex = parentView?.indexOfChild(leftPane) ?: -1

            // The left pane is moved into a new vertical container at its old child index. The
            // header sits on top and the pane fills the remaining height by weight.
            if (parentView != null && leftPaneIndex >= 0) {
                parentView.removeView(leftPane)

                val container = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    isClickable = true
                    layoutParams = FrameLayout.LayoutParams(
                        (screenWidth * 0.62f).toInt(), ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                leftPane.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f)
                container.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                container.addView(leftPane)
                parentView.addView(container, leftPaneIndex)
            }
        }

        setMode(GuideMode.PROGRAMMES)
        dialog.setContentView(root)
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnKeyListener(DialogKeyListener(this, isPhone))
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Nothing behind the dialog is dimmed.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setWindowAnimations(0)

        dialog.setOnDismissListener(DialogDismissHandler(this, isPhone))

        if (isPhone) {
            // On phones, touch focus is turned off for the whole view tree.
            DisplayHelper.disableTouchFocusRecursive(root)
        }

        activity.lifecycle.addObserver(lifecycleObserver)
        dialog.show()
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        if (isLeanback) {
            root.requestFocus()
        }

        // The refresh ticker lives in the dialog's scope alongside the load jobs.
        scope.launch { runEpgRefreshTicker() }

        // The observer is kept in dialogOnKeyListener and bound to the activity's lifecycle.
        // refreshCategories then triggers the first category delivery.
        dialogOnKeyListener = GroupsObserver(this, playlistId, streamId).also {
            viewModel.categories.observe(activity, it)
        }

        viewModel.refreshCategories()
    }

    /**
     * Clears any pending focus request. The focus move is posted, so it runs after the list has
     * been laid out for groups mode.
     */
    fun showGroups() {
        needsReload = false
        val recyclerView = groupList
        activeList = recyclerView
        setMode(GuideMode.GROUPS)

        val targetPosition = selectedCategory
            ?.let { category -> groupAdapter.indexOfCategory(category.categoryId) }
            ?: 0

        recyclerView.post(PositionFocusRunnable(this, targetPosition, 4))
    }

    /**
     * The message is also mirrored into guide_channel_name, which stays hidden in programmes mode
     * or when the message is blank.
     */
    fun setMessage(message: String) {
        messageView.setText(message)

        val visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        messageView.setVisibility(visibility)

        root.findViewById<TextView>(R.id.guide_channel_name).apply {
            text = message
            setVisibility(
                if (visibility == View.GONE || mode == GuideMode.PROGRAMMES) View.GONE else View.VISIBLE
            )
        }
    }

    /**
     * The title shows the 1-based position of selectedChannelIndex, so callers set the index
     * first. For example, index 4 gives "5  " followed by the name. The logo loads through Coil at
     * 52x36dp, scaled to fit, with a placeholder on error.
     */
    fun bindChannelHeader(item: Channel) {
        root.findViewById<View>(R.id.guide_logo_view).visibility = View.VISIBLE

        root.findViewById<TextView>(R.id.guide_pane_title).text =
            "${selectedChannelIndex + 1}  ${
                channelFormatter.getName(item.playlistId, item.streamId, item.name)
            }"

        root.findViewById<TextView?>(R.id.guide_header_title)?.let { headerTitleView ->
            headerTitleView.text = headerTitle
            headerTitleView.visibility = if (headerTitle.isNotBlank()) View.VISIBLE else View.GONE
        }

        val logoView = root.findViewById<View>(R.id.guide_logo_view) as ImageView
        val logoUrl = ChannelHelper.logoUrlFor(activity, item)

        val imageLoader = Coil.imageLoader(logoView.context)
        imageLoader
            .enqueue(
                ImageRequest.Builder(logoView.context)
                    .data(logoUrl)
                    .target(logoView)
                    .apply {
                        size(dpToPx(52), dpToPx(36))
                        scale(Scale.FIT)
                        crossfade(false)
                        error(R.drawable.ic_logo_placeholder)
                    }
                    .build()
            )
    }

    /**
     * Dates are formatted in the default time zone and locale. The rail highlight moves only if
     * the programme's yyyy-MM-dd key matches one of the rail's days. Otherwise the previous
     * highlight stays.
     */
    fun updateDayRail(programme: EpgTimelineProgramme) {
        val keyFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dayKey = keyFormat.format(programme.startUnix * 1000L)
        val todayKey = keyFormat.format(System.currentTimeMillis())
        val isToday = todayKey == dayKey

        val dateText = SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault())
            .format(programme.startUnix * 1000L)

        root.findViewById<TextView>(R.id.guide_info_status).text =
            "${if (isToday) "Today \u00b7 " else ""}$dateText"

        val dayIndex = dayAdapter.days.indexOfFirst { it.key == dayKey }
        if (dayIndex >= 0) {
            val previousDay = dayAdapter.selectedIndex
            // Both the old and the new day rows are repainted so that only one shows as selected.
            if (dayIndex != previousDay) {
                dayAdapter.selectedIndex = dayIndex
                if (previousDay >= 0 && previousDay < dayAdapter.days.size) {
                    dayAdapter.notifyItemChanged(previousDay)
                }
                dayAdapter.notifyItemChanged(dayIndex)
                val guide = dayAdapter.host
                // The rail is only re-centred while the user is not navigating it
                if (guide.activeList !== guide.dayRailList) {
                    guide.scrollToCentre(guide.dayRailList, dayIndex)
                }
            }
        }
    }

    fun updateDayRailVisibility() {
        val isProgramMode = mode == GuideMode.PROGRAMMES
        val hasProgrammes = dayAdapter.days.isNotEmpty()

        val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
        val isLeanback = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                activity.packageManager.hasSystemFeature("android.software.leanback") ||
                activity.packageManager.hasSystemFeature("android.hardware.type.television")

        // The rail shows only on TV, in programmes mode, and when the loaded timeline has at least
        // one day.
        val show = isProgramMode && hasProgrammes && isLeanback
        dayRailHeader?.visibility = if (show) View.VISIBLE else View.GONE
        dayRailList?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun selectProgramme(programme: EpgTimelineProgramme) {
        updateDayRail(programme)

        // A repeat selection of the same programme only refreshes the times and progress. It does
        // not reload the description.
        if (selectedProgramme == programme) {
            bindProgrammeInfo(programme)
            if (mode == GuideMode.PROGRAMMES || mode == GuideMode.CHANNELS) {
                infoPanel.visibility = View.VISIBLE
            }
            return
        }

        selectedProgramme = programme

        if (mode == GuideMode.PROGRAMMES || mode == GuideMode.CHANNELS) {
            infoPanel.visibility = View.VISIBLE
        }

        root.findViewById<TextView>(R.id.guide_programme_title).setText(programme.title)
        bindProgrammeInfo(programme)

        // The version is bumped, the previous description load is cancelled, and the text is
        // blanked, so a late result for another programme cannot overwrite this one.
        val version = ++programmeVersion
        programmeJob?.cancel()
        root.findViewById<TextView>(R.id.guide_info_description).setText("")
        programmeJob = scope.launch {
            ProgrammeDescriptionLoader(this@EpgGuideDialog, programme, version).load()
        }
    }

    fun updateHeaderTitle(category: Category, playlistName: String?) {
        // Falls back to the playlist's header entry when no usable name is passed
        val resolvedPlaylistName = if (category.playlistId == null) {
            "All playlists"
        } else {
            // A passed name is ignored when it is blank, or when the category id starts with
            // CUSTOM_ALL_. The fallback is the playlist's header category name, with spaces and
            // the three arrow marks trimmed from both ends.
            playlistName?.takeUnless { it.isBlank() || category.categoryId.startsWith("CUSTOM_ALL_") }
                ?: viewModel.categories.value
                    ?.firstOrNull { it.isHeader && it.playlistId == category.playlistId }
                    ?.categoryName
                    ?.trim(' ', '\u25bc', '\u25b2', '\u25b6')
                ?: ""
        }
        val categoryTitle = category.categoryName.trim()
        // Example: playlist "Sports" with category "sports" gives just "sports". Playlist "Sports"
        // with category "Tennis" gives "Sports  •  Tennis".
        headerTitle = if (resolvedPlaylistName.isBlank() || resolvedPlaylistName.equals(categoryTitle, ignoreCase = true)) {
            categoryTitle
        } else {
            "$resolvedPlaylistName  \u2022  $categoryTitle"
        }
        root.findViewById<TextView>(R.id.guide_header_text).text = headerTitle
        root.findViewById<TextView?>(R.id.guide_header_title)?.text = headerTitle
    }

    /**
     * Holds the GroupsObserver that show() registers on viewModel.categories.
     */
    internal var dialogOnKeyListener: GroupsObserver? = null

}
