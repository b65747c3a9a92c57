/*
 * Runs the home screen: onCreate builds the stores, views, adapters, navigation rail, observers,
 * broadcast receivers and startup coroutines, then hands the launch intent to handleLaunchIntent.
 * Choosing a category raises activeLoadToken and starts an EpgRowsLoader, which calls back into
 * buildPreparedCategory and commitPreparedCategory; every step compares its token with
 * activeLoadToken and drops its result once a newer selection has started. The preview and the
 * fullscreen PlayerActivity share PlaybackState.player: startPlayback tunes it into pipPlayerView,
 * launchPlayer hands it over, and rebindPlayback takes it back when the activity resumes. Locked
 * groups and PIN-protected menus store what was asked for in a pending field and launch
 * PinPromptActivity through pinLauncher. dispatchKeyEvent puts the remote-key mapping first, then
 * number entry and long-press detection, before normal key handling.
 */
package tv.mitalin.iptv.ui.home

import tv.mitalin.iptv.data.db.getTimelineByTvgIds
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.epg2.ChannelGuideAdapter
import app.epg2.EpgRowData
import app.epg2.ProgressModel
import app.epg2.WindowBounds
import app.home.channels.ArchivePlaybackCoroutine
import app.home.channels.CategoryAdapter
import app.home.channels.CategoryEpgLoader
import app.home.channels.ChannelListAdapter
import app.home.channels.ChannelMenuAction
import app.home.channels.ChannelPlaybackCoroutine
import app.home.channels.HomeActionRunnable
import app.home.channels.ChannelTapHandler
import app.home.channels.DispatchLambda
import app.home.channels.EpgRefreshLoop
import app.home.channels.EpgRowsLoader
import app.home.channels.FocusZoneHelper
import app.home.channels.FunctionObserverAdapter
import app.home.channels.HomeActionCallback
import app.home.channels.HomeActivityResultCallback
import app.home.channels.HomeNavClickListener
import app.home.channels.HomeStartupSyncTask
import app.home.channels.LaunchStateStore
import app.home.channels.LiveTvController
import app.home.channels.PreparedCategory
import app.home.channels.Saved
import app.home.channels.TvHomeAction2
import app.home.channels.TvHomeBroadcastReceiver
import app.home.channels.tuneChannel
import app.host.HostActivity
import app.kotlin.SupportUtils
import app.playlist.HomeViewModel
import app.ui.DialogHelper
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProgrammeCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ChannelHistoryEntity
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.parental.PinPromptActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.PlaybackState

/**
 * The home screen and live TV: a navigation rail, the category rail, the preview player and the
 * guide rows of the selected category. Its listeners, loaders and coroutines live in
 * app.home.channels and reach back into the fields below.
 */
class TvHomeActivity : HostActivity() {

    // ── Views ───────────────────────────────────────────────────────────────
    lateinit var recyclerCategories: RecyclerView
    lateinit var recyclerEpgRows: RecyclerView
    lateinit var pipPlayerView: PlayerView
    lateinit var previewPlaybackStatus: TextView
    lateinit var textEmptyCategory: TextView
    lateinit var epgLeftFocusEntry: View
    lateinit var channelListContainer: FrameLayout
    /**
     * Nullable because findViewById returns null when the layout has no such view; number entry
     * writes to it through safe calls.
     */
    var channelNumberView: TextView? = null
    /**
     * The panel showPanel opened last; showPanel dismisses it before it opens another, so at most
     * one panel from that method is on screen.
     */
    var pendingDialog: android.app.Dialog? = null
    /**
     * Set in onCreate to the same view as textEmptyCategory.
     */
    var emptyView: View? = null
    private lateinit var previewTitle: TextView
    private lateinit var previewProgramme: TextView
    private lateinit var previewNext: TextView
    private lateinit var navRail: LinearLayout

    // ── Adapters, stores and controllers ────────────────────────────────────
    lateinit var viewModel: HomeViewModel
    /**
     * Built in onCreate with the focus-exit callbacks; its long-click handler opens the PIN-gated
     * group options.
     */
    lateinit var categoryAdapter: CategoryAdapter
    lateinit var epgRowAdapter: ChannelGuideAdapter
    /**
     * Shared between the row adapter, as its coordinator, and the time header listener;
     * buildTimeHeader sets its scroll limit, so rows and header scroll by the same amount.
     */
    val epgScrollController = ProgressModel()
    /**
     * Non-null only off television, where onCreate creates it; setCategoryPanelVisible keeps the
     * category panel GONE whenever it is set.
     */
    var channelListController: LiveTvController? = null
    var channelListAdapter: ChannelListAdapter? = null
    val liveTvController: LiveTvController? get() = channelListController
    /**
     * Built while the activity object is constructed, so it holds this activity before onCreate
     * runs.
     */
    val categoryRowHelper = FocusZoneHelper(this)
    val categoryPanelLayout: FocusZoneHelper? get() = categoryRowHelper
    lateinit var parentalPrefs: ParentalPinStore
    /**
     * Same store as parentalPrefs; it can be read only after onCreate has assigned that field.
     */
    val pinManager: ParentalPinStore get() = parentalPrefs
    lateinit var prefsManager: AccountPrefs
    lateinit var appearanceSettings: AppearanceSettings
    lateinit var playlistSettings: PlaylistSettingsStore
    internal lateinit var groupSettingsStore: GroupSettingsStore
    /**
     * The getter is renamed on the JVM so it does not clash with the explicit getNameFormatter()
     * below, which Kotlin would otherwise generate for this property.
     */
    @get:JvmName("nameFormatterValue")
    lateinit var nameFormatter: ChannelNameStore
    val initialIndex: ChannelNameStore get() = nameFormatter
    fun getNameFormatter(): ChannelNameStore = nameFormatter
    /**
     * The lazy runs HomeActionCallback kind 4 on first read and casts its result, so the callback
     * runs at most once per activity.
     */
    val channelFlow: Lazy<AccountSessionStore> = lazy { HomeActionCallback(this, 4).invoke() as AccountSessionStore }
    /**
     * Runs TvHomeAction2 kind 9 on first read of value and keeps that result afterwards.
     */
    val epgLoader: Lazy<Any?> = lazy(TvHomeAction2(this, 9))
    /** Auto-rotate preview to fullscreen: the phone turned landscape opens the preview's channel fullscreen. */
    val autoRotate by lazy {
        // The three lambdas each run a TvHomeAction2 on every call: kinds 4 and 3 return Booleans,
        // kind 5 is run for its effect.
        app.ui.AutoRotateController(this, app.ui.AutoRotateMode.TO_LANDSCAPE, { TvHomeAction2(this, 4).invoke() as Boolean },
            { TvHomeAction2(this, 3).invoke() as Boolean }, { TvHomeAction2(this, 5).invoke() })
    }
    /** The preview's picture-in-picture (TvHomeAction2 kind 20). */
    val pipController: Lazy<Any?> = lazy(TvHomeAction2(this, 20))
    /**
     * Read first in dispatchKeyEvent; the lazy creates the mapper on the first key event.
     */
    val remoteKeyMapper by lazy { TvHomeAction2(this, 22).invoke() as tv.mitalin.iptv.data.RemoteKeyMapper }
    /**
     * Created in onCreate with the active profile name, so the saved launch state belongs to that
     * profile.
     */
    lateinit var launchState: LaunchStateStore
    var playlistAdapter: Saved? = null
    /**
     * Null until onCreate has assigned launchState; every read calls createAdapter again rather
     * than keeping a value.
     */
    val playbackState: Saved? get() = if (this::launchState.isInitialized) launchState.createAdapter() else null
    /**
     * Number entry, long-press tasks and clockTicker are posted here; onDestroy clears every
     * pending callback.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created with the activity object; it reaches the window only when announceMessage is called.
     */
    val tvAccessibilityAnnouncer = Announcer()

    // ── Launchers ───────────────────────────────────────────────────────────
    val searchLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { HomeActivityResultCallback(this, 3).onActivityResult(it) }
    /**
     * Also used by openProfiles and openChannelOrganiser, so both results reach
     * HomeActivityResultCallback kind 1.
     */
    val channelOrganiserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { HomeActivityResultCallback(this, 1).onActivityResult(it) }
    /**
     * One launcher serves every PIN prompt; selectCategory, showGroupOptions, showChannelOptions
     * and runIfChannelUnlocked each store their pending value before they launch it.
     */
    val pinLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { HomeActivityResultCallback(this, 0).onActivityResult(it) }
    /**
     * OpenDocument takes an array of MIME types as its input and returns the chosen document's
     * Uri.
     */
    val imagePicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { HomeActivityResultCallback(this, 2).onActivityResult(it) }

    // ── Category and guide state ────────────────────────────────────────────
    var selectedCategory: Category? = null
    var selectedCategoryId: String? = null
    var selectedCategoryId2: String? = null
    var lastCategory: Category? = null
    var lastCategoryId: String? = null
    var lastCategoryKey: String? = null
    var activeCategoryId: String? = null
    var committedCategoryId: String? = null
    var pendingCategoryId: String? = null
    var savedCategoryId: String? = null
    var currentCategory: Category? = null
    /**
     * Raised by every selectCategory; loaders capture it and stop, or return null, once it no
     * longer matches.
     */
    var activeLoadToken = 0
    var autoSelectPending = false
    var categoryLocked = false
    var categoryPanelVisible = true
    val isCategoryPanelVisible: Boolean get() = categoryPanelVisible
    var categoryRailFocused = false
    var categoryFocusGuard = false
    var dpadPressed = false
    var pendingEpgIndex: Int? = null
    var epgRefreshCallback: Pair<Any, Any>? = null
    /**
     * Focused row per category id, written by prepareForNavigation and notifyCategorySelection.
     */
    val savedRowPositions = HashMap<String, Int>()
    val categoryPositions = HashMap<String, Int>()
    val categoryScrollPositions = HashMap<String, Int>()
    val savedPositions = HashMap<String, Int>()
    var savedPositionCategoryId: String? = null
    var restoreSavedPositions = false
    var pendingFocusIndex: Int? = null
    var pendingFocusCategoryId: String? = null
    var pendingFocusRunnable: Runnable? = null
    var pendingPlaylistId: Long? = null
    var lastSearchQuery: String? = null
    /**
     * Start of the guide window in Unix seconds, aligned to the half hour when the activity is
     * built: at 10:47 it holds 10:30.
     */
    var lastFocusTime: Long = currentHalfHourSeconds()
    /**
     * 48 hours after the window start, 172800 seconds later; loadChannelRows replaces both bounds.
     */
    var epgEndTime: Long = lastFocusTime + 48 * 3600L
    var guideHalfHour: Long = lastFocusTime
    var dayOffset = 0
    var epgExhausted = false
    var epgLoading = false
    var epgRowCount = -1
    var epgRowIndex = -1
    val epgLoadedCategoryIds = LinkedHashSet<Pair<Long, Int>>()
    var epgCell: Pair<Long, Int>? = null
    var nextEpgJob: Job? = null
    var channelLoadJob: Job? = null
    var channelTuneJob: Job? = null
    var pendingJob: Job? = null
    var epgScrollJob: Job? = null
    var archiveProbeJob: Job? = null
    val archiveProbed = LinkedHashSet<Pair<Long, Int>>()
    var lastArchiveProbeKey: Pair<Long, Int>? = null
    var activeGuideState: Any? = null
    var synopsisProgrammeId: Long? = null
    var epgSyncPending = false
    var epgVisible = false
    var playlistRefreshPending = false
    var lastChannelLoadUptime = 0L
    var hasLoadedChannels = false
    var resumed = false
    var suppressCategorySync = false
    var focusedRowIndex = 0
    var focusedViewId = 0
    var lastNavFocusId = 0
    var selectedNavId = 0
    var initialSelectionDone = false
    /**
     * Holds rail category ids and the action keys "group_options" and "channel_options" that the
     * PIN has opened; it lasts as long as this activity instance.
     */
    val unlockedKeys = HashSet<String>()
    var savedCategories: List<Category>? = null
    var cachedCategories: List<Category>? = null
    var cachedChannels: List<Channel>? = null
    val loadedRows = ArrayList<EpgRowData>()
    var needsReload = false

    // ── Playback and preview state ──────────────────────────────────────────
    var currentChannel: Channel? = null
    var pendingChannel: Channel? = null
    var currentProgramme: EpgTimelineProgramme? = null
    var selectedChannel: Channel? = null
    var playbackCategoryId: String? = null
    var pendingCategoryId2: String? = null
    var lastStreamUrl: String? = null
    /**
     * Uptime in milliseconds of the last startPlayback.
     */
    var lastTuneTime = 0L
    /**
     * Returned by the recovery controller's attachView; startPlayback invokes it before each new
     * attach, so only the latest status binding stays.
     */
    var cleanupCallback: (() -> Unit)? = null
    var isInPipMode = false
    /** Set by the login screen when it returns here from picture-in-picture: resume the preview. */
    var autoPlayEnabled = false
    var awaitingPipReturn = false
    var launchedTvPip = false
    /**
     * Set by launchPlayer and cleared by rebindPlayback; onUserLeaveHint skips picture-in-picture
     * while it is true, and refreshOnResume reads it to find the channel the player was on.
     */
    var isPlayerOpen = false
    var channelLaunchPending = false
    var autoHideEnabled = false

    // ── Startup and navigation state ────────────────────────────────────────
    var isStarted = false
    var pendingResume = false
    val isPendingResume: Boolean get() = pendingResume
    /**
     * Set before other screens open; onResume then runs refreshOnResume, which clears it.
     */
    var pendingRefresh = false
    var pendingCategoryScroll = false
    var pendingViewModelReset = false
    var isPinVerified = false
    var startupPending = false
    var pendingChannelRestore = true
    var pendingForce = false
    var pendingGroupRestore = true
    var onNonEpgModeClick: (() -> Unit)? = null
    var onProfileChanged: (() -> Unit)? = null
    var activeProfile: String = "Default"
    var activeProfileName: String = "Default"
    var profilePreferences: Any? = null
    var backKeyPressed = false
    var lastBackPressMs = 0L
    /**
     * Two seconds, in milliseconds.
     */
    val backPressWindowMs = 2000L
    var lastLoadStartMs = 0L

    // ── Pending dialog results ──────────────────────────────────────────────
    var pendingCategoryOptions: Category? = null
    var pendingChannelOptions: Pair<Channel, View?>? = null
    var pendingCategory: Category? = null
    var pendingPermissionAction: (() -> Unit)? = null
    var pendingImageCallback: ((Any?) -> Unit)? = null
    var epgChannel: Channel? = null
    var epgProgramme: EpgTimelineProgramme? = null

    /** Runs the clock and the deferred channel reload of a playlist refresh. */
    val clockTicker = Runnable {
        if (playlistRefreshPending) {
            playlistRefreshPending = false
            loadChannels()
        }
    }

    /**
     * Registered in onCreate for the EPG sync broadcast and unregistered in onDestroy.
     */
    private val epgSyncReceiver = TvHomeBroadcastReceiver(this, 0)
    /**
     * Registered in onCreate for the playlist refresh broadcast and unregistered in onDestroy.
     */
    private val playlistRefreshReceiver = TvHomeBroadcastReceiver(this, 1)
    /**
     * At most one refresh loop runs: onResume cancels the old job before it starts a new one, and
     * onPause cancels it.
     */
    private var refreshLoopJob: Job? = null

    /** Back on the home screen: the first commit's chain (app.addon.ui.BackPressHandler kind 4). */
    val backPressedCallback: OnBackPressedCallback = app.addon.ui.BackPressHandler(4, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, which would otherwise return null.
        setContentView(R.layout.activity_tv_home)
        // ViewModelProvider returns the same HomeViewModel for this activity across configuration
        // changes.
        viewModel = ViewModelProvider(this)[HomeViewModel::class.java]
        parentalPrefs = ParentalPinStore(this)
        prefsManager = AccountPrefs(this)
        appearanceSettings = AppearanceSettings(this)
        playlistSettings = PlaylistSettingsStore(this)
        groupSettingsStore = GroupSettingsStore(this)
        nameFormatter = ChannelNameStore(this)
        // getString is nullable in its signature, so the elvis keeps "Default" as the fallback.
        activeProfileName = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
        activeProfile = activeProfileName
        // The launch state is read under the profile name just loaded, so each profile keeps its
        // own last channel.
        launchState = LaunchStateStore(this, activeProfileName)

        recyclerCategories = findViewById(R.id.recyclerCategories)
        recyclerEpgRows = findViewById(R.id.recyclerChannels)
        pipPlayerView = findViewById(R.id.home_preview_player)
        previewPlaybackStatus = findViewById(R.id.home_preview_status)
        textEmptyCategory = findViewById(R.id.home_empty_category)
        epgLeftFocusEntry = findViewById(R.id.home_epg_left_entry)
        channelListContainer = findViewById(R.id.home_channel_list_container)
        channelNumberView = findViewById(R.id.home_channel_number)
        previewTitle = findViewById(R.id.home_preview_title)
        previewProgramme = findViewById(R.id.home_preview_now)
        previewNext = findViewById(R.id.home_preview_next)
        navRail = findViewById(R.id.home_nav_rail)
        // Both fields refer to one view.
        emptyView = textEmptyCategory

        // The two TvHomeCallbacks handle leaving the rail left and right; leaving up does nothing,
        // and a focus jump clears suppressCategorySync first.
        categoryAdapter = CategoryAdapter(
            onExitToLeft = app.home.channels.TvHomeCallbacks(this, 9),
            onExitToRight = app.home.channels.TvHomeCallbacks(this, 10),
            onExitToRail = { focusNavRail() },
            onExitUp = { },
            onBeforeFocusJump = { suppressCategorySync = false },
        )
        recyclerCategories.layoutManager = CentreScrollLinearLayoutManager(this, 0, 8)
        recyclerCategories.adapter = categoryAdapter
        // A long press goes through showGroupOptions, so the group-options PIN is asked first when
        // required.
        categoryAdapter.onCategoryLongClick = { showGroupOptions(it) }

        // Focus changes on a channel only record selectedChannel; activating a channel opens the
        // channel menu, and leaving left shows and focuses the category rail.
        epgRowAdapter = ChannelGuideAdapter(
            coordinator = epgScrollController,
            onProgrammeSelectedFn = ChannelTapHandler(this, 0),
            onChannelFocusedFn = ChannelTapHandler(this, 1),
            onExitLeftFn = { setCategoryPanelVisible(true, true) },
            onChannelActivatedFn = { channel, view -> showChannelOptions(channel, view) },
            onChannelFocusChangeFn = { channel -> selectedChannel = channel },
        )
        // A held LEFT at the start of a catch-up row plays its past (kinds 4 and 5: the catch-up check first).
        epgRowAdapter.onChannelClick = app.home.channels.HomeActionHandler(this, 4)
        epgRowAdapter.onChannelLongClick = app.home.channels.HomeActionHandler(this, 5)
        recyclerEpgRows.layoutManager = CentreScrollLinearLayoutManager(this, 0, 8)
        recyclerEpgRows.adapter = epgRowAdapter
        // The time header scrolls with the rows, like the guide's header.
        findViewById<LinearLayout>(R.id.home_time_header)?.let { header -> epgScrollController.addListener { header.scrollTo(it, 0) } }
        // The launch's window gets its header and scroll limit once the rows are laid out (the limit takes their width).
        recyclerEpgRows.post { buildTimeHeader() }

        // isTelevision checks the UI mode first, then the leanback and television features.
        if (!isTelevision()) {
            // Off television the live list takes the place of the category rail and the guide rows.
            findViewById<View>(R.id.tv_category_panel).visibility = View.GONE
            // Hides the container's first child; the LiveTvController then takes the whole
            // container.
            channelListContainer.getChildAt(0).visibility = View.GONE
            channelListController = LiveTvController(this, channelListContainer)
        }
        setupNavRail()
        // Registered with the activity as lifecycle owner, so the dispatcher uses the callback
        // only while the activity is started and removes it on destroy.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // Each new category list goes to DispatchLambda kind 0 with false as its flag.
        viewModel.categories.observe(this, FunctionObserverAdapter(0) { DispatchLambda(0, this, false).invoke(it) })
        // The favourites watcher (app.tracking.DispatchLambda kind 9) marks the rows shown as favourites change.
        val favouritesWatcher = app.tracking.DispatchLambda(kotlin.jvm.internal.Ref.ObjectRef<Set<String>?>(), 9, this)
        // The favourites list is observed with the activity's lifecycle, so the watcher runs only
        // while the activity is started.
        AppDatabase.getInstance(this).favouriteDao().observeAll().observe(this, FunctionObserverAdapter(0) { favouritesWatcher(it) })

        // Not exported: broadcasts from other apps do not reach these receivers.
        ContextCompat.registerReceiver(this, epgSyncReceiver, IntentFilter("tv.mitalin.iptv.action.EPG_SYNC_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, playlistRefreshReceiver, IntentFilter("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Uptime at which this first load began.
        lastLoadStartMs = SystemClock.uptimeMillis()
        // Both startup tasks run in lifecycleScope and are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch { HomeStartupSyncTask(this@TvHomeActivity).run() }
        lifecycleScope.launch { app.home.channels.AccountPinRefresher(this@TvHomeActivity).run() }
        // The launch intent is handled here once; later intents arrive through onNewIntent.
        handleLaunchIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent, as in applyStartupCategory, see this new intent
        // and not the first launch.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Cancelling first keeps one refresh loop running, even when onResume follows onResume
        // without an onPause between them.
        refreshLoopJob?.cancel()
        refreshLoopJob = lifecycleScope.launch { EpgRefreshLoop(this@TvHomeActivity).run() }
        // Runs before rebindPlayback, so isPlayerOpen is still true there when the fullscreen
        // player has just returned.
        if (pendingRefresh) refreshOnResume()
        // Takes the shared player back into the preview when it still holds the preview's channel.
        rebindPlayback()
        // Starts the rotation watcher with the current orientation, landscape or not.
        autoRotate.activate(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // Cleared once home is resumed, so a flag set by the login screen applies to one return
        // only.
        autoPlayEnabled = false
        // A later launch of the app in this process returns to live TV (DeferredAction kind 3).
        tv.mitalin.iptv.IptvApplication.appDataStore = app.dispatch2.ContentSection.LIVE
        tv.mitalin.iptv.IptvApplication.networkReady = true
    }

    /**
     * After a favourite toggle: tell the user. The favourites watcher set in onCreate redraws the row
     * and reloads the favourites list when shown.
     */
    fun updateFavouriteState(channel: Channel, favourite: Boolean, position: Int) {
        Toast.makeText(
            this,
            getString(if (favourite) R.string.live_added_to_favourites else R.string.live_removed_from_favourites, channel.name),
            Toast.LENGTH_SHORT,
        ).show()
    }

    override fun onPause() {
        // The refresh loop runs only between onResume and onPause.
        refreshLoopJob?.cancel()
        refreshLoopJob = null
        // Rotation is watched only while the activity is resumed.
        autoRotate.deactivate()
        super.onPause()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Leaving the app while the preview plays keeps it playing in picture-in-picture, when both
        // Picture-in-Picture settings allow it; opening the fullscreen player is no leaving.
        val prefs = prefsManager.prefs
        // Both preferences must hold; with their defaults of true and false, picture-in-picture
        // from the preview stays off until the second one is turned on.
        if (!isPlayerOpen && PlaybackState.player?.playWhenReady == true && prefs.getBoolean("playback_pip_on_home", true) &&
            prefs.getBoolean("playback_pip_from_preview", false)
        ) {
            // runCatching drops any exception, from the cast or from entering picture-in-picture,
            // and the activity then goes to the background as usual.
            runCatching { enterPictureInPictureMode((pipController.value as app.player.PictureInPictureController).buildPictureInPictureParams(null)) }
        }
    }

    /**
     * addFlags changes and returns the same Intent, so the caller's intent also carries the flag
     * afterwards.
     */
    @Deprecated("Deprecated in Java")
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // A screen that home opens is no leaving of the app: it gives no picture-in-picture hint.
        super.startActivityForResult(intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION), requestCode, options)
    }

    override fun onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver not registered;
        // runCatching keeps onDestroy going in that case.
        runCatching { unregisterReceiver(epgSyncReceiver) }
        runCatching { unregisterReceiver(playlistRefreshReceiver) }
        // A null token removes every posted callback and message: number entry, long-press tasks
        // and anything else on this handler.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // ── Device and sizes ────────────────────────────────────────────────────

    fun isTelevision(): Boolean {
        // The safe cast yields null when the service is missing; the comparison is then false and
        // the two feature checks decide.
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    /**
     * applyDimension returns a float and toInt truncates it: 12 dp at density 2.625 is 31.5, which
     * gives 31 px.
     */
    fun dpToPx(dp: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    /**
     * Converts the Long to Float and uses the same conversion.
     */
    fun dpToPx(dp: Long): Int = dpToPx(dp.toFloat())

    fun dp(value: Float): Int = dpToPx(value)

    // ── Navigation rail ─────────────────────────────────────────────────────

    /** Adds one button per section the rail offers; the listener action picks the target. */
    private fun setupNavRail() {
        // The list order is the order of the buttons on the rail.
        val sections = listOf(
            R.id.home_nav_search to "Search",
            R.id.home_nav_channels to "Live TV",
            R.id.home_nav_guide to "Guide",
            R.id.home_nav_movies to "Movies",
            R.id.home_nav_series to "Series",
            R.id.home_nav_addons to "Add-ons",
            R.id.home_nav_servers to "Servers",
            R.id.home_nav_sports to "Sports",
            R.id.home_nav_recordings to "Recordings",
            R.id.home_nav_profile to "Profile",
            R.id.home_nav_settings to "Settings",
        )
        // Sections turned off in the appearance settings get no button.
        val shown = mapOf(
            R.id.home_nav_channels to appearanceSettings.isLiveTvSectionShown(),
            R.id.home_nav_guide to appearanceSettings.isLiveTvSectionShown(),
            R.id.home_nav_movies to appearanceSettings.isVodSectionShown(),
            R.id.home_nav_series to appearanceSettings.isVodSectionShown(),
            R.id.home_nav_addons to appearanceSettings.isAddonsSectionShown(),
            R.id.home_nav_servers to appearanceSettings.isServersSectionShown(),
            R.id.home_nav_sports to appearanceSettings.isSportsSectionShown(),
            R.id.home_nav_recordings to appearanceSettings.isRecordingsSectionShown(),
            R.id.home_nav_profile to appearanceSettings.isProfileShownInRail(this),
        )
        for ((id, label) in sections) {
            // Compared with false so that a missing entry, which is null, does not skip the
            // button.
            if (shown[id] == false) continue
            val button = TextView(this).apply {
                // The section's resource id becomes the view id, which the key listener's id list
                // and the click cases below match.
                this.id = id
                text = label
                setTextColor(Color.WHITE)
                textSize = 13f
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
                isClickable = true
                setPadding(dpToPx(12f), dpToPx(8f), dpToPx(12f), dpToPx(8f))
                setBackgroundResource(R.drawable.home_nav_item_bg)
            }
            when (id) {
                R.id.home_nav_search -> button.setOnClickListener(HomeNavClickListener(this, 0))
                R.id.home_nav_channels -> button.setOnClickListener(HomeNavClickListener(this, 1))
                // Guide runs TvHomeAction2 kind 14 instead of a HomeNavClickListener.
                R.id.home_nav_guide -> button.setOnClickListener { TvHomeAction2(this, 14).invoke() }
                R.id.home_nav_movies -> button.setOnClickListener(HomeNavClickListener(this, 2))
                R.id.home_nav_series -> button.setOnClickListener(HomeNavClickListener(this, 3))
                R.id.home_nav_addons -> button.setOnClickListener(HomeNavClickListener(this, 4))
                R.id.home_nav_servers -> button.setOnClickListener(HomeNavClickListener(this, 5))
                R.id.home_nav_sports -> button.setOnClickListener(HomeNavClickListener(this, 6))
                R.id.home_nav_recordings -> button.setOnClickListener(HomeNavClickListener(this, 7))
                R.id.home_nav_profile -> button.setOnClickListener { openProfiles() }
                else -> button.setOnClickListener(HomeNavClickListener(this, -1))
            }
            // RIGHT goes back to the group shown, UP on the first button to the preview.
            button.setOnKeyListener(app.addon.ui.RemoteKeyListener(this, 8, sections.map { it.first }))
            // Each button spans the rail's width and is as tall as its text and padding.
            navRail.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /** Profile switching lives in the settings hub, which opens on its profile page. */
    private fun openProfiles() {
        // Set before the settings hub opens, so onResume runs refreshOnResume when it returns.
        pendingRefresh = true
        // Goes through channelOrganiserLauncher, so the hub's result reaches
        // HomeActivityResultCallback kind 1.
        channelOrganiserLauncher.launch(
            Intent(this, tv.mitalin.iptv.ui.settings.SettingsHubActivity::class.java).putExtra("extra_open_section", "profiles")
        )
    }

    private fun focusNavRail() {
        // Takes the rail's second child: with Search always first, that is the next section shown;
        // nothing happens when the rail has fewer than two buttons.
        navRail.getChildAt(1)?.requestFocus()
    }

    /** Called before another section opens: the preview stops so the next screen gets the decoder. */
    fun prepareForNavigation() {
        // The pending job and the preview stop before the position is saved, so they stop even
        // when no category is selected.
        pendingJob?.cancel()
        PlaybackState.player?.pause()
        // The elvis return skips only the save: with no selected category no row position is kept.
        savedRowPositions[selectedCategory?.categoryId ?: return] = epgRowAdapter.focusedPosition
    }

    fun clearCategorySelection() {
        setCategoryPanelVisible(true, true)
        // Falls back to index 0 when nothing is selected or the adapter does not find the
        // category, which gives -1.
        val index = selectedCategory?.let { categoryAdapter.indexOfCategory(it.categoryId) }?.takeIf { it >= 0 } ?: 0
        categoryAdapter.focusPosition(index, 0)
    }

    // ── Category rail ───────────────────────────────────────────────────────

    fun setCategoryPanelVisible(visible: Boolean, scroll: Boolean) {
        categoryPanelVisible = visible
        val panel = findViewById<View>(R.id.tv_category_panel)
        // The panel is shown only when asked to and only in the television layout, where
        // channelListController is null.
        panel?.visibility = if (visible && channelListController == null) View.VISIBLE else View.GONE
        // The adapter is told the selection and whether the rail is visible, even when the panel
        // is being hidden.
        categoryAdapter.setSelectedCategory(selectedCategory?.categoryId, visible)
        if (visible && scroll) {
            // The rail is given focus on the selected group: TvHomeCallbacks kind 9 leaves that group
            // shown instead of reloading it (which would move focus back into its rows).
            categoryRailFocused = true
            scrollToSelectedCategory()
            val index = selectedCategory?.let { categoryAdapter.indexOfCategory(it.categoryId) }?.takeIf { it >= 0 } ?: 0
            categoryAdapter.focusPosition(index, 0)
        }
    }

    /**
     * Does nothing when no category is selected.
     */
    fun scrollToSelectedCategory() {
        selectedCategory?.let { categoryAdapter.scrollToCategory(it.categoryId) }
    }

    fun updateCategoryHighlight() {
        categoryAdapter.setSelectedCategory(selectedCategory?.categoryId, categoryPanelVisible)
        // The group shown stands out on the rail only with "Highlight current group".
        categoryAdapter.setPlaylistFilter(null, selectedCategory?.categoryId?.takeIf { appearanceSettings.preferences.getBoolean("highlight_current_group", false) })
    }

    /** The rail's focus moved onto [category]: it becomes the selected one. */
    fun onCategoryActivated(category: Category) {
        lastCategory = category
        // forceReload is true, so moving onto the category already shown reloads its rows.
        selectCategory(category, forceReload = true, reloadFromSource = false, keepPreview = false)
    }

    /**
     * Shows [category] in the guide rows. A locked category asks for the PIN first and is
     * shown when the PIN screen reports success. [reloadFromSource] reloads it in place, as the half-hour
     * refresh and home's first load do: the focus stays where it is.
     */
    fun selectCategory(category: Category, forceReload: Boolean, reloadFromSource: Boolean, keepPreview: Boolean) {
        // Header entries of the rail are never selected.
        if (category.isHeader) return
        // The PIN is asked only when either id is locked and the rail id is not yet in
        // unlockedKeys, which the PIN result is expected to fill.
        if (isLocked(category) && category.categoryId !in unlockedKeys) {
            // Kept for the PIN result; the selection itself does not happen until then.
            pendingCategoryOptions = category
            pinLauncher.launch(Intent(this, PinPromptActivity::class.java))
            return
        }
        // Without forceReload, a category already selected and already shown by the row adapter is
        // left as it is.
        if (!forceReload && selectedCategory?.categoryId == category.categoryId && epgRowAdapter.categoryKey == category.categoryId) return
        selectedCategory = category
        selectedCategoryId = category.categoryId
        lastCategory = category
        updateCategoryHighlight()
        // Any loader started before this point now holds an older token and stops or returns null.
        activeLoadToken++
        val token = activeLoadToken
        lifecycleScope.launch {
            // windowSeconds is the window length: 172800 for the default 48 hours.
            EpgRowsLoader(
                preload = reloadFromSource,
                activity = this@TvHomeActivity,
                requestIndex = token,
                category = category,
                keepExisting = keepPreview,
                includeHidden = false,
                windowSeconds = epgEndTime - lastFocusTime,
                loadEpg = reloadFromSource || true,
            ).load()
        }
    }

    /** Parental controls lock a group under its playlist id ([Category.originalCategoryId]) or the rail's own id. */
    private fun isLocked(category: Category): Boolean =
        parentalPrefs.isCategoryLocked(category.categoryId) || parentalPrefs.isCategoryLocked(category.originalCategoryId)

    /** Selects [category] and, once its rows are shown, focuses [channel]. */
    fun selectCategory(category: Category, channel: Channel) {
        // Stored before the selection starts, so the rows loader finds the channel to focus when
        // the rows arrive.
        pendingChannel = channel
        // The (playlist id, stream id) pair of the channel to focus in the new rows.
        epgRefreshCallback = Pair(channel.playlistId, channel.streamId)
        activeCategoryId = category.categoryId
        selectCategory(category, true, false, false)
    }

    /** Shows the category that holds [channel] with the channel focused, or plays it fullscreen. */
    fun selectCategoryForChannel(channel: Channel, fullscreen: Boolean) {
        // Fullscreen playback below happens whether or not a category was found.
        val category = viewModel.findCategoryForChannel(selectedCategory?.categoryId, channel)
        if (category != null) selectCategory(category, channel)
        if (fullscreen) playChannel(channel, null)
    }

    fun applyCategory(category: Category, forceReload: Boolean, reloadFromSource: Boolean) =
        selectCategory(category, forceReload, reloadFromSource, false)

    fun handleCategory(category: Category) = showGroupOptions(category)

    /** Opens the category of another playlist by its group id, focusing [streamId] when given. */
    fun openCategory(playlistId: Long?, categoryId: String, categoryName: String? = null, streamId: Int? = null) {
        // Matches on playlist and playlist group id; the id "__favourites__" instead matches the
        // favourites pin of that playlist.
        val target = viewModel.currentCategories().firstOrNull {
            !it.isHeader && it.playlistId == playlistId &&
                (it.originalCategoryId == categoryId || (categoryId == "__favourites__" && it.isFavouritesPin))
        } ?: return
        // Without a stream id the category opens with no channel to focus.
        if (streamId != null) {
            epgRefreshCallback = Pair(playlistId ?: 0L, streamId)
            activeCategoryId = target.categoryId
        }
        selectCategory(target, true, false, false)
    }

    /** Keeps the first chosen category when the app starts; true when it handled startup. */
    fun applyStartupCategory(forceRefresh: Boolean): Boolean {
        // The startup group is stored under its rail id, or as "first" for the first Live TV group.
        val startupKey = prefsManager.getStartupLiveGroup()?.takeIf { intent.getBooleanExtra("extra_open_startup_group", false) }
        // startupKey is null unless the intent asks for the startup group; "first" takes the first
        // of originalCategories and any other key is looked up as a rail id.
        val startup = if (startupKey == "first") viewModel.originalCategories().firstOrNull() else viewModel.findCategory(startupKey)
        if (startup != null) {
            selectCategory(startup, true, forceRefresh, false)
            // The last channel opens fullscreen only when the intent also asks for it and a saved
            // launch state exists.
            if (intent.getBooleanExtra("extra_auto_fullscreen_last_channel", false)) launchState.createAdapter()?.let { lifecycleScope.launch { tuneChannel(activeProfileName, it, true) } }
            return true
        }
        // Returns false when nothing is saved, when the intent does not ask to resume, or when the
        // saved category is gone, so the caller handles startup itself.
        val saved = launchState.createAdapter() ?: return false
        if (!intent.getBooleanExtra("extra_resume_last_channel", false)) return false
        val category = viewModel.findCategory(saved.categoryId) ?: return false
        // The saved channel's (playlist id, stream id) pair is focused once the rows load.
        epgRefreshCallback = Pair(saved.playlistId, saved.streamId)
        activeCategoryId = category.categoryId
        selectCategory(category, true, forceRefresh, false)
        if (intent.getBooleanExtra("extra_auto_fullscreen_last_channel", false)) {
            lifecycleScope.launch { tuneChannel(activeProfileName, saved, true) }
        }
        return true
    }

    fun showGroupOptions(category: Category) {
        // The PIN is asked once per activity: after success "group_options" is expected in
        // unlockedKeys.
        if (parentalPrefs.requiresPin("group_options") && "group_options" !in unlockedKeys) {
            pendingCategory = category
            pinLauncher.launch(Intent(this, PinPromptActivity::class.java))
            return
        }
        // TvHomeCallbacks kind 3 receives the category's id and name.
        app.home.channels.TvHomeCallbacks(this, 3).invoke(
            app.home.channels.CategoryWithCount(category.categoryId, category.categoryName)
        )
    }

    fun notifyCategorySelection(categoryId: String) {
        // The row position of the previously committed category is kept only when the category
        // changes.
        committedCategoryId?.let { if (it != categoryId) savedRowPositions[it] = epgRowAdapter.focusedPosition }
        PlaybackState.currentCategoryId = categoryId
    }

    // ── Guide rows ──────────────────────────────────────────────────────────

    /**
     * Reads the channels of [category] and builds one row per channel with the programmes of the
     * guide window; tvg ids not yet loaded are returned as deferred for the chunk loader.
     */
    suspend fun buildPreparedCategory(
        playlistId: Long,
        category: Category,
        effectiveStart: Long,
        effectiveEnd: Long,
        epgQueriesStartedAt: Ref.IntRef,
        requestIndex: Int,
        includeHidden: Boolean,
        prefetchedEpg: ConcurrentHashMap<String, List<EpgTimelineProgramme>>,
        applyStrictParental: Boolean,
        applyOwnerFilter: Boolean,
        windowSeconds: Long,
        loadEpg: Boolean,
        reorderVisible: Boolean,
    ): PreparedCategory? {
        // Checked before reading channels and again after, because getCategoryChannels suspends
        // and the selection can change meanwhile.
        if (requestIndex != activeLoadToken) return null
        val channels = viewModel.getCategoryChannels(category, true)
        if (requestIndex != activeLoadToken) return null
        // Channels without a tvg id, or with an empty one, get no guide query; duplicates are
        // queried once.
        val tvgIds = channels.mapNotNull { it.tvgId?.takeIf { id -> id.isNotEmpty() } }.distinct()
        val missing = ArrayList<String>()
        for (id in tvgIds) {
            // Ids already in prefetchedEpg are skipped; the rest come from ProgrammeCache or are
            // queued as missing.
            if (prefetchedEpg.containsKey(id)) continue
            @Suppress("UNCHECKED_CAST")
            val cached = ProgrammeCache.instance.getProgrammes(playlistId, effectiveStart, effectiveEnd, id) as List<EpgTimelineProgramme>?
            if (cached != null) prefetchedEpg[id] = cached else missing.add(id)
        }
        // The first rows are read at once so the guide shows now/next right away.
        val firstIds = missing.take(64)
        if (loadEpg && firstIds.isNotEmpty()) {
            // Counts database queries started for this load.
            epgQueriesStartedAt.element++
            val loaded = withContext(Dispatchers.IO) {
                AppDatabase.getInstance(this@TvHomeActivity).epgDao().getTimelineByTvgIds(firstIds, effectiveStart, effectiveEnd)
            }
            for (id in firstIds) {
                // Ids with no programmes are stored as empty lists, so prefetchedEpg and
                // ProgrammeCache both hold them and later passes do not query them again.
                val programmes = loaded[id] ?: emptyList()
                prefetchedEpg[id] = programmes
                ProgrammeCache.instance.putProgrammes(playlistId, id, effectiveStart, effectiveEnd, programmes)
            }
        }
        val deferred = if (loadEpg) missing.drop(64) else missing
        // Rows are built with the programmes known so far; deferred ids give rows with no
        // programmes of their own.
        val rows = buildRows(channels, prefetchedEpg, effectiveStart, effectiveEnd)
        return PreparedCategory(channels, rows, deferred)
    }

    /** The scheduled recordings by (playlist id, stream id), to mark them in the rows. */
    fun buildProgrammeChannelMap(): Map<Pair<Long, Int>, List<tv.mitalin.iptv.data.ScheduledRecording>> =
        tv.mitalin.iptv.data.RecordingStore(this).loadScheduled().groupBy { Pair(it.playlistId, it.streamId) }

    /** Rebuilds the rows of [prepared] with the programmes loaded so far. */
    fun buildRowsFromPrepared(
        requestIndex: Int,
        prepared: PreparedCategory,
        programmes: Map<String, List<EpgTimelineProgramme>>,
        epgQueriesStartedAt: Ref.IntRef,
    ): List<EpgRowData>? {
        // A stale request returns null; the rows use the current window lastFocusTime to
        // epgEndTime.
        if (requestIndex != activeLoadToken) return null
        return buildRows(prepared.channels, programmes, lastFocusTime, epgEndTime)
    }

    private fun buildRows(
        channels: List<Channel>,
        programmes: Map<String, List<EpgTimelineProgramme>>,
        windowStart: Long,
        windowEnd: Long,
    ): List<EpgRowData> {
      // The scheduled recordings are read once per build and not once per channel.
      val recordings = buildProgrammeChannelMap()
      return channels.map { channel ->
        val own = channel.tvgId?.takeIf { it.isNotEmpty() }?.let { programmes[it] }.orEmpty()
        // Gaps are filled over the window, so a row with no programmes still spans windowStart to
        // windowEnd.
        val filled = SupportUtils.fillProgrammeGaps(own, windowStart, windowEnd)
        // The channel's recordings are found by its (playlist id, stream id) and mark the filled
        // segments.
        EpgRowData(channel, windowStart, windowEnd, app.compat.StreamHelper.markRecordingSegments(channel, filled, recordings[Pair(channel.playlistId, channel.streamId)].orEmpty()))
      }
    }

    /** Shows the built rows: called by the row adapter once the rows have been submitted. */
    fun commitPreparedCategory(
        categoryId: String,
        prepared: PreparedCategory,
        category: Category?,
        preserveScrollPosition: Boolean,
        clearSearch: Boolean,
        windowSeconds: Long,
    ) {
        // The commit action gets the token current at this call and the inverse of clearSearch.
        app.home.channels.CategoryCommitAction(
            activeLoadToken, this, categoryId, prepared, category,
            preserveScrollPosition, !clearSearch, 0L,
        ).invoke()
        // Set after the commit, marking that channels have been shown at least once.
        hasLoadedChannels = true
        lastChannelLoadUptime = SystemClock.uptimeMillis()
    }

    /** Loads the programmes of the channels around [startIndex] that have none yet. */
    fun loadCategoryProgrammes(category: Category?, startIndex: Int) {
        // A null category returns without loading.
        category ?: return
        // The token is captured now, so the loader stops if another selection starts before it
        // finishes.
        val token = activeLoadToken
        lifecycleScope.launch {
            CategoryEpgLoader(this@TvHomeActivity, token, category.categoryId, startIndex, category, lastFocusTime, epgEndTime).load()
        }
    }

    /** Warms the channel cache of the categories next to the selected one. */
    suspend fun prefetchAdjacentCategories(categories: List<Category>, requestIndex: Int, start: Long, end: Long) {
        for (category in categories) {
            // Stops at the first category after the selection has changed.
            if (requestIndex != activeLoadToken) return
            // A failure for one category is ignored and the next one is still read.
            runCatching { viewModel.getCategoryChannels(category, false) }
        }
    }

    fun buildProgrammeMap(rows: List<EpgRowData>): Map<String, Pair<String, Float>> {
        val now = System.currentTimeMillis() / 1000
        val result = HashMap<String, Pair<String, Float>>()
        for (row in rows) {
            // Takes the segment with a programme that is airing now; rows with none are left out
            // of the map.
            val segment = row.segments.firstOrNull { now >= it.startUnix && now < it.endUnix && it.programme != null } ?: continue
            val programme = segment.programme ?: continue
            // At least 1 second, so a zero-length programme does not divide by zero.
            val span = (programme.endUnix - programme.startUnix).coerceAtLeast(1L)
            // Keyed "playlistId_streamId"; a programme from 20:00 to 21:00 at 20:15 gives 900 /
            // 3600 = 0.25.
            result["${row.channel.playlistId}_${row.channel.streamId}"] =
                Pair(programme.title, (now - programme.startUnix).toFloat() / span)
        }
        return result
    }

    fun buildGuideCells(rows: List<EpgRowData>): Map<String, Pair<String, Float>> = buildProgrammeMap(rows)

    /** Builds the ruler of half hours over the rows' window, and lets the rows scroll across that window. */
    fun buildTimeHeader() {
        // Limit in pixels = window minutes × pixels per minute: 48 hours is 2880 minutes, so 11520
        // at 4 px per minute; onCreate posts this call because it needs the rows' width.
        epgScrollController.setLimit(((epgEndTime - lastFocusTime) / 60f * epgRowAdapter.pixelsPerMinute).toInt(), recyclerEpgRows.width)
        val header = findViewById<LinearLayout>(R.id.home_time_header) ?: return
        header.removeAllViews()
        // Labels use 24-hour HH:mm in the device's default locale.
        val format = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
        var t = lastFocusTime
        // One cell per 1800 seconds: a 48-hour window gives 96 cells, each 30 minutes ×
        // pixelsPerMinute wide.
        while (t < epgEndTime) {
            header.addView((layoutInflater.inflate(R.layout.view_guide_time_header, header, false) as TextView).apply {
                // The window is in Unix seconds and Date takes milliseconds, hence the factor
                // 1000.
                text = format.format(java.util.Date(t * 1000))
                setTextColor(0xB3FFFFFF.toInt())
                textSize = 12f
            }, LinearLayout.LayoutParams((30 * epgRowAdapter.pixelsPerMinute).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT))
            t += 1800
        }
    }

    fun updateEpgTimelineZoom() {
        // Rebinds every row so the rows redraw at the adapter's current scale.
        epgRowAdapter.notifyItemRangeChanged(0, epgRowAdapter.itemCount)
    }

    /** Re-reads the guide of the shown category after an EPG sync. */
    fun refreshEpgRows() {
        // Runs only when an EPG sync has set the flag, and clears it so one sync leads to one
        // reload.
        if (!epgSyncPending) return
        epgSyncPending = false
        // Clears the whole programme cache, so the loader reads the synced programmes from the
        // database.
        ProgrammeCache.instance.clear()
        selectedCategory?.let { loadCategoryProgrammes(it, epgRowAdapter.focusedPosition) }
    }

    /** The guide offset of each channel in [category]: its group's EPG offset in minutes. */
    fun buildCategoryState(category: Category): app.home.channels.EpgOffsetLookup = { channel ->
        groupSettingsStore.getSettings(category.originalCategoryId.ifBlank { category.categoryId }, channel.playlistId).epgOffsetMinutes.toLong()
    }

    /** Fetches the provider's past programmes of [channel] for the shown day and redraws its row. */
    suspend fun loadPastEpg(
        focusTime: Long, categoryId: String, cell: Pair<Long, Int>, channel: Channel, row: app.epg2.EpgRowData,
        endTime: Long, nowSec: Long, offsetMinutes: Long,
    ) {
        // Nothing is loaded when the window's focus time is not before now.
        if (nowSec <= focusTime) return
        // Prefers the category the row adapter shows over the id passed in.
        app.home.channels.EpgRowUpdateTask(
            this, focusTime, epgRowAdapter.categoryKey ?: categoryId, cell, channel, row, endTime, nowSec, offsetMinutes,
        ).run()
    }

    /** The channel being moved while a group is reordered: its row is highlighted, the others redrawn plain. */
    fun updateReorderOverlay() {
        epgRowAdapter.notifyItemRangeChanged(0, epgRowAdapter.itemCount)
    }

    fun reloadCategory() {
        // Forces the reload from the source and keeps the preview playing.
        selectedCategory?.let { selectCategory(it, true, true, true) }
    }

    fun loadChannels() {
        lastChannelLoadUptime = SystemClock.uptimeMillis()
        // The current category reloads once the view model has reloaded.
        viewModel.reload { reloadCategory() }
    }

    fun refreshContent() = loadChannels()

    fun reloadHome(onDone: (() -> Unit)?) {
        // onDone runs after the category reload has been started.
        viewModel.reload { reloadCategory(); onDone?.invoke() }
    }

    fun scheduleRefresh() {
        pendingRefresh = true
    }

    /** Applies what changed while another screen was open. */
    fun refreshOnResume() {
        // Cleared first, so a refresh requested while this runs is kept for the next resume.
        pendingRefresh = false
        // Row titles read the stored names at bind (a rename saved by another screen changes no row).
        refreshVisibleRows(this)
        // Back from the player: the channel playing now (a zap may have left the group) is shown focused in its group.
        val playing = (PlaybackState.currentChannel ?: currentChannel)?.takeIf { isPlayerOpen }
        // A pending full reload goes first and replaces the selection of the playing channel.
        if (needsReload) {
            needsReload = false
            loadChannels()
        } else if (playing != null) {
            currentChannel = playing
            updateChannelSelection(playing)
            // Shows the playing channel's category with it focused; when no category holds it, the
            // current category reloads.
            viewModel.findCategory(selectedCategory?.categoryId, playing)?.let { selectCategory(it, playing) } ?: reloadCategory()
        } else {
            reloadCategory()
        }
    }

    /** Called by a settings screen once it has applied a change the home screen shows. */
    fun refreshWhenIdle() {
        // While at least RESUMED the refresh runs now; otherwise it waits for the next onResume.
        if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) refreshOnResume() else pendingRefresh = true
    }

    /** The guide window starts at the half hour before now. */
    fun loadChannelRows(
        category: Category,
        window: WindowBounds,
        focusChannel: Channel?,
        focusWindowStart: Long,
        reason: String,
        rebuildCategories: Boolean,
    ) {
        // The new window bounds replace the old ones before the header and rows are rebuilt.
        lastFocusTime = window.startUnix
        epgEndTime = window.endUnix
        dayOffset = window.pastHoursBack
        pendingChannel = focusChannel ?: pendingChannel
        // A focus channel also becomes the (playlist id, stream id) pair the loader focuses.
        focusChannel?.let { epgRefreshCallback = Pair(it.playlistId, it.streamId) }
        // The header is rebuilt before the selection, so it matches the new window.
        buildTimeHeader()
        // Forced selection keeps the preview playing; rebuildCategories decides whether the source
        // is reloaded.
        selectCategory(category, true, rebuildCategories, true)
    }

    // ── Focus ───────────────────────────────────────────────────────────────

    fun restoreFocus() {
        if (epgRowAdapter.rows.isNotEmpty()) {
            // With rows present, size - 1 is at least 0, so coerceIn keeps the position inside the
            // rows.
            epgRowAdapter.scrollToPosition(epgRowAdapter.focusedPosition.coerceIn(0, epgRowAdapter.rows.size - 1), 0)
        } else {
            setCategoryPanelVisible(true, true)
        }
    }

    fun focusRecentRow() = restoreFocus()

    /** True when focus at [view] is at the left edge of the guide rows. */
    fun returnToCategoriesOnEpgLeft(view: View, rows: RecyclerView): Boolean =
        isDescendantOf(view, rows) && !categoryPanelVisible

    fun detachPreDrawListener() {
        // Clears the saved id and makes both lists fully visible again.
        savedCategoryId = null
        recyclerEpgRows.alpha = 1f
        recyclerCategories.alpha = 1f
    }

    fun selectChannelRow(selectToken: Long, position: Int, attempt: Int, category: Category) {
        // Ignored when the adapter now shows another category, so a late request does not move
        // focus in the wrong rows.
        if (epgRowAdapter.categoryKey != category.categoryId) return
        epgRowAdapter.focusedPosition = position
        epgRowAdapter.scrollToPosition(position, attempt)
    }

    // ── Number entry and long presses ───────────────────────────────────────

    /** Digits typed so far; HomeActionRunnable id 5 tunes the row with that number. */
    val channelNumberBuffer = StringBuilder()
    private val channelNumberTask = HomeActionRunnable(this, 5)

    /** Each detector is active while its key is held; the matching task (ids 13, 14, 15) fires after the long-press delay. */
    var categoryLongPressDetector: Job = Job().apply { cancel() }
    var activeProfileStore: Job = Job().apply { cancel() }
    var backPressDetector: Job = Job().apply { cancel() }
    var categoryController: Runnable? = null
    var epgLongPressTask: Runnable? = null
    var backLongPressTask: Runnable? = null
    private var longPressStartMs = 0L

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The TV guide page's mapping of Settings -> Remote control goes first; an unmapped key goes on below.
        val button = remoteKeyMapper.getButtonName(event.keyCode)
        if (button != null && remoteKeyMapper.handleKey(event, "guide", button, "guide_long", { app.home.channels.RemoteKeyHandler(this, 0)(it) as Boolean }, { app.home.channels.RemoteKeyHandler(this, 1)(it) })) return true
        val code = event.keyCode
        val focus = currentFocus
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Digits typed into an EditText are left to it and do not start number entry.
            if (code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && focus !is android.widget.EditText) {
                // Key codes 0 to 9 are consecutive, so code minus KEYCODE_0 is the digit itself.
                channelNumberBuffer.append(code - KeyEvent.KEYCODE_0)
                channelNumberView?.text = channelNumberBuffer
                channelNumberView?.visibility = View.VISIBLE
                // Each digit restarts the 1.5-second wait: typing 1 then 2 within that time tunes
                // number 12.
                mainHandler.removeCallbacks(channelNumberTask)
                mainHandler.postDelayed(channelNumberTask, 1500L)
                return true
            }
            // The system's long-press timeout in milliseconds.
            val delay = android.view.ViewConfiguration.getLongPressTimeout().toLong()
            longPressStartMs = SystemClock.uptimeMillis()
            // Back comes first; OK on the category panel and OK in the guide rows each start their
            // own detector and task.
            when {
                code == KeyEvent.KEYCODE_BACK -> {
                    backPressDetector = Job()
                    backLongPressTask = HomeActionRunnable(this, 15).also { mainHandler.postDelayed(it, delay) }
                }
                (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) && focus != null &&
                    isDescendantOf(focus, findViewById(R.id.tv_category_panel)) -> {
                    categoryLongPressDetector = Job()
                    categoryController = HomeActionRunnable(this, 13).also { mainHandler.postDelayed(it, delay) }
                }
                (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) && focus != null &&
                    isDescendantOf(focus, recyclerEpgRows) -> {
                    activeProfileStore = Job()
                    epgLongPressTask = HomeActionRunnable(this, 14).also { mainHandler.postDelayed(it, delay) }
                }
            }
        } else if (event.action == KeyEvent.ACTION_UP) {
            // A press whose task already ran is consumed, so the short-press action does not follow it.
            val fired = (code == KeyEvent.KEYCODE_BACK && backPressDetector.isActive && backLongPressTask == null) ||
                (categoryLongPressDetector.isActive && categoryController == null) ||
                (activeProfileStore.isActive && epgLongPressTask == null)
            // Every key up cancels all three detectors and removes all three tasks, so no long
            // press outlives its key.
            backPressDetector.cancel(); categoryLongPressDetector.cancel(); activeProfileStore.cancel()
            backLongPressTask?.let { mainHandler.removeCallbacks(it) }; backLongPressTask = null
            categoryController?.let { mainHandler.removeCallbacks(it) }; categoryController = null
            epgLongPressTask?.let { mainHandler.removeCallbacks(it) }; epgLongPressTask = null
            // A fired long press consumes the up event, so the short-press action does not follow
            // it.
            if (fired) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Back held down: leave at once, without the exit confirmation. */
    fun handleBackLongPress() {
        // Releases the shared player before the activity finishes.
        PlaybackState.release(false)
        finish()
    }

    fun logLiveGuideReturn(reason: String) {
        android.util.Log.d("TvHomeActivity", "live guide return: $reason")
    }

    /** Leaves the group reorder of [pendingPlaylistId]: the rail's order of its groups is saved. */
    fun saveGroupOrder() {
        // Does nothing unless a group reorder is active.
        val playlistId = pendingPlaylistId ?: return
        // The saved order is the rail's current order for that playlist, leaving out headers and
        // the favourites pin and using the playlist group id when it is set.
        val ids = viewModel.currentCategories()
            .filter { it.playlistId == playlistId && !it.isHeader && !it.isFavouritesPin }
            .map { it.originalCategoryId.ifBlank { it.categoryId } }
        tv.mitalin.iptv.data.GroupOrderStore(this).saveLiveOrder(playlistId, ids)
        pendingPlaylistId = null
        // Records the change for account sync before the channels reload.
        tv.mitalin.iptv.data.AccountSyncManager.saveAccountChange(applicationContext)
        loadChannels()
    }

    /** Leaves the channel reorder of [currentCategory]: the highlight goes and the rows redraw plain. */
    fun closeCurrentCategory() {
        currentCategory = null
        // -1 means no row is being moved.
        epgRowIndex = -1
        epgRowAdapter.setHighlightedChannel(-1)
        updateReorderOverlay()
    }

    // ── Preview and playback ────────────────────────────────────────────────

    /** Shows [channel] and its programme in the preview card without tuning. */
    fun showPreview(channel: Channel, programme: EpgTimelineProgramme?) {
        pendingChannel = channel
        currentProgramme = programme
        // Shows the channel's display name, not the raw stream name.
        previewTitle.text = ChannelHelper.displayName(this, channel)
        val now = System.currentTimeMillis() / 1000
        // A programme already started is labelled "Now:"; a later one shows its start time; none
        // shows "No programme info".
        previewProgramme.text = programme?.let { "${if (it.startUnix <= now) "Now:" else app.epg2.EpgSharedState.timeFormat.format(java.util.Date(it.startUnix * 1000))} ${it.title}" } ?: "No programme info"
        // Next is the first programme in this channel's row starting at or after the shown
        // programme's end, or after now when there is none.
        val next = epgRowAdapter.rows.firstOrNull {
            it.channel.playlistId == channel.playlistId && it.channel.streamId == channel.streamId
        }?.segments?.firstOrNull { it.programme != null && it.startUnix >= (programme?.endUnix ?: now) }?.programme
        // An empty text hides "Next" when no later programme is known.
        previewNext.text = next?.let { "Next: ${it.title}" } ?: ""
    }

    /** Shows [channel] in the preview card and tunes the preview player to it. */
    fun updatePreview(channel: Channel, programme: EpgTimelineProgramme?) {
        showPreview(channel, programme)
        selectedChannel = channel
    }

    fun updatePreviewTypography(): Boolean {
        // The preview title is 18 sp scaled by the channel font size setting.
        val scale = appearanceSettings.fontScaleFor(appearanceSettings.getChannelsFontSize())
        previewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f * scale)
        // Always returns true.
        return true
    }

    /** Selects [channel] in the rows and starts its preview. */
    fun selectChannel(channel: Channel?) {
        if (channel == null) {
            // A null channel clears the view model's selection and starts no playback.
            viewModel.setSelection(null)
            return
        }
        selectedChannel = channel
        // The row adapter marks the channel by stream id and playlist id.
        epgRowAdapter.setSelectedChannel(channel.streamId, channel.playlistId)
        startPlayback(channel)
    }

    fun updateChannelSelection(channel: Channel) {
        selectedChannel = channel
        epgRowAdapter.setSelectedChannel(channel.streamId, channel.playlistId)
    }

    /** Makes [channel] the tuned one: the preview's channel and the ids the shared player is kept under. */
    private fun markTuned(channel: Channel) {
        currentChannel = channel
        PlaybackState.currentChannel = channel
        // rebindPlayback compares these two fields with the preview's channel before it takes the
        // player back.
        PlaybackState.lastPositionMs = channel.playlistId
        PlaybackState.lastErrorCode = channel.streamId
    }

    /** Tunes the preview player to [channel]. */
    fun startPlayback(channel: Channel) {
        markTuned(channel)
        // Live: no archive plays in the preview now.
        PlaybackState.mediaSessionHolder = null
        lastTuneTime = SystemClock.uptimeMillis()
        pendingCategoryId2 = channel.streamUrl
        playbackCategoryId = selectedCategory?.categoryId
        previewPlaybackStatus.visibility = View.GONE
        // Reuses the shared player, or creates it and stores it in PlaybackState for the
        // fullscreen player.
        val player = PlaybackState.player ?: tv.mitalin.iptv.util.PlayerFactory.createPlayer(this).also { PlaybackState.player = it }
        PlaybackState.attachPlayerView(player, pipPlayerView, null, false)
        // One recovery controller is created per shared player and kept in PlaybackState.
        val session = PlaybackState.playerListener ?: tv.mitalin.iptv.util.PlaybackRecoveryController(player).also { PlaybackState.playerListener = it }
        // onUserTuned is called before userTuneCount is read, so the token passed to the coroutine
        // belongs to this tune.
        session.onUserTuned()
        // The previous status binding is released before the new one is attached.
        cleanupCallback?.invoke()
        cleanupCallback = session.attachView(previewPlaybackStatus)
        val token = session.userTuneCount
        lifecycleScope.launch(
            block = ChannelPlaybackCoroutine(channel.streamUrl, this, channel, channel.streamId, channel.playlistId, session, token, player),
        )
        // Saves the selection even before playback has started.
        saveLastChannel(channel.playlistId, channel.streamId, epgRowAdapter.focusedPosition, selectedCategory)
        // The history write runs on the IO dispatcher.
        lifecycleScope.launch(Dispatchers.IO) { recordHistory(channel) }
    }

    fun prepareChannel(channel: Channel) = startPlayback(channel)

    /** Records [channel] as watched last, for the recent channels and last-channel keys. */
    private suspend fun recordHistory(channel: Channel) {
        val dao = AppDatabase.getInstance(this).channelHistoryDao()
        dao.upsert(
            ChannelHistoryEntity(
                uniqueId = "${channel.playlistId}-${channel.streamId}",
                playlistId = channel.playlistId,
                streamId = channel.streamId,
                name = channel.name,
                logoUrl = channel.logoUrl,
                categoryId = channel.categoryId,
                tvgId = channel.tvgId,
                tvArchive = channel.tvArchive,
                tvArchiveDuration = channel.tvArchiveDuration,
                streamUrl = channel.streamUrl,
                lastWatchedUnix = System.currentTimeMillis() / 1000,
            )
        )
        // Trims the history after each write.
        dao.pruneToLimit()
    }

    /** Keeps the selection so the next start restores it. */
    fun saveLastChannel(playlistId: Long, streamId: Int, position: Int, category: Category?) {
        // Without a category nothing is saved; with one, its id is saved even when no channel is
        // tuned.
        prefsManager.setLastSelectedCategoryId(category?.categoryId ?: return)
        val channel = currentChannel ?: return
        launchState.update(
            category.categoryId,
            channel,
            position,
            focusOnCategoryPanel = categoryPanelVisible,
            streamName = nameFormatter.getName(playlistId, streamId, channel.name),
            categoryName = category.categoryName.trim(),
            favouriteEpgId = channel.streamUrl.takeIf { it.isNotBlank() },
            channelName = channel.name,
            userAgent = playlistSettings.getSettings(playlistId).userAgent,
            rowNumber = position + 1,
        )
    }

    /**
     * Plays [channel]: the first press previews it, a press on the channel already previewed
     * opens it fullscreen.
     */
    fun playChannel(channel: Channel, programme: EpgTimelineProgramme? = null, preserveLastSelectedChannel: Boolean = false) {
        // Previewing means the same playlist and stream ids and a shared player in place.
        val previewing = currentChannel?.let { it.playlistId == channel.playlistId && it.streamId == channel.streamId } == true &&
            PlaybackState.player != null
        // A null programme keeps the one already shown.
        currentProgramme = programme ?: currentProgramme
        if (!previewing) {
            updatePreview(channel, programme)
            startPlayback(channel)
            // With preserveLastSelectedChannel false, a channel not yet previewed is tuned and
            // then opened fullscreen in this same call; only true stops after the preview.
            if (preserveLastSelectedChannel) return
        }
        currentChannel = channel
        launchPlayer()
    }

    fun playChannel(channel: Channel, keepPosition: Boolean, autoPlay: Boolean) {
        // With autoPlay false the channel is only tuned, and the preview card is not updated.
        if (autoPlay) playChannel(channel, null, keepPosition) else startPlayback(channel)
    }

    fun openChannel(channel: Channel) = playChannel(channel)

    fun tuneChannel(channel: Channel) = playChannel(channel)

    fun playChannelFromSource(channel: Channel) = playChannel(channel)

    /** Opens the current channel in the fullscreen player, handing over the preview player. */
    fun launchPlayer() {
        // Does nothing without a tuned channel.
        val channel = currentChannel ?: return
        val programme = currentProgramme
        // Both flags make onResume refresh the rows and take the shared player back.
        pendingRefresh = true
        isPlayerOpen = true
        // The player zaps up and down through the group shown (its rows, as sorted and filtered here).
        PlaybackState.channelList = epgRowAdapter.rows.map { it.channel }
        val intent = Intent(this, PlayerActivity::class.java).apply {
            // An archive URL kept in lastStreamUrl comes before the channel's live URL.
            putExtra("extra_stream_url", lastStreamUrl ?: channel.streamUrl)
            putExtra("extra_playlist_id", channel.playlistId)
            putExtra("extra_stream_id", channel.streamId)
            putExtra("extra_channel_name", ChannelHelper.displayName(this@TvHomeActivity, channel))
            putExtra("extra_channel_logo_url", ChannelHelper.resolveLogoUrl(this@TvHomeActivity, channel))
            putExtra("extra_category_name", selectedCategory?.categoryName?.trim())
            putExtra("extra_category_id", selectedCategory?.categoryId)
            // Tells the player whether a shared player exists to take over.
            putExtra("extra_use_shared_player", PlaybackState.player != null)
            // The preview plays an archive (playCatchUp): the player takes it as catch-up.
            putExtra("extra_is_timeshift", PlaybackState.mediaSessionHolder != null)
            putExtra("extra_user_agent", playlistSettings.getSettings(channel.playlistId).userAgent)
            if (programme != null) {
                putExtra("extra_programme_title", programme.title)
                putExtra("extra_programme_start_unix", programme.startUnix)
                putExtra("extra_programme_end_unix", programme.endUnix)
            }
        }
        startActivity(intent)
    }

    /** Plays the archive of [programme] on [channel]; the catch-up check comes first. */
    fun playCatchUp(channel: Channel, programme: EpgTimelineProgramme) {
        // Catch-up requires a valid entitlement; otherwise the upsell opens and nothing plays.
        if (!EntitlementManager(this).isEntitlementValid()) {
            DialogHelper.showPremiumUpsell(this, "Catch-up")
            return
        }
        lifecycleScope.launch { ArchivePlaybackCoroutine(this@TvHomeActivity, channel, programme).run() }
    }

    /** Plays the archive of [channel] from the programme airing at [startTime] (Unix seconds or ms). */
    fun startCatchUp(channel: Channel, startTime: Long) {
        // Values above 100,000,000,000 are taken as milliseconds: a 13-digit value is divided by
        // 1000, a 10-digit value is kept.
        val startUnix = if (startTime > 100_000_000_000L) startTime / 1000 else startTime
        val segment = epgRowAdapter.rows.firstOrNull {
            it.channel.playlistId == channel.playlistId && it.channel.streamId == channel.streamId
        }?.segments?.firstOrNull { startUnix >= it.startUnix && startUnix < it.endUnix }
        // With no matching segment, a programme with id 0 is made that runs one hour from the
        // start time.
        val programme = segment?.programme ?: EpgTimelineProgramme(
            0L, channel.tvgId.orEmpty(), channel.name, startUnix, startUnix + 3600L,
        )
        playCatchUp(channel, programme)
    }

    /** Back to live: drops the archive being played and retunes [channel]. */
    fun playCatchUp(channel: Channel) {
        // Clearing the archive makes startPlayback tune the channel live.
        PlaybackState.mediaSessionHolder = null
        startPlayback(channel)
    }

    /** Starts the resolved archive [refreshed] of [original] at [offset] ms. */
    fun playCatchUp(
        refreshed: tv.mitalin.iptv.data.CatchupPlayback,
        original: EpgTimelineProgramme,
        offset: Long,
        autoPlay: Boolean,
        playWhenReady: Boolean,
    ) {
        // A player is created and attached only when none exists; an existing player is used as it
        // is.
        val player = PlaybackState.player ?: tv.mitalin.iptv.util.PlayerFactory.createPlayer(this).also {
            PlaybackState.player = it
            PlaybackState.attachPlayerView(it, pipPlayerView, null, false)
        }
        // Makes sure a recovery controller exists for the player.
        PlaybackState.playerListener ?: tv.mitalin.iptv.util.PlaybackRecoveryController(player).also { PlaybackState.playerListener = it }
        // The archive's channel becomes the tuned one, as startPlayback makes it, so OK on its row opens the player on it.
        markTuned(refreshed.channel)
        // The archive playing, as home's seeking, the stall check and launchPlayer read it (its URL starts mediaPosition into the programme).
        PlaybackState.mediaSessionHolder = tv.mitalin.iptv.util.ArchiveItem(original, refreshed.channel, refreshed.mediaPositionSeconds * 1000L,
            refreshed.durationSeconds * 1000L, original.endUnix > System.currentTimeMillis() / 1000L)
        epgRowAdapter.setSelectedChannel(refreshed.channel.streamId, refreshed.channel.playlistId)
        PlaybackState.streamUrl = refreshed.url
        lastStreamUrl = refreshed.url
        player.setMediaItem(androidx.media3.common.MediaItem.fromUri(refreshed.url))
        player.prepare()
        // Seeks only when one of the two is positive: 120 seconds and an offset of 5000 ms give
        // 125000 ms.
        if (refreshed.initialPositionSeconds > 0 || offset > 0) player.seekTo(refreshed.initialPositionSeconds * 1000L + offset)
        // Plays when either flag is true.
        player.playWhenReady = playWhenReady || autoPlay
        updatePreview(refreshed.channel, original)
    }

    fun hasCatchup(channel: Channel): Boolean =
        channel.tvArchive == 1 && playlistSettings.getSettings(channel.playlistId).catchupMode != 1

    /** The categories the PIN has opened in this session, for catch-up lookups. */
    fun unlockedCategoriesForCatchup(): Set<String> = unlockedKeys

    /** Re-attaches the shared player to the preview when the fullscreen player returns it. */
    fun rebindPlayback() {
        val player = PlaybackState.player ?: return
        val channel = currentChannel ?: return
        // The player is taken back only when it still carries the preview channel's playlist and
        // stream ids.
        if (PlaybackState.lastPositionMs != channel.playlistId || PlaybackState.lastErrorCode != channel.streamId) return
        // Attaches only when the view does not already hold this player.
        if (pipPlayerView.player !== player) PlaybackState.attachPlayerView(player, pipPlayerView, null, false)
        isPlayerOpen = false
    }

    /** Plays the channel watched before the current one. */
    fun restoreLastChannel(openPlayer: Boolean = false, fromRemote: Boolean = false) {
        lifecycleScope.launch { app.home.channels.RestoreLastChannel(this@TvHomeActivity).restore() }
    }

    fun loadActiveProfile(force: Boolean) {
        // Re-reads the active profile from its preferences each time.
        activeProfile = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
        // TvHomeAction2 kind 11 runs when forced or when the profile differs from the one home was
        // built with.
        if (force || activeProfile != activeProfileName) TvHomeAction2(this, 11).invoke()
    }

    /**
     * Forces the switch when the given profile differs from the current name.
     */
    fun loadActiveProfile(profile: String) = loadActiveProfile(profile != activeProfileName)

    fun resetForProfileSwitch() = TvHomeAction2(this, 11).invoke()

    // ── Channel menu ────────────────────────────────────────────────────────

    /** The channel menu: each item runs [ChannelMenuAction] with its id. */
    fun showChannelOptions(channel: Channel, anchor: View?) {
        // Stores the channel and anchor for the PIN result when the channel-options PIN is needed.
        if (parentalPrefs.requiresPin("channel_options") && "channel_options" !in unlockedKeys) {
            pendingChannelOptions = Pair(channel, anchor)
            pinLauncher.launch(Intent(this, PinPromptActivity::class.java))
            return
        }
        // Eleven labels; the index of the chosen item is passed as the menu id.
        val labels = arrayOf(
            if (channel.isFavourite) getString(R.string.unmark_favourite) else getString(R.string.mark_favourite),
            "Add to group",
            "EPG assignment",
            "Channel info",
            getString(R.string.rename_channel),
            "Refresh logo",
            getString(R.string.set_reminder),
            "Open in organiser",
            getString(R.string.external_player),
            "Multiview",
            "Hide channel",
        )
        app.ui.AlertDialogBuilder(this).apply {
            setTitle(nameFormatter.getName(channel.playlistId, channel.streamId, channel.name))
            setItems(labels) { _, which ->
                if (which == labels.lastIndex) hideChannel(channel) else ChannelMenuAction(this@TvHomeActivity, channel, which).invoke()
            }
            show()
        }
    }

    /** Hides [channel] from its group (Manage groups and channels shows it again). */
    fun hideChannel(channel: Channel) {
        // Stores the hidden flag under the channel's playlist and stream ids.
        ChannelStateStore(this).setHidden(channel.playlistId, channel.streamId, true)
        tv.mitalin.iptv.data.LocalStoreRegistry.notifyChanged(applicationContext)
        Toast.makeText(this, "${nameFormatter.getName(channel.playlistId, channel.streamId, channel.name)} hidden", Toast.LENGTH_SHORT).show()
        // The category reloads so the hidden channel leaves the rows.
        reloadCategory()
    }

    fun openInExternalPlayer(channel: Channel) {
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(channel.streamUrl), "video/*")
        // startActivity throws when no app can handle the intent; the failure shows a toast
        // instead.
        runCatching { startActivity(Intent.createChooser(intent, getString(R.string.external_player))) }
            .onFailure { Toast.makeText(this, "No external player found.", Toast.LENGTH_SHORT).show() }
    }

    fun openMultiview(channel: Channel) {
        if (!EntitlementManager(this).isEntitlementValid()) {
            DialogHelper.showPremiumUpsell(this, "Multiview")
            return
        }
        pendingRefresh = true
        // The preview's player is released before multiview starts.
        PlaybackState.release(false)
        startActivity(MultiviewActivity.intent(this, channel.playlistId, channel.streamId))
    }

    fun openChannelOrganiser(playlistId: Long, categoryId: String, streamId: Int? = null) {
        // Set so home refreshes when the organiser returns.
        pendingRefresh = true
        channelOrganiserLauncher.launch(
            Intent(this, ChannelOrganiserActivity::class.java)
                .putExtra("extra_playlist_id", playlistId)
                .putExtra("extra_category_id", categoryId)
                .putExtra("extra_stream_id", streamId ?: -1)
        )
    }

    /** Opens a panel titled [title] over the home screen; [content] fills its frame. */
    fun showPanel(title: String, content: (FrameLayout, android.app.Dialog) -> Unit) {
        // Closes the previous panel first.
        pendingDialog?.dismiss()
        val frame = FrameLayout(this)
        val pad = dpToPx(16f)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.panel_emph_bg)
            setPadding(pad, pad, pad, pad)
            addView(TextView(this@TvHomeActivity).apply {
                text = title
                textSize = 20f
                setTextColor(android.graphics.Color.WHITE)
            })
            // Height 0 with weight 1 lets the frame take the space left under the title.
            addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        val dialog = android.app.Dialog(this, R.style.Theme_Mitalin_Dialog)
        dialog.setContentView(column)
        // 560 dp wide and as tall as the window.
        dialog.window?.setLayout(dpToPx(560f), ViewGroup.LayoutParams.MATCH_PARENT)
        pendingDialog = dialog
        dialog.show()
        // The content is added after the dialog is shown, into the frame already placed in it.
        content(frame, dialog)
    }

    /** The channels of one group, to show, hide, sort or move them; [focusKey] is the row to focus. */
    fun openGroupEditor(playlistId: Long, groupId: String, groupName: String, focusKey: String?) {
        // The favourites pin is handled by its group id "__favourites__".
        app.home.channels.GroupDialogLauncher.showChannelGroupDialog(
            ChannelStateStore(this), groupId == "__favourites__", null, this, channelListContainer, null,
            groupSettingsStore, playlistId, groupId, HashSet(), focusKey,
        )
    }

    /** Runs [action] when the channel's category is open, else after the PIN. */
    fun runIfChannelUnlocked(channel: Channel, action: () -> Unit) {
        val category = viewModel.findChannelCategory(channel)
        // Runs at once when the channel has no category, when its category is not locked, or when
        // the PIN has already opened it.
        if (category == null || !isLocked(category) || category.categoryId in unlockedKeys) {
            action()
        } else {
            // Kept for the PIN result; the action runs only after success.
            pendingPermissionAction = action
            pinLauncher.launch(Intent(this, PinPromptActivity::class.java))
        }
    }

    fun confirmRecording(channel: Channel, action: () -> Unit) {
        app.ui.AlertDialogBuilder(this).apply {
            setTitle(getString(R.string.record_programme))
            setMessage(channel.name)
            // Confirming still goes through the parental check before recording.
            setPositiveButton(getString(R.string.ok)) { _, _ -> runIfChannelUnlocked(channel, action) }
            setNegativeButton(getString(R.string.cancel), null)
            show()
        }
    }

    fun toggleRecording(channel: Channel, programme: EpgTimelineProgramme?) {
        // The ProgrammeAction is run as the action once the channel's category is open.
        runIfChannelUnlocked(channel, app.home.channels.ProgrammeAction(programme, channel, this))
    }

    fun handleLaunchIntent(intent: Intent?) {
        intent ?: return
        // A mutated search clears the current selection first.
        if (intent.getBooleanExtra("extra_search_mutated", false)) selectChannel(null)
        // A channel the phone remote asked for: shown in its group, and played fullscreen when asked.
        if (intent.getBooleanExtra("extra_remote_tune", false)) {
            // getAndSet(null) takes the pending tune once, so a repeated intent does not tune
            // again; any other object type ends the handling.
            val tune = app.remote.PairingStore.firstReference.getAndSet(null) as? app.remote.PendingRemoteLiveTune ?: return
            lifecycleScope.launch {
                val channel = viewModel.findChannel(tune.playlistId, tune.streamId) ?: return@launch
                // Prefers a category of the channel's playlist named as the remote asked;
                // otherwise the view model finds the channel's category.
                val category = viewModel.currentCategories().firstOrNull { it.categoryName == tune.preferredCategoryName && it.playlistId == channel.playlistId }
                    ?: viewModel.findCategoryForChannel(null, channel)
                if (category != null) selectCategory(category, channel)
                // Fullscreen goes through playChannel; otherwise the channel is only tuned in the
                // preview.
                if (tune.openFullscreen) playChannel(channel) else startPlayback(channel)
            }
        }
    }

    /** Speaks short confirmations through the accessibility service. */
    inner class Announcer {
        fun announceMessage(message: String) {
            // Does nothing while the activity has no window.
            window?.decorView?.announceForAccessibility(message)
        }
    }

    companion object {
        /** Unix seconds of the half hour at or before now. */
        @JvmStatic
        fun currentHalfHourSeconds(): Long {
            val now = System.currentTimeMillis() / 1000
            // Drops the seconds past the last half hour: 6100 gives 6100 - 700 = 5400.
            return now - now % 1800
        }

        /** True when [view] is [ancestor] or lies inside it. */
        @JvmStatic
        fun isDescendantOf(view: View?, ancestor: View?): Boolean {
            // A null ancestor contains nothing.
            if (ancestor == null) return false
            var current: View? = view
            while (current != null) {
                if (current === ancestor) return true
                // Walks up the parents until one is the ancestor or a parent is not a View.
                current = current.parent as? View
            }
            return false
        }

        /** A label and value row of the channel info dialog. */
        @JvmStatic
        fun createSectionHeader(context: Context, label: String, value: String): View =
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // 6 dp of padding above and below, converted with the context's display metrics.
                val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, context.resources.displayMetrics).toInt()
                setPadding(0, pad, 0, pad)
                addView(TextView(context).apply { text = label; setTextColor(0xB3FFFFFF.toInt()); textSize = 12f })
                addView(TextView(context).apply { text = value; setTextColor(Color.WHITE); textSize = 15f })
            }

        @JvmStatic
        fun loadCategoryProgrammes(activity: TvHomeActivity, category: Category?, startIndex: Int) =
            activity.loadCategoryProgrammes(category, startIndex)

        @JvmStatic
        fun scheduleEpgRefresh(activity: TvHomeActivity) {
            // Reloads programmes only when the pending category is the one shown.
            activity.pendingCategoryId?.let { id ->
                if (activity.selectedCategory?.categoryId == id) activity.loadCategoryProgrammes(activity.selectedCategory, activity.epgRowAdapter.focusedPosition)
            }
        }

        @JvmStatic
        fun playCatchUp(
            activity: TvHomeActivity,
            channel: tv.mitalin.iptv.data.CatchupPlayback,
            programme: EpgTimelineProgramme,
            offset: Long,
            isLive: Boolean,
            showOverlayOnStart: Boolean,
        ) = activity.playCatchUp(channel, programme, offset, autoPlay = true, playWhenReady = true)

        /** A programme that has ended plays from the archive; anything else tunes the channel. */
        @JvmStatic
        fun tuneToChannel(programme: EpgTimelineProgramme?, channel: Channel, activity: TvHomeActivity) {
            // A programme whose end is at or before now plays from the archive; a current or
            // future one, or none, goes to playChannel.
            if (programme != null && programme.endUnix <= System.currentTimeMillis() / 1000) activity.playCatchUp(channel, programme)
            else activity.playChannel(channel, programme)
        }

        @JvmStatic
        fun restoreFocus(activity: TvHomeActivity) = activity.restoreFocus()

        @JvmStatic
        fun returnToCategoryRail(activity: TvHomeActivity) = activity.setCategoryPanelVisible(true, true)

        /** Back on the home screen: a running preview stops, else the app goes to the background. */
        @JvmStatic
        fun stopPlaybackOrMinimise(activity: TvHomeActivity) {
            // A running preview is released and its selection cleared, so the next back press goes
            // to the background.
            if (PlaybackState.player != null) {
                PlaybackState.release(false)
                activity.currentChannel = null
                activity.epgRowAdapter.setSelectedChannel(-1, null)
            } else {
                // moveTaskToBack(true) moves the whole task to the background without finishing
                // the activity.
                activity.moveTaskToBack(true)
            }
        }

        @JvmStatic
        fun refreshVisibleRows(activity: TvHomeActivity) {
            // Rebinds every row so stored names and marks are read again.
            activity.epgRowAdapter.notifyItemRangeChanged(0, activity.epgRowAdapter.itemCount)
        }

        /** The categories the PIN has opened for [activity]. */
        @JvmStatic
        fun getUnlockedCategories(activity: TvHomeActivity): Set<String> = activity.unlockedKeys
    }
}
