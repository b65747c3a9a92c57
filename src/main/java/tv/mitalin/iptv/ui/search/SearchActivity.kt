/*
 * Runs the live TV search screen: the activity binds a search field, type and playlist chips, a
 * recent-searches list, a results list and a mini player, while its companion holds the search
 * pipeline and the caches that outlive one screen. The text watcher, the editor action listener
 * and the refresh action all receive the same Ref boxes, so they share the query, the filters, the
 * section counts and the scopes. A search loads the channel corpus once per screen, fills groups
 * and channels, then upcoming and catch-up programmes, and publishes after each stage while
 * caching each section per query, playlist and category. Cached corpora and results are dropped
 * through invalidateResultsCaches and clearEpgCache, and cacheGeneration is part of both cache
 * keys. Picking a result saves the query to history and hands off to the player screen, the live
 * TV home screen or archive playback.
 */
package tv.mitalin.iptv.ui.search

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ParentalGate
import app.host.HostActivity
import app.search.CatchupProgrammeSearch
import app.search.ChannelMenuDialog
import app.search.ChannelItem
import app.search.CorpusCacheKey
import app.search.DayHeaderItem
import app.search.EpgSyncReceiver
import app.search.GroupItem
import app.search.GroupSearch
import app.search.GuideKeyIndex
import app.search.GuideKeyIndexLoader
import app.search.IndexBundle
import app.search.LoadSearchHistoryCoroutine
import app.search.MatchedGroup
import app.search.PlayChannelAction
import app.search.PlayerViewRunnable
import app.search.PlaylistChipsLoader
import app.search.RecentSearch
import app.search.SaveSearchHistory
import app.search.SearchActivityAction
import app.search.SearchCacheKey
import app.search.SearchCategory
import app.search.SearchClickListener
import app.search.SearchDayKey
import app.search.SearchEditorActionListener
import app.search.SearchFocusListener
import app.search.SearchKeyHandler
import app.search.SearchKeyListener
import app.search.SearchPlaybackDetails
import app.search.SearchRefreshAction
import app.search.SearchResultHandler
import app.search.SearchResultGroups
import app.search.SearchResultsAdapter
import app.search.SearchRowsAdapter
import app.search.SearchRow
import app.search.SearchScope
import app.search.SearchTextWatcher
import app.search.SearchTimer
import app.search.TypeFilterClickListener
import app.search.UpcomingProgrammeSearch
import app.search.NowPlayingCoroutine
import app.search.loadSearchResults
import app.search.searchChannels
import app.dispatch.RemoteControlController
import app.ui.AppearanceHelper
import app.ui.VoiceSearchUtil
import app.epg2.ArchivePlaybackLauncher
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.NamedInstanceMap
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.PlaybackState

/**
 * Live TV search across the playlists the profile may use: channel groups, channels, upcoming
 * programmes and catch-up programmes, with type and playlist chips, recent searches and playback
 * of a result. The search itself runs in [runDebouncedSearch]; its state lives in the Ref boxes
 * below, which the listeners share.
 */
class SearchActivity : HostActivity() {
    /** Auto-rotate preview to fullscreen: the phone turned landscape opens the mini player's channel fullscreen. */
    val autoRotate by lazy {
        // Built lazily on first use from onResume or onPause, so the view hierarchy need not exist
        // yet. Each of the three callbacks builds a fresh SearchActivityAction with its own code.
        // The first two are cast to Boolean, so those actions must return a Boolean or the cast
        // throws.
        app.ui.AutoRotateController(this, app.ui.AutoRotateMode.TO_LANDSCAPE, { app.search.SearchActivityAction(this, 1).invoke() as Boolean },
            { app.search.SearchActivityAction(this, 0).invoke() as Boolean }, { app.search.SearchActivityAction(this, 2).invoke() })
    }

    override fun onPause() {
        // Deactivated before super.onPause so no rotation callback reaches the screen while it is
        // pausing; onResume activates it again.
        autoRotate.deactivate()
        super.onPause()
    }

    /**
     * Bound in setupScreen, which runs only after the parental gate lets it through, so any use
     * before that throws on an unset lateinit.
     */
    lateinit var searchInput: EditText
    /**
     * Set non-null in setupScreen by findViewById; setupScreen then dereferences it with !! when
     * it builds the text watcher.
     */
    var clearSearchButton: TextView? = null
    lateinit var searchStatus: TextView
    /**
     * Shown while loadSearchIndex loads the corpus and hidden again in finishIndexLoad.
     */
    var loadingIndicator: View? = null
    var titleView: TextView? = null
    /**
     * Despite the name, it is bound to the cast button, and its click goes to ClickHandler.
     */
    var themeToggle: ImageView? = null

    /** Recent searches, shown while the query is blank. */
    lateinit var resultsRecycler: RecyclerView
    /**
     * Drives resultsRecycler; performSearch fills it with RecentSearch rows when the query is
     * blank.
     */
    lateinit var resultsAdapter: SearchRowsAdapter

    /** The results of the current query. */
    lateinit var mobileResultsRecycler: RecyclerView
    /**
     * Drives mobileResultsRecycler; the search publish step receives it and fills it section by
     * section.
     */
    lateinit var mobileAdapter: SearchResultsAdapter

    /**
     * Holds one chip per SearchCategory, rebuilt from scratch by buildFilterChips each time the
     * counts change.
     */
    lateinit var typeChipsRow: LinearLayout
    var filterScroll: HorizontalScrollView? = null
    /**
     * Filled by updatePlaylistFilterVisibility; its scroll parent is shown only when more than one
     * playlist is visible.
     */
    var playlistChipRow: LinearLayout? = null
    var playlistFilterScroll: HorizontalScrollView? = null
    /**
     * Read-only alias of the type chip scroll view.
     */
    val categoryRow: View? get() = filterScroll
    /**
     * Read-only alias of the playlist chip scroll view.
     */
    val playlistRow: View? get() = playlistFilterScroll

    // The mini player: a result plays in the player screen, and on coming back it plays on here
    // with "Continue playback in Search" (onResume); a click opens the player screen again.
    var miniView: View? = null
    /**
     * Starts as the same view as miniView; onResume shows it or hides it, and attachSharedPlayer
     * gives it the shared player.
     */
    var playerView: PlayerView? = null
    var playerContainer: View? = null
    var nowPlayingTitle: TextView? = null
    var nowPlayingSubtitle: TextView? = null
    var playPauseButton: ImageView? = null
    var channelAdapter: RecyclerView.Adapter<*>? = null
    var onLayoutChanged: (() -> Unit)? = null
    var pendingPlayback = false
    var switchingPlaylist = false

    /**
     * Main-thread handler for the debounce runnable in scheduleSearch and the player view runnable
     * posted from onResume.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The one pending debounced search; performSearch, scheduleSearch and onDestroy remove it
     * before replacing or discarding it.
     */
    var pendingSearch: Runnable? = null
    /**
     * searchAction and onSearchDone both point at the same SearchRefreshAction built in
     * setupScreen, and both are invoked with false.
     */
    var searchAction: ((Boolean) -> Unit)? = null
    var onSearchDone: ((Boolean) -> Unit)? = null
    /**
     * The last query passed to performSearch, trimmed.
     */
    var lastQuery: String? = null
    /**
     * Written by both performSearch and runDebouncedSearch, so it always holds the scope of the
     * latest request, even if that request has not finished.
     */
    var currentQuery: SearchScope? = null
    var restoreRow: SearchRow? = null
    var focusedViewId = 0
    /**
     * Set by a type chip's focus listener to its column, and read by focusFilterRow so focus comes
     * back to the same chip.
     */
    var categoryFocusIndex = 0
    /**
     * The same as categoryFocusIndex, for the playlist chips and focusPlaylistRow.
     */
    var playlistFocusIndex = 0
    var searchMutated = false
    /**
     * When true, programme and catch-up searches need a three-character query instead of two.
     */
    var longQueryRequired = false

    /**
     * Typed as List<*>; readers filter it with filterIsInstance<PlaylistEntity> before use. It is
     * written both by setupScreen and by loadSearchIndex.
     */
    var activePlaylists: List<*> = emptyList<PlaylistEntity>()
    /**
     * Together with channelsLoaded and the identity of cachedSearchIndex.list, decides whether
     * loadSearchIndex can return without reloading.
     */
    var channels: List<Channel> = emptyList()
    var channelsLoaded = false
    /**
     * The NamedInstanceMap built with the last corpus; the same object goes into
     * cachedSearchIndex.
     */
    var currentFilterState: NamedInstanceMap? = null
    /**
     * Set by playChannel before playback starts; the results adapter uses it to mark the matching
     * row by playlistId and streamId. releasePlayback(true) clears it, so onResume then returns
     * early.
     */
    var currentChannel: Channel? = null
    var currentCategoryName: String = ""
    var currentProgramme: EpgProgrammeEntity? = null
    var nextProgramme: EpgProgrammeEntity? = null
    var pendingChannel: Channel? = null
    val expandedGroups = HashSet<String>()
    var recentSearchHistory: List<String> = emptyList()

    /** Finished sections of recent queries, kept for two minutes. */
    val resultCache = RemoteControlController(-1)

    /** Collapsed day headers of the programme and catch-up sections. */
    val collapsedDays = CollapsedDays()

    /** Cached live categories per playlist for the group search, dropped on playlist refresh. */
    val pendingHeaders = HashMap<Long, List<Category>>()
    var lastTickMillis = 0L

    // The boxes runDebouncedSearch and its listeners share.
    val searchJobRef = Ref.ObjectRef<Job?>()
    /**
     * Starts blank so the first chip build shows labels without counts.
     */
    val queryRef = Ref.ObjectRef<String>().apply { element = "" }
    /**
     * Null means all playlists; the playlist chips write a playlist id here.
     */
    val playlistFilterRef = Ref.ObjectRef<Long?>()
    /**
     * Starts at ALL; selectedCategory maps a null element back to ALL as well.
     */
    val typeFilterRef = Ref.ObjectRef<SearchCategory>().apply { element = SearchCategory.ALL }
    /**
     * The callback that redraws the results from the sections already found, without a new search;
     * toggleDay invokes it when a day is collapsed or expanded.
     */
    val republishRef = Ref.ObjectRef<(() -> Unit)?>()
    /**
     * This and the next three counts are the section sizes the type chips show; the ALL chip shows
     * their sum.
     */
    val lastGroupCount = Ref.IntRef()
    val lastChannelCount = Ref.IntRef()
    val lastProgrammeCount = Ref.IntRef()
    val lastCatchupCount = Ref.IntRef()
    /**
     * True when the programme list was cut at 300, so the chip shows a trailing plus.
     */
    val lastProgrammesCapped = Ref.BooleanRef()
    val lastCatchupCapped = Ref.BooleanRef()
    /**
     * Set when a search starts and cleared by clearSearchState.
     */
    val publishedScope = Ref.ObjectRef<SearchScope?>()
    /**
     * Set only after the last stage of a search has published, so it trails publishedScope while a
     * search runs.
     */
    val completedScope = Ref.ObjectRef<SearchScope?>()
    /**
     * True while loadSearchIndex runs; the finally step resets it even when the coroutine is
     * cancelled.
     */
    val isLoadingCorpus = Ref.BooleanRef()

    /**
     * A view over typeFilterRef, so assigning it changes what the next search and the chips read.
     */
    var selectedCategory: SearchCategory
        get() = typeFilterRef.element ?: SearchCategory.ALL
        set(value) { typeFilterRef.element = value }
    var currentFilter: SearchCategory
        get() = selectedCategory
        set(value) { selectedCategory = value }
    /**
     * A view over playlistFilterRef; activePlaylistId below is a second name for it.
     */
    var selectedPlaylistId: Long?
        get() = playlistFilterRef.element
        set(value) { playlistFilterRef.element = value }
    var activePlaylistId: Long?
        get() = selectedPlaylistId
        set(value) { selectedPlaylistId = value }

    /**
     * Registered once in setupScreen for the guide sync and playlist refresh broadcasts, and
     * unregistered in onDestroy.
     */
    private val epgSyncReceiver = EpgSyncReceiver(this)
    /**
     * Guards against registering the receiver twice and against unregistering it when it was never
     * registered.
     */
    private var receiverRegistered = false
    private var voiceLauncher: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate because activity result launchers must be registered before the
        // activity is started; setupScreen may run later, after the parental gate.
        voiceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), SearchResultHandler(this, 1))
        // The whole screen is built in the gate's callback; if access is not given, setupScreen
        // never runs and the lateinit views stay unset.
        ParentalGate.checkAccess(this, "live") { setupScreen() }
    }

    /** Binds the views, the listeners and the lists, then loads the playlists, chips and recent searches. */
    fun setupScreen() {
        setContentView(R.layout.activity_search)
        searchInput = findViewById(R.id.search_input)
        clearSearchButton = findViewById(R.id.btn_clear_search)
        searchStatus = findViewById(R.id.search_status)
        loadingIndicator = findViewById(R.id.search_loading)
        titleView = findViewById(R.id.search_title)
        // The click handler receives the button itself together with a code, and the button is
        // stored only when the layout has it.
        themeToggle = findViewById<ImageView>(R.id.btn_search_cast)?.also { it.setOnClickListener(app.cast.ClickHandler(this, 28, it)) }
        typeChipsRow = findViewById(R.id.search_type_chips)
        filterScroll = findViewById(R.id.search_type_scroll)
        playlistChipRow = findViewById(R.id.search_playlist_chips)
        playlistFilterScroll = findViewById(R.id.search_playlist_scroll)
        resultsRecycler = findViewById(R.id.search_recent_list)
        mobileResultsRecycler = findViewById(R.id.search_results_list)
        // Taken once here and passed to the chip builders, which scale padding and margins by it.
        val density = resources.displayMetrics.density
        val db = AppDatabase.getInstance(this)
        val profiles = ProfileRepository(this)
        // Resolves a theme attribute to a colour, using the second argument when the attribute is
        // missing; both adapters take it.
        val colors: (Int, Int) -> Int = { attr, fallback -> AppearanceHelper.resolveColor(this, attr, fallback) }

        // The third callback opens ChannelMenuDialog for a channel in a coroutine, and the sixth
        // puts a recent query back into the field. The remaining empty lambdas do nothing for this
        // list.
        resultsAdapter = SearchRowsAdapter(
            colors, {}, { channel -> lifecycleScope.launch { ChannelMenuDialog.show(this@SearchActivity, channel as Channel) } }, {}, {}, { query -> applyQueryText(query.toString()) },
            SearchActivityAction(this, -1), {}, {}, {}, {},
        )
        resultsRecycler.layoutManager = LinearLayoutManager(this)
        resultsRecycler.adapter = resultsAdapter

        // A group row may carry either a GroupItem or a bare MatchedGroup, so both are unwrapped.
        // Programme rows open through openProgramme with their id, title and times, and a channel
        // row counts as current when both playlistId and streamId match currentChannel.
        mobileAdapter = SearchResultsAdapter(
            colors,
            { item -> openGroup(if (item is GroupItem) item.group else item as MatchedGroup) },
            { item -> playChannel(this, (item as ChannelItem).channel) },
            { channel, programme -> openProgramme(this, channel, programme.id, programme.title, programme.startUnix, programme.endUnix) },
            { channel -> channel.playlistId == currentChannel?.playlistId && channel.streamId == currentChannel?.streamId },
            { showMoreProgrammes() },
            { header -> toggleDay(header) },
        )
        mobileResultsRecycler.layoutManager = LinearLayoutManager(this)
        mobileResultsRecycler.adapter = mobileAdapter
        playerView = findViewById(R.id.search_mini_player)
        miniView = playerView
        // A click on the mini player goes to SearchClickListener with code 0.
        miniView?.setOnClickListener(SearchClickListener(this, 0))

        // The refresh action, the text watcher and the editor action listener get the very same
        // Ref objects. Replacing any of these fields with a new Ref would silently split their
        // shared state.
        val refresh = SearchRefreshAction(
            searchJobRef, queryRef, playlistFilterRef, typeFilterRef, this, republishRef,
            lastGroupCount, lastChannelCount, lastProgrammeCount, lastCatchupCount,
            lastProgrammesCapped, lastCatchupCapped, mobileAdapter, publishedScope, completedScope,
            searchStatus, isLoadingCorpus, typeChipsRow, this, density, profiles, db, mobileResultsRecycler,
        )
        searchAction = refresh
        // Chip clicks and showMoreProgrammes use onSearchDone, while performSearch uses
        // searchAction, but both run this same object.
        onSearchDone = refresh
        searchInput.addTextChangedListener(
            SearchTextWatcher(
                clearSearchButton!!, queryRef, searchJobRef, playlistFilterRef, typeFilterRef, this, republishRef,
                lastGroupCount, lastChannelCount, lastProgrammeCount, lastCatchupCount,
                lastProgrammesCapped, lastCatchupCapped, mobileAdapter, publishedScope, completedScope,
                searchStatus, isLoadingCorpus, typeChipsRow, this, density, profiles, db, mobileResultsRecycler,
            )
        )
        searchInput.setOnEditorActionListener(
            SearchEditorActionListener(
                this, searchInput, searchJobRef, queryRef, playlistFilterRef, typeFilterRef, republishRef,
                lastGroupCount, lastChannelCount, lastProgrammeCount, lastCatchupCount,
                lastProgrammesCapped, lastCatchupCapped, mobileAdapter, publishedScope, completedScope,
                searchStatus, isLoadingCorpus, typeChipsRow, this, density, profiles, db, mobileResultsRecycler,
            )
        )
        // The search field and the clear button share the key listener class and differ only in
        // their code.
        searchInput.setOnKeyListener(SearchKeyListener(this, 0))
        clearSearchButton?.setOnKeyListener(SearchKeyListener(this, 1))
        clearSearchButton?.setOnFocusChangeListener(SearchFocusListener(this, 1))
        // Clearing goes through applyQueryText, so the recent searches come back at once.
        clearSearchButton?.setOnClickListener { applyQueryText("") }
        findViewById<View>(R.id.btn_voice_search)?.setOnClickListener(SearchClickListener(this, 1))

        // Built before any query exists, so every chip shows its bare label until the first search
        // publishes counts.
        buildFilterChips(
            queryRef, lastGroupCount, lastChannelCount, lastProgrammeCount, lastProgrammesCapped,
            lastCatchupCount, lastCatchupCapped, typeFilterRef, typeChipsRow, this, this, density,
        )
        // Starts on the recent-searches list with the hint text; the history loaded below may
        // replace the text.
        showResultsList(false)
        searchStatus.text = "Type above to search groups, channels & programmes"

        if (!receiverRegistered) {
            val filter = IntentFilter("tv.mitalin.iptv.action.EPG_SYNC_COMPLETE")
            filter.addAction("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE")
            // Not exported, so only broadcasts from this app reach the receiver.
            ContextCompat.registerReceiver(this, epgSyncReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }

        // The playlists are read on IO and then applied on the main thread. History, the corpus
        // and the guide full-text index follow in that order inside the same coroutine.
        lifecycleScope.launch {
            val playlists = withContext(Dispatchers.IO) { profiles.getVisiblePlaylists(db.playlistDao().getActivePlaylists()) }
            activePlaylists = playlists
            // The playlist chip row is only filled when there is a choice to make.
            if (playlists.size > 1) updatePlaylistFilterVisibility(this@SearchActivity)
            LoadSearchHistoryCoroutine(this@SearchActivity).run()
            loadSearchIndex()
            EpgSearchQueries.ensureFtsIndexAsync(this@SearchActivity)
        }
        // A blank extra is ignored; a non-blank one runs the search right away.
        intent.getStringExtra(EXTRA_QUERY)?.takeIf { it.isNotBlank() }?.let { applyQueryText(it) }
        searchInput.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // The false argument is passed on every resume.
        autoRotate.activate(false)
        val view = playerView ?: return
        // Nothing to restore unless a result was played from this screen.
        if (currentChannel == null) return
        // Back from the player screen: the channel plays on in the mini player as Settings -> Playback sets, else it stops.
        if (AccountPrefs(this).prefs.getBoolean("playback_continue_in_search", false) && PlaybackState.player != null) {
            view.visibility = View.VISIBLE
            // Posted, not run inline, so the player view is reattached after the current layout
            // pass.
            mainHandler.post(PlayerViewRunnable(this, view, 0))
        } else {
            view.visibility = View.GONE
            // Clears currentChannel, so later resumes return early until another result is played.
            releasePlayback(true)
        }
    }

    override fun onDestroy() {
        if (receiverRegistered) {
            // runCatching keeps onDestroy going if the receiver is already gone.
            runCatching { unregisterReceiver(epgSyncReceiver) }
            receiverRegistered = false
        }
        // Drops a debounced search still queued on the main looper, so it does not run on a
        // destroyed screen.
        pendingSearch?.let { mainHandler.removeCallbacks(it) }
        super.onDestroy()
    }

    /** The results list is shown for a query, the recent searches without one. */
    fun showResultsList(hasQuery: Boolean) {
        // Exactly one of the two lists is visible at any time.
        mobileResultsRecycler.visibility = if (hasQuery) View.VISIBLE else View.GONE
        resultsRecycler.visibility = if (hasQuery) View.GONE else View.VISIBLE
    }

    /** Searches for [query] at once; a blank query shows the recent searches. */
    fun performSearch(query: String) {
        // A pending debounced run is cancelled first, so an older text cannot run after this one.
        pendingSearch?.let { mainHandler.removeCallbacks(it) }
        pendingSearch = null
        queryRef.element = query
        lastQuery = query.trim()
        // Built from the trimmed text and the current playlist and type filters.
        currentQuery = buildQuery(query)
        if (query.isBlank()) {
            // A running search is cancelled so it cannot publish over the history list.
            searchJobRef.element?.cancel()
            showResultsList(false)
            resultsAdapter.submitRows(recentSearchHistory.map { RecentSearch(it) })
            searchStatus.visibility = View.VISIBLE
            // With no history yet, the hint text is shown instead of a heading.
            searchStatus.text = if (recentSearchHistory.isEmpty()) "Type above to search groups, channels & programmes" else "Recent searches"
            return
        }
        // Only non-blank queries reach the shared refresh action.
        searchAction?.invoke(false)
    }

    /** Runs [query] after a short pause; a newer call replaces a pending one. */
    fun scheduleSearch(query: String) {
        pendingSearch?.let { mainHandler.removeCallbacks(it) }
        // Each call captures its own text. For example, typing n, ne and new inside 300 ms runs
        // only the search for new.
        val runnable = Runnable { performSearch(query) }
        pendingSearch = runnable
        mainHandler.postDelayed(runnable, 300L)
    }

    /** Puts [text] in the search field, which runs the search through the text watcher. */
    fun applyQueryText(text: String) {
        searchInput.setText(text)
        // Puts the cursor at the end of the inserted text.
        searchInput.setSelection(text.length)
        // Runs at once and drops any debounced run still pending.
        performSearch(text)
    }

    /**
     * Trimmed, so queries that differ only in surrounding spaces give the same scope.
     */
    fun buildQuery(text: String): SearchScope = SearchScope(text.trim(), selectedPlaylistId, selectedCategory)

    /** Stores [query] at the top of the recent searches. */
    fun saveSearchHistory(query: String) {
        // Blank queries are never stored.
        if (query.isBlank()) return
        val dao = AppDatabase.getInstance(this).searchHistoryDao()
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // Stored under a trimmed, lower-case key with the text as typed. For example, "
                // News " and "news" share the key "news".
                SaveSearchHistory(dao, query.trim().lowercase(Locale.ROOT), query).run()
            }
            // History is reloaded only after the write has finished, so the new query is already
            // in the list.
            LoadSearchHistoryCoroutine(this@SearchActivity).run()
        }
    }

    /** Channels of every visible playlist, loaded once per screen and kept in [cachedSearchIndex]. */
    suspend fun loadSearchIndex(): List<Channel> {
        val cached = cachedSearchIndex
        // The reuse test is identity, not equality. cachedSearchIndex is shared by every instance,
        // so a new screen (channelsLoaded false) or a cache replaced elsewhere forces a reload.
        if (channelsLoaded && cached != null && cached.list === channels) return channels
        loadingIndicator?.visibility = View.VISIBLE
        isLoadingCorpus.element = true
        try {
            val db = AppDatabase.getInstance(this)
            val loaded = withContext(Dispatchers.IO) {
                val playlists = ProfileRepository(this@SearchActivity).getVisiblePlaylists(db.playlistDao().getActivePlaylists())
                activePlaylists = playlists
                val cache = ChannelCache.getInstance(this@SearchActivity)
                // The hidden group ids of each playlist, looked up by playlist id in the filter
                // below.
                val hidden = playlists.associate { it.id to PlaylistSettingsStore(this@SearchActivity).getSettings(it.id).hiddenGroupIds }
                playlists.flatMap { playlist ->
                    runCatching { cache.getChannelsOrFetch(playlist) }.getOrDefault(emptyList())
                        .filter { it.categoryId !in hidden[playlist.id].orEmpty() }
                        .map { if (it.playlistId == playlist.id) it else it.copy(playlistId = playlist.id) }
                }
            }
            channels = loaded
            channelsLoaded = true
            // The key takes the application's identity, the active profile, cacheGeneration and
            // the parental policy, so a change in any of them yields a different key.
            val key = CorpusCacheKey(
                System.identityHashCode(application), ProfileRepository(this).getActiveProfile(), cacheGeneration.get().toLong(),
                ParentalControl(this).activePolicy(), emptySet(), emptySet(), emptySet(), 0L,
            )
            val names = NamedInstanceMap()
            currentFilterState = names
            // indexChannels gives the guide-key lookup that belongs with this exact channel list.
            cachedSearchIndex = IndexBundle(key, loaded, names, indexChannels(loaded))
            return loaded
        } finally {
            // Runs on success, on failure and on cancellation alike, so the spinner and the
            // loading flag are always reset.
            finishIndexLoad()
        }
    }

    private fun finishIndexLoad() {
        isLoadingCorpus.element = false
        loadingIndicator?.visibility = View.GONE
    }

    /** Drops every cached result, so the next search reads the guide and the channels again. */
    fun invalidateResultsCaches() {
        // Unlike clearSearchState, this also drops the guide key index and the corpus, so the next
        // search reloads both.
        resultCache.clearCache()
        guideKeyIndex = null
        cachedSearchIndex = null
    }

    /** Forgets the shown results after a channel changed, keeping the query. */
    fun clearSearchState() {
        resultCache.clearCache()
        // Both scopes are nulled, so no search counts as published or complete until the next one
        // runs.
        publishedScope.element = null
        completedScope.element = null
    }

    /**
     * Delegates to the companion version, which also tries the key without its country prefix.
     */
    fun lookupCachedList(map: Map<String, List<Channel>>, tvgId: String): List<Channel>? =
        lookupCachedList(this, map, tvgId)

    /** The day header text: Today, Tomorrow, Yesterday or the full date. */
    fun formatDayLabel(
        startUnix: Long,
        dayFmt: SimpleDateFormat,
        titleFmt: SimpleDateFormat,
        today: String,
        tomorrow: String,
        yesterday: String,
    ): String {
        // startUnix is in seconds. The match is on dayFmt's text, so today, tomorrow and yesterday
        // must be formatted with the same dayFmt or no label matches.
        val date = Date(startUnix * 1000L)
        return when (dayFmt.format(date)) {
            today -> "Today"
            tomorrow -> "Tomorrow"
            yesterday -> "Yesterday"
            else -> titleFmt.format(date)
        }
    }

    /** Collapses or expands one day of the programme lists and redraws them. */
    fun toggleDay(header: Any) {
        // Anything that is not a DayHeaderItem is ignored.
        val day = header as? DayHeaderItem ?: return
        // The key holds the catch-up flag, so one label can be collapsed in the programme section
        // and open in the catch-up section.
        val key = SearchDayKey(day.isCatchup, day.label)
        // remove returns false when the key was absent, and the key is then added, so one call
        // flips the state.
        if (!collapsedDays.days.remove(key)) collapsedDays.days.add(key)
        // Redraws from the sections already found, without a new search.
        republishRef.element?.invoke()
    }

    /** The further-ahead row: searches the guide with the longer query rule lifted. */
    fun showMoreProgrammes() {
        // Does nothing when the programme filter is already on. The PROGRAMMES category also
        // changes the cache key, so its results are cached apart from the ALL results.
        if (selectedCategory != SearchCategory.PROGRAMMES) {
            selectedCategory = SearchCategory.PROGRAMMES
            onSearchDone?.invoke(false)
        }
    }

    /** Opens the live TV screen on [group]. */
    fun openGroup(group: MatchedGroup) {
        // Saved before leaving, so the query that led here shows up in the history.
        saveSearchHistory(searchInput.text?.toString().orEmpty())
        // REORDER_TO_FRONT brings an existing TvHomeActivity forward instead of stacking a new
        // one.
        startActivity(
            Intent(this, TvHomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("extra_playlist_id", group.playlistId)
                .putExtra("extra_category_id", group.categoryId)
                .putExtra("extra_category_name", group.categoryName)
        )
    }

    fun openChannel(channel: Channel) = playChannel(this, channel)

    /** Hands [channel] back to the screen that opened the search for a channel pick. */
    fun returnChannelResult(channel: Channel) {
        // The caller gets the playlist id and the stream id, the pair this screen uses to identify
        // a channel.
        setResult(RESULT_OK, Intent().putExtra("extra_playlist_id", channel.playlistId).putExtra("extra_stream_id", channel.streamId))
        finish()
    }

    fun showVoiceSearch() {
        // The recognized text goes through applyQueryText, just like a typed query.
        VoiceSearchUtil.startVoiceRecognition(this, voiceLauncher, searchInput, "Search channels and programmes") { text ->
            applyQueryText(text)
        }
    }

    /** Opens the player on the channel the mini preview shows. */
    fun launchPlayerActivity() {
        // Does nothing when nothing has been played from this screen.
        currentChannel?.let { playChannel(this, it) }
    }

    fun releasePlayback(clearChannel: Boolean) {
        // Releases the shared player, then detaches it from the mini view.
        PlaybackState.release(false)
        if (clearChannel) currentChannel = null
        playerView?.player = null
    }

    fun attachSharedPlayer(view: PlayerView) {
        // Leaves the view untouched when there is no shared player.
        val player = PlaybackState.player ?: return
        view.player = player
    }

    fun focusSearchInput(): Boolean = searchInput.requestFocus()

    /**
     * The index is clamped into the row. For example, index 7 with five chips focuses chip 4.
     * coerceAtLeast(0) keeps the range valid when the row is empty, and getChildAt then returns
     * null, which gives false.
     */
    fun focusFilterRow(): Boolean = typeChipsRow.getChildAt(categoryFocusIndex.coerceIn(0, (typeChipsRow.childCount - 1).coerceAtLeast(0)))?.requestFocus() ?: false

    fun focusPlaylistRow(): Boolean {
        val row = playlistChipRow ?: return false
        return row.getChildAt(playlistFocusIndex.coerceIn(0, (row.childCount - 1).coerceAtLeast(0)))?.requestFocus() ?: false
    }

    /** Moves focus down from the search field: to the chips, then to the first result. */
    fun focusTopRow(): Boolean = focusFilterRow() || focusResultRow(0)

    /** Focuses the row at [position] of the list on screen. */
    fun focusResultRow(position: Int): Boolean {
        // Works on whichever list is visible, so the same call works on the results and on the
        // history.
        val list = if (mobileResultsRecycler.visibility == View.VISIBLE) mobileResultsRecycler else resultsRecycler
        val count = list.adapter?.itemCount ?: 0
        if (position < 0 || position >= count) return false
        list.scrollToPosition(position)
        // A row that has not been laid out yet has no holder, and the list itself takes focus
        // instead.
        val holder = list.findViewHolderForAdapterPosition(position) ?: return list.requestFocus()
        return holder.itemView.requestFocus()
    }

    /**
     * Offset 0 puts the section's first row at the top of the list.
     */
    fun scrollToSection(position: Int) {
        (mobileResultsRecycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, 0)
    }

    fun refreshFilterCounts() {
        // Reads density fresh instead of using the value captured in setupScreen.
        buildFilterChips(
            queryRef, lastGroupCount, lastChannelCount, lastProgrammeCount, lastProgrammesCapped,
            lastCatchupCount, lastCatchupCapped, typeFilterRef, typeChipsRow, this, this, resources.displayMetrics.density,
        )
    }

    fun updateChipStyle(chip: TextView, active: Boolean, focused: Boolean) = applyChipState(chip, active, focused)

    /** Colours a filter chip: filled when active, outlined when focused, plain otherwise. */
    fun applyChipState(chip: TextView, active: Boolean, focused: Boolean) {
        // The corner is 16 dp. The stroke is 2 dp but never less than 1 px; at density 0.4 it
        // would come out as 0 px without the floor.
        val density = resources.displayMetrics.density
        chip.background = GradientDrawable().apply {
            cornerRadius = 16f * density
            setColor(if (active) 0xFF12313D.toInt() else 0xFF161921.toInt())
            setStroke((2 * density).toInt().coerceAtLeast(1), if (focused) 0xFF00E5FF.toInt() else if (active) 0x8800E5FF.toInt() else 0x33FFFFFF)
        }
        chip.setTextColor(if (active) 0xFF00E5FF.toInt() else 0xFFFFFFFF.toInt())
    }

    /**
     * Truncates. For example, 16 dp at density 1.5 gives 24 px, and 5 dp at 1.5 gives 7 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /** The collapsed days of the programme lists; a new query starts with every day expanded. */
    class CollapsedDays {
        // A LinkedHashSet keeps the days in the order they were collapsed.
        val days: MutableSet<SearchDayKey> = LinkedHashSet()
    }

    /**
     * Companion state is shared by every SearchActivity instance in the process and outlives any
     * one screen.
     */
    companion object {
        /**
         * Read by setupScreen; a non-blank value is searched at once.
         */
        const val EXTRA_QUERY = "extra_search_query"

        /** Scope of the search work that outlives one screen, such as the guide state wait. */
        @JvmField
        val searchScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /** Bumped when the guide tables change, so running searches can tell they are stale. */
        @JvmField
        val searchSequence = AtomicInteger()

        /** Bumped on every playlist refresh; part of the result cache scope. */
        @JvmField
        val cacheGeneration = AtomicInteger()

        /**
         * Cleared by clearEpgCache.
         */
        @Volatile
        @JvmStatic
        var cachedResults: SearchResultGroups? = null

        /** The channels of the last loaded search corpus and their guide-key index. */
        @Volatile
        @JvmStatic
        var cachedSearchIndex: IndexBundle? = null

        /**
         * Private, so only getOrBuildGuideKeyIndex fills it, and only invalidateResultsCaches and
         * clearEpgCache reset it.
         */
        @Volatile
        private var guideKeyIndex: GuideKeyIndex? = null

        @JvmStatic
        fun newIntent(context: Context): Intent = Intent(context, SearchActivity::class.java)

        /**
         * Another name for newIntent.
         */
        @JvmStatic
        fun search(context: Context): Intent = newIntent(context)

        /** Opens the search screen with [query] already entered. */
        @JvmStatic
        fun performSearch(activity: SearchActivity, query: String, time: Long, mode: Int) {
            // Only the query is used; time and mode are not read.
            activity.applyQueryText(query)
        }

        /**
         * One search: cancels the running one, waits [debounce] typing pauses out, then searches the
         * groups, channels, upcoming programmes and catch-up programmes of the chosen playlist and
         * type, publishing the sections as they finish.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun runDebouncedSearch(
            searchJob: Ref.ObjectRef<*>,
            currentQuery: Ref.ObjectRef<*>,
            selectedPlaylistFilter: Ref.ObjectRef<*>,
            selectedTypeFilter: Ref.ObjectRef<*>,
            activity: SearchActivity,
            republishMobileForCollapse: Ref.ObjectRef<*>,
            lastGroupCount: Ref.IntRef,
            lastChannelCount: Ref.IntRef,
            lastProgrammeCount: Ref.IntRef,
            lastCatchupCount: Ref.IntRef,
            lastProgrammesCapped: Ref.BooleanRef,
            lastCatchupCapped: Ref.BooleanRef,
            mobileAdapter: SearchResultsAdapter,
            publishedScope: Ref.ObjectRef<*>,
            completedScope: Ref.ObjectRef<*>,
            statusView: TextView,
            isLoadingCorpus: Ref.BooleanRef,
            typeChipsRow: LinearLayout,
            ctx: SearchActivity,
            scale: Float,
            profileManager: ProfileRepository,
            db: AppDatabase,
            recycler: RecyclerView,
            debounce: Boolean,
        ) {
            val jobRef = searchJob as Ref.ObjectRef<Job?>
            // The previous search is cancelled first, so only the newest query can publish.
            jobRef.element?.cancel()
            // A null or non-text query element counts as empty.
            val query = (currentQuery.element as? CharSequence)?.toString()?.trim().orEmpty()
            val playlistId = selectedPlaylistFilter.element as Long?
            val category = selectedTypeFilter.element as? SearchCategory ?: SearchCategory.ALL
            // The filters are read once, so a chip change during the search only takes effect on
            // the next call.
            val scope = SearchScope(query, playlistId, category)
            activity.currentQuery = scope
            // An empty query goes back to the recent-searches view instead of searching.
            if (query.isEmpty()) {
                activity.performSearch("")
                return
            }
            // The results list is shown and the scope marked published before the coroutine
            // starts, so the screen switches right away.
            activity.showResultsList(true)
            (publishedScope as Ref.ObjectRef<SearchScope?>).element = scope
            jobRef.element = activity.lifecycleScope.launch {
                // delay can be cancelled, so a keystroke inside the 250 ms cancels this job before
                // any work starts.
                if (debounce) delay(250L)
                val timer = SearchTimer(SystemClock.elapsedRealtime())
                statusView.visibility = View.VISIBLE
                statusView.text = "Searching\u2026"
                // Waits here for the corpus on first use; later calls on the same screen reuse it.
                val corpus = activity.loadSearchIndex()
                val playlists = activity.activePlaylists.filterIsInstance<PlaylistEntity>()
                // No playlist filter searches the whole corpus; otherwise only channels stamped
                // with that playlist id.
                val channels = if (playlistId == null) corpus else corpus.filter { it.playlistId == playlistId }
                // For example, the query ab is long enough unless longQueryRequired is set, while
                // a alone never searches programmes or catch-up.
                val queryLongEnough = query.length >= (if (activity.longQueryRequired) 3 else 2)
                val wantsGroups = category == SearchCategory.ALL || category == SearchCategory.GROUPS
                val wantsChannels = category == SearchCategory.ALL || category == SearchCategory.CHANNELS
                val wantsProgrammes = queryLongEnough && (category == SearchCategory.ALL || category == SearchCategory.PROGRAMMES)
                val wantsCatchup = queryLongEnough && (category == SearchCategory.ALL || category == SearchCategory.CATCH_UP)
                // Keyed by query, playlist, whether the category is PROGRAMMES, and
                // cacheGeneration. Entries for the ALL, GROUPS, CHANNELS and CATCH_UP categories
                // therefore share one entry.
                val cacheKey = SearchCacheKey(query, playlistId, category == SearchCategory.PROGRAMMES, cacheGeneration.get().toString())
                // A null section in the entry means it has not been searched yet for this key.
                val entry = activity.resultCache.getOrCreate(cacheKey)

                // Unwanted sections start empty; wanted ones start from the cache, or empty until
                // they are searched.
                val groupsRef = Ref.ObjectRef<List<MatchedGroup>>().apply { element = if (wantsGroups) entry.groups.orEmpty() else emptyList() }
                val channelsRef = Ref.ObjectRef<List<Channel>>().apply { element = if (wantsChannels) entry.channels.orEmpty() else emptyList() }
                val programmesRef = Ref.ObjectRef<List<Pair<Channel, EpgSearchProgramme>>>().apply { element = if (wantsProgrammes) entry.programmes.orEmpty() else emptyList() }
                val catchupRef = Ref.ObjectRef<List<Pair<Channel, EpgSearchProgramme>>>().apply { element = if (wantsCatchup) entry.catchupProgrammes.orEmpty() else emptyList() }
                val moreProgrammesRef = Ref.BooleanRef().apply { element = entry.moreProgrammes }
                val moreCatchupRef = Ref.BooleanRef().apply { element = entry.moreCatchup }
                val shownFilterRef = Ref.ObjectRef<SearchCategory?>()
                val rebuildRef = republishMobileForCollapse as Ref.ObjectRef<(() -> Unit)?>
                // A section is ready when it is not wanted or is already cached. For example, with
                // CHANNELS selected only channelsReady can start out false.
                var groupsReady = !wantsGroups || entry.groups != null
                var channelsReady = !wantsChannels || entry.channels != null
                var programmesReady = !wantsProgrammes || entry.programmes != null
                var catchupReady = !wantsCatchup || entry.catchupProgrammes != null

                // Each call republishes every section with the current readiness flags; the
                // complete flag marks the last call.
                suspend fun publish(complete: Boolean) {
                    loadSearchResults(
                        groupsRef, channelsRef, programmesRef, catchupRef, moreProgrammesRef, moreCatchupRef,
                        activity, timer, playlists.map { it.id }, playlists.associateBy { it.id },
                        !complete, category, rebuildRef, cacheKey,
                        lastGroupCount, groupsReady, lastChannelCount, channelsReady, programmesReady,
                        lastProgrammeCount, lastProgrammesCapped, catchupReady, lastCatchupCount, lastCatchupCapped,
                        mobileAdapter, shownFilterRef, category, recycler, statusView, queryLongEnough, query,
                        currentQuery, selectedTypeFilter, typeChipsRow, ctx, scale,
                        wantsProgrammes && !programmesReady, complete,
                    )
                }

                if (!groupsReady) {
                    // Found groups are saved to the cache entry at once, so a later search with
                    // the same key skips this step.
                    groupsRef.element = GroupSearch(this, query, activity, playlistId, playlists, channels, 200).search()
                    entry.groups = groupsRef.element
                    groupsReady = true
                }
                // Channel matching runs over the already filtered channel list.
                if (!channelsReady) {
                    channelsRef.element = activity.searchChannels(query, channels)
                    entry.channels = channelsRef.element
                    channelsReady = true
                }
                // Groups and channels show up before the slower guide searches start.
                publish(false)
                if (!programmesReady) {
                    // Searches upcoming programmes of the filtered channels; the timer is passed
                    // along.
                    val found = UpcomingProgrammeSearch(query, channels, false, db, timer, activity).run()
                    // One more than shown marks the list as capped.
                    moreProgrammesRef.element = found.size > 300
                    // For example, 301 hits keep the first 300 and set the more flag, so the chip
                    // shows 300+.
                    programmesRef.element = found.take(300)
                    entry.programmes = programmesRef.element
                    entry.moreProgrammes = moreProgrammesRef.element
                    programmesReady = true
                    // Upcoming programmes are published before the catch-up search starts.
                    publish(false)
                }
                if (!catchupReady) {
                    val found = CatchupProgrammeSearch(activity, db, query, channels, timer).search()
                    // The same 300 cap as above, and the capped list is what gets cached.
                    moreCatchupRef.element = found.size > 300
                    catchupRef.element = found.take(300)
                    entry.catchupProgrammes = catchupRef.element
                    entry.moreCatchup = moreCatchupRef.element
                    catchupReady = true
                }
                // The final publish passes complete as true, and only after it is the scope marked
                // complete.
                publish(true)
                (completedScope as Ref.ObjectRef<SearchScope?>).element = scope
                // Only the query length is passed to the timer.
                timer.finish("q=${query.length}", false)
            }
        }

        /** Same as [buildFilterChips]; called after each publish with the new counts. */
        @JvmStatic
        fun updateFilterChips(
            currentQuery: Ref.ObjectRef<*>,
            groupCount: Ref.IntRef,
            channelCount: Ref.IntRef,
            programmeCount: Ref.IntRef,
            programmesMore: Ref.BooleanRef,
            catchupCount: Ref.IntRef,
            catchupMore: Ref.BooleanRef,
            selectedTypeFilter: Ref.ObjectRef<*>,
            chipRow: LinearLayout,
            context: SearchActivity,
            activity: SearchActivity,
            density: Float,
        ) = buildFilterChips(
            currentQuery, groupCount, channelCount, programmeCount, programmesMore,
            catchupCount, catchupMore, selectedTypeFilter, chipRow, context, activity, density,
        )

        /** The type chips with the result count of each section, the selected one highlighted. */
        @JvmStatic
        fun buildFilterChips(
            currentQuery: Ref.ObjectRef<*>,
            lastGroupCount: Ref.IntRef,
            lastChannelCount: Ref.IntRef,
            lastProgrammeCount: Ref.IntRef,
            lastProgrammesCapped: Ref.BooleanRef,
            lastCatchupCount: Ref.IntRef,
            lastCatchupCapped: Ref.BooleanRef,
            selectedTypeFilter: Ref.ObjectRef<*>,
            typeChipsRow: LinearLayout,
            context: SearchActivity,
            activity: SearchActivity,
            density: Float,
        ) {
            // The row is rebuilt from scratch, so listeners and focus indexes always match the
            // current columns.
            typeChipsRow.removeAllViews()
            val hasQuery = (currentQuery.element as? CharSequence)?.isNotBlank() == true
            val selected = selectedTypeFilter.element as? SearchCategory ?: SearchCategory.ALL
            for ((column, category) in SearchCategory.values().withIndex()) {
                val count = when (category) {
                    // ALL shows the sum of the four sections. For example, 3 groups, 5 channels,
                    // 300 programmes and 0 catch-up give All (308), with no plus even when a
                    // section is capped.
                    SearchCategory.ALL -> lastGroupCount.element + lastChannelCount.element + lastProgrammeCount.element + lastCatchupCount.element
                    SearchCategory.GROUPS -> lastGroupCount.element
                    SearchCategory.CHANNELS -> lastChannelCount.element
                    SearchCategory.PROGRAMMES -> lastProgrammeCount.element
                    SearchCategory.CATCH_UP -> lastCatchupCount.element
                }
                val capped = (category == SearchCategory.PROGRAMMES && lastProgrammesCapped.element) ||
                    (category == SearchCategory.CATCH_UP && lastCatchupCapped.element)
                val chip = TextView(context).apply {
                    // With a blank query the chips show bare labels; with a query, the count and a
                    // plus when capped.
                    text = if (hasQuery) "${category.label} ($count${if (capped) "+" else ""})" else category.label
                    textSize = 12.5f
                    gravity = Gravity.CENTER
                    isFocusable = true
                    isClickable = true
                    val h = (14 * density).toInt(); val v = (7 * density).toInt()
                    setPadding(h, v, h, v)
                    // Only the chip of the selected category is drawn as active here.
                    activity.applyChipState(this, category == selected, false)
                    setOnFocusChangeListener { view, hasFocus ->
                        if (hasFocus) activity.categoryFocusIndex = column
                        // The active state is read again on each focus change, so a chip stays
                        // correct after the filter changes without a rebuild.
                        activity.applyChipState(view as TextView, activity.selectedCategory == category, hasFocus)
                    }
                    // The key handler knows its column and its row, so it can move focus between
                    // chips.
                    setOnKeyListener(SearchKeyHandler(activity, column, typeChipsRow, 0))
                    @Suppress("UNCHECKED_CAST")
                    setOnClickListener(
                        TypeFilterClickListener(
                            selectedTypeFilter as Ref.ObjectRef<Any?>, category, activity, currentQuery as Ref.ObjectRef<String>,
                            lastGroupCount, lastChannelCount, lastProgrammeCount, lastProgrammesCapped,
                            lastCatchupCount, lastCatchupCapped, typeChipsRow, context, density,
                        )
                    )
                }
                // Each chip gets an 8 dp end margin.
                typeChipsRow.addView(chip, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * density).toInt() })
            }
        }

        /** Shows the playlist chips row and fills it with the visible playlists. */
        @JvmStatic
        fun updatePlaylistFilterVisibility(activity: SearchActivity) {
            val playlists = activity.activePlaylists.filterIsInstance<PlaylistEntity>()
            val scroll = activity.playlistFilterScroll ?: return
            val row = activity.playlistChipRow ?: return
            // With one playlist or none, the row is hidden and left as it was.
            scroll.visibility = if (playlists.size > 1) View.VISIBLE else View.GONE
            if (playlists.size <= 1) return
            val density = activity.resources.displayMetrics.density
            row.removeAllViews()
            // A leading null entry stands for All Playlists, so the chip index is one more than
            // the playlist index.
            val ids = listOf<Long?>(null) + playlists.map { it.id }
            for ((index, id) in ids.withIndex()) {
                val chip = TextView(activity).apply {
                    // first cannot fail here, because every id comes from the same playlists list.
                    text = if (id == null) "All Playlists" else playlists.first { it.id == id }.label
                    textSize = 12.5f
                    // The playlist id, or null for All Playlists, is stored on the chip view.
                    tag = id
                    isFocusable = true
                    isClickable = true
                    val h = (14 * density).toInt(); val v = (7 * density).toInt()
                    setPadding(h, v, h, v)
                    styleFilterChip(activity, density, this, activity.selectedPlaylistId == id)
                    setOnFocusChangeListener { view, hasFocus ->
                        if (hasFocus) activity.playlistFocusIndex = index
                        activity.applyChipState(view as TextView, activity.selectedPlaylistId == id, hasFocus)
                    }
                    setOnClickListener {
                        // Clicking the selected chip does nothing. Otherwise the row is rebuilt to
                        // restyle every chip, then the search runs again with the new playlist.
                        if (activity.selectedPlaylistId != id) {
                            activity.selectedPlaylistId = id
                            updatePlaylistFilterVisibility(activity)
                            activity.onSearchDone?.invoke(false)
                        }
                    }
                }
                row.addView(chip, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * density).toInt() })
            }
        }

        @JvmStatic
        fun styleFilterChip(activity: SearchActivity, density: Float, chip: TextView, selected: Boolean) =
            activity.applyChipState(chip, selected, false)

        /** Places the search pane beside the live TV pane on wide touch screens. */
        @JvmStatic
        fun updateMobileSearchPaneLayout(
            activity: SearchActivity,
            frame: FrameLayout,
            liveTvPane: LinearLayout,
            searchPane: LinearLayout,
            paneWidth: Float,
            host: SearchActivity,
        ) {
            // The frame has no width before its first layout, and the panes are left alone until
            // then.
            val width = frame.width
            if (width <= 0) return
            // For example, a 1000 px frame with paneWidth 0.4 gives the search pane 400 px on the
            // right and the live TV pane 600 px on the left.
            val searchWidth = (width * paneWidth).toInt()
            // Both panes must have FrameLayout.LayoutParams, or these casts throw.
            searchPane.layoutParams = (searchPane.layoutParams as FrameLayout.LayoutParams).apply {
                this.width = searchWidth
                gravity = Gravity.END
            }
            liveTvPane.layoutParams = (liveTvPane.layoutParams as FrameLayout.LayoutParams).apply {
                this.width = width - searchWidth
                gravity = Gravity.START
            }
        }

        @JvmStatic
        fun furtherAheadText(activity: SearchActivity, hasAny: Boolean): String =
            if (hasAny) "Searching further ahead\u2026" else "Searching the guide\u2026"

        /** A small two-line header of the channel menu: a label and its value. */
        @JvmStatic
        fun createSectionHeader(activity: SearchActivity, label: String, value: String): View =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // The padding is 16 dp on the sides, 8 dp on top and 4 dp below.
                setPadding(activity.dpToPx(16), activity.dpToPx(8), activity.dpToPx(16), activity.dpToPx(4))
                addView(TextView(activity).apply {
                    text = label
                    textSize = 12f
                    setTextColor(0xB3FFFFFF.toInt())
                })
                addView(TextView(activity).apply {
                    text = value
                    textSize = 15f
                    setTextColor(0xFFFFFFFF.toInt())
                })
            }

        @JvmStatic
        fun addChannelForKey(map: HashMap<String, MutableList<Channel>>, key: String, channel: Channel) {
            // A new key gets a list sized for one channel, since most keys map to a single
            // channel.
            val list = map.getOrPut(key) { ArrayList(1) }
            // A channel is added once per key; duplicates are found by playlistId and streamId
            // with a linear scan.
            if (list.none { it.playlistId == channel.playlistId && it.streamId == channel.streamId }) list.add(channel)
        }

        /**
         * A guide key without its country prefix, compared without case: "uk:bbc1" and "UK.bbc1"
         * give "bbc1". Null when the key has no such prefix.
         */
        @JvmStatic
        fun epgCacheStripTvgPrefixCi(key: String): String? {
            // Trimmed and lower-cased before matching, so the result is always lower case.
            val lower = key.trim().lowercase(Locale.ROOT)
            // Needs two or three letters and then a colon, dot or bar. For example, news.channel
            // gives null because "news" has four letters, and uk.bbc.one gives "bbc.one".
            val match = Regex("^[a-z]{2,3}[:.|]\\s*(.+)$").find(lower) ?: return null
            // A prefix with nothing after it gives null, and spaces right after the separator are
            // skipped.
            return match.groupValues[1].takeIf { it.isNotBlank() }
        }

        /**
         * Another name for epgCacheStripTvgPrefixCi.
         */
        @JvmStatic
        fun canonicalGuideKey(guideKey: String): String? = epgCacheStripTvgPrefixCi(guideKey)

        /** The channels of a guide key: by the key itself, else by the key without its prefix. */
        @JvmStatic
        fun lookupCachedList(activity: SearchActivity, map: Map<String, List<Channel>>, tvgId: String): List<Channel>? {
            // Looks up the trimmed, lower-case key first, then the stripped key, matching how
            // indexChannels files channels under both.
            val key = tvgId.trim().lowercase(Locale.ROOT)
            return map[key] ?: epgCacheStripTvgPrefixCi(key)?.let { map[it] }
        }

        /** The guide's channel keys, loaded once and kept until the guide changes. */
        @JvmStatic
        suspend fun getOrBuildGuideKeyIndex(db: AppDatabase, activity: SearchActivity): GuideKeyIndex? {
            // Only a non-null index is kept, so a load that returns null is tried again on the
            // next call.
            guideKeyIndex?.let { return it }
            val built = GuideKeyIndexLoader(db).load()
            // Stays cached until invalidateResultsCaches or clearEpgCache resets it.
            guideKeyIndex = built
            return built
        }

        /** The guide keys of the search keys, or null when the guide keys cannot be read. */
        @JvmStatic
        suspend fun collectChannelsForKeys(activity: SearchActivity, db: AppDatabase, keys: Collection<String>): List<String>? {
            val index = getOrBuildGuideKeyIndex(db, activity) ?: return null
            // A LinkedHashSet drops keys found twice and keeps the order in which they were found.
            val out = LinkedHashSet<String>()
            for (key in keys) {
                // Each key is looked up as given, not lower-cased, in the full-key map, then its
                // stripped form in the stripped map.
                index.schedule[key]?.let { out.addAll(it) }
                epgCacheStripTvgPrefixCi(key)?.let { index.stripped[it] }?.let { out.addAll(it) }
            }
            return out.toList()
        }

        /** The channels of [channels] by lower-case guide key, with every raw key and every lower-case key. */
        @JvmStatic
        fun indexChannels(channels: List<Channel>): SearchResultGroups {
            val byKey = HashMap<String, MutableList<Channel>>()
            val seen = LinkedHashSet<String>()
            val pinned = LinkedHashSet<String>()
            for (channel in channels) {
                // Both the tvgId and the raw tvgId are indexed; null or blank ids are skipped.
                for (raw in listOfNotNull(channel.tvgId, channel.rawTvgId)) {
                    val trimmed = raw.trim()
                    if (trimmed.isEmpty()) continue
                    // seen gets the trimmed id as written; pinned and byKey get it in lower case.
                    seen.add(trimmed)
                    val key = trimmed.lowercase(Locale.ROOT)
                    pinned.add(key)
                    // For example, the id "UK:BBC1" is stored under "uk:bbc1" and under "bbc1", so
                    // lookups by either form find the channel.
                    addChannelForKey(byKey, key, channel)
                    epgCacheStripTvgPrefixCi(key)?.let { addChannelForKey(byKey, it, channel) }
                }
            }
            // Exposes the mutable lists under a read-only list type; the cast is unchecked.
            @Suppress("UNCHECKED_CAST")
            return SearchResultGroups(byKey as HashMap<String, List<Channel>>, seen, pinned)
        }

        @JvmStatic
        suspend fun loadSearchIndex(activity: SearchActivity): List<Channel> = activity.loadSearchIndex()

        /** Drops the guide caches after an EPG sync. */
        @JvmStatic
        fun clearEpgCache() {
            // Drops the guide index and the cached results; the sequence bump lets searches
            // already running tell they are stale.
            guideKeyIndex = null
            cachedResults = null
            searchSequence.incrementAndGet()
        }

        /** Builds the guide key index in the background, so the first search does not wait for it. */
        @JvmStatic
        suspend fun awaitEpgGuideState(db: AppDatabase, activity: SearchActivity) {
            // Only builds and caches the index; the result is not used here.
            getOrBuildGuideKeyIndex(db, activity)
        }

        /**
         * The stream URL, user agent, headers, category label and the now and next programme of
         * [channel]; portal channels get a fresh link first.
         */
        @JvmStatic
        suspend fun resolvePlaybackInfo(activity: SearchActivity, channel: Channel): SearchPlaybackDetails {
            val db = AppDatabase.getInstance(activity)
            val playlist = withContext(Dispatchers.IO) { db.playlistDao().getById(channel.playlistId) }
            // The playlist's own user agent is used, or a fixed default when the playlist is not
            // found.
            val userAgent = playlist?.let { PlaylistSettingsStore(activity).getSettings(it.id).userAgent } ?: "IPTVSmartersPro"
            // The category label and the now and next programmes are read on IO.
            val (label, now, next) = withContext(Dispatchers.IO) { NowPlayingCoroutine(activity, channel).run() }
            val headers = ChannelHelper.buildRequestHeaders(userAgent, channel.streamUrl, true)
            // The stream URL is passed on as the channel has it; the fifth field is always null
            // here.
            return SearchPlaybackDetails(channel, channel.streamUrl, userAgent, headers, null, label, now, next)
        }

        /** Plays [channel] in the player screen and remembers the query that found it. */
        @JvmStatic
        fun playChannel(activity: SearchActivity, channel: Channel) {
            // The query is saved before playing, so it reaches the history even if playback fails.
            activity.saveSearchHistory(activity.searchInput.text?.toString().orEmpty())
            // Set before the coroutine starts, so the results list and onResume already see this
            // channel.
            activity.currentChannel = channel
            activity.lifecycleScope.launch { PlayChannelAction(activity, channel).run() }
        }

        /** A catch-up programme plays from the archive; a programme on now or still to come plays its channel. */
        @JvmStatic
        fun openProgramme(
            searchActivity: SearchActivity,
            channel: Channel,
            programmeId: Long,
            title: String,
            startUnix: Long,
            endUnix: Long,
        ) {
            // Compared in seconds. For example, at 1000 a programme from 900 to 1100 is still on
            // and plays live, while one from 800 to 950 plays from the archive.
            val now = System.currentTimeMillis() / 1000L
            if (endUnix > now) {
                playChannel(searchActivity, channel)
                return
            }
            searchActivity.saveSearchHistory(searchActivity.searchInput.text?.toString().orEmpty())
            // The guide key is the channel's tvgId, else its raw tvgId.
            val programme = EpgTimelineProgramme(programmeId, channel.tvgId ?: channel.rawTvgId ?: "", title, startUnix, endUnix)
            searchActivity.lifecycleScope.launch {
                // Launched on the activity's lifecycle scope, so it stops when the screen is
                // destroyed.
                ArchivePlaybackLauncher(searchActivity, { emptySet() }, channel, programme, true).launch()
            }
        }
    }
}
