/*
 * Runs a media-server home screen: a Continue Watching row, an Up Next row and one row per server
 * library, a chip strip of those libraries, a paged grid for one library, and a hero panel
 * describing the focused card. After onCreate's setup, loadContent binds the hero views and
 * reloadServers records the server-list signature, seeds rowsByKey from cachedState and calls
 * refresh, which loads rows in a lifecycleScope coroutine. renderRows merges the row fields into
 * homeAdapter. openCategory swaps the rows for the grid and pages it through
 * loadMoreCategoryItems, and closeCategory swaps back. The companion builds the intents for the
 * detail and streams screens, and it throttles focus actions through previewDelayHandler.
 */
package tv.mitalin.iptv.ui.server

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.BackPressHandler
import app.addon.ui.BrowseRow
import app.addon.ui.CardRowAdapter
import app.addon.ui.CatalogAdapter
import app.addon.ui.ContentMenuBuilder
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
import app.host.HostActivity
import app.server.browse.HeroLogoListener
import app.server.browse.HomeRowClickLambda
import app.server.browse.NavigationKeyListener
import app.server.browse.RefreshHomeRowsCoroutine
import app.server.browse.ServerConfigKeyFunction
import app.server.browse.ServersBrowseFocusRunnable
import app.server.browse.ServersBrowseLambda
import app.server.browse.applyContinueWatchingRows
import app.server.browse.loadContinueWatching
import app.ui.AppearanceHelper
import coil.load
import com.google.common.util.concurrent.PollingRunnable
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.server.ServerStore
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

/**
 * Browses the libraries of the connected media servers (Jellyfin, Emby, Plex): one row per library
 * with its newest items, Continue Watching from the local resume points, and a grid of a whole
 * library. The screen is wired by ServersBrowseLambda kind 6; items open the add-on detail and
 * streams screens, which resolve server ids through ServerRepository.
 */
class ServersBrowseActivity : HostActivity() {

    /**
     * onResume looks for a changed server list only once this is true; isLoaded exposes the same
     * flag.
     */
    var uiInitialized = false
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException; serverSignature reads store and refresh reads repo
     * directly, so neither may run before setup.
     */
    lateinit var store: ServerStore
    lateinit var repo: ServerRepository
    lateinit var layout: AddonLayoutStore
    lateinit var homeAdapter: CardRowAdapter
    lateinit var categoryGridAdapter: CatalogAdapter
    lateinit var contentMenu: ContentMenuBuilder
    lateinit var recyclerRows: RecyclerView
    lateinit var recyclerCategoryGrid: RecyclerView
    lateinit var episodeTitle: TextView
    /**
     * Each shown use of these nullable views goes through ?. or an early return, so a layout
     * without one of them just skips that step.
     */
    var categoryList: LinearLayout? = null
    var centerLoading: View? = null
    var logoIcon: View? = null
    var searchIcon: View? = null
    var navHome: View? = null
    var navMovies: View? = null
    var navSeries: View? = null
    var navFavorites: View? = null
    var navHistory: View? = null
    var navSettings: View? = null
    var loadingBar: View? = null
    var loadingText: TextView? = null
    var breadcrumb: TextView? = null
    var scrollRow: HorizontalScrollView? = null
    var scrollRowLayout: LinearLayout? = null
    var episodeSection: View? = null
    /**
     * onDestroy removes this from the decor view's tree observer.
     */
    var globalFocusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    var showFavoritesAction: (() -> Unit)? = null

    // Hero (preview of the focused card).
    lateinit var textHeroTitle: TextView
    /**
     * showHero shows either this logo or textHeroTitle, never both.
     */
    lateinit var imageHeroLogo: ImageView
    var textHeroMeta: TextView? = null
    var textHeroSynopsis: TextView? = null
    var imageHeroBackdrop: ImageView? = null
    /**
     * openDetail sets this to "type:id" of the previewed card.
     */
    var heroKey: String? = null
    var heroJob: Job? = null
    var currentKey: String? = null
    var selectedMetaId: String? = null
    /**
     * Main-looper handler: dispatchAction clears it and reposts, and onDestroy drops everything
     * still queued.
     */
    val previewDelayHandler = Handler(Looper.getMainLooper())

    // Home rows.
    var browseRows: MutableList<BrowseRow> = ArrayList()
    /**
     * Insertion order is kept, so the chip strip lists libraries in the order rows were added;
     * openCategory and the grid loaders look rows up here by key.
     */
    val rowsByKey = LinkedHashMap<String, ServerRepository.ServerHomeRow>()
    /**
     * renderRows puts this row first, then _upNextRow, then the library rows.
     */
    var continueWatchingRow: BrowseRow? = null
    var _upNextRow: BrowseRow? = null
    /**
     * Ordered with the most recently watched series first (see loadNextUpCandidateRows).
     */
    var _nextUpEpisodes: List<NextUpEpisode> = emptyList()
    var _nextUpCacheKey: String? = null
    var _nextUpJob: Job? = null
    /**
     * While set, refresh returns at once, so overlapping calls start only one load; only the
     * empty-server path of refresh clears it here.
     */
    var refreshing = false
    /**
     * Server id; refresh turns it into serverName, and with no matching enabled server the name is
     * null and the breadcrumb hides.
     */
    var homeFilter: String? = null
    var serverName: String? = null
    var selectedServerId: String? = null
    var openedServer: MediaServerConfig? = null

    // The open library grid.
    var activeCategory: SeeAllCategory? = null
    /**
     * The grid's paging state; openCategory resets every field here before its first load.
     */
    var openCategory: SeeAllCategory? = null
    var categoryItems: List<MetaPreview> = emptyList()
    var categoryTitle = ""
    var selectedRowKey: String? = null
    var selectedIndex = 0
    var categoryFocusPosition = 0
    var pageIndex = 0
    var offset = 0
    /**
     * isLoading and endReached make loadMoreCategoryItems return without loading.
     */
    var isLoading = false
    var endReached = false

    // Navigation.
    var sideNavOpen = false
    var railEnabled = true
    /**
     * openSideNav focuses this view, falling back to the home rail item when it is not found.
     */
    var lastRailFocusId = R.id.series_rail_home
    var lastNavItemId = R.id.series_rail_home
    var categoryScroll: View? = null
    var activeDialog: Dialog? = null
    var skipRefresh = false
    /**
     * onResume schedules a reload only while this is null, so repeated resumes don't post a second
     * reload.
     */
    var pendingReload: Runnable? = null
    val reloadState = ReloadState()

    // Search-style state reset by BrowseCallbacks kind 8.
    var rootViewId = 0
    var onReady: (() -> Unit)? = null
    var pendingFocus: String? = null
    var selectedItem: MetaPreview? = null
    var items: List<MetaPreview> = emptyList()
    var searchQuery = ""
    /**
     * Renames the generated JVM setter to assignLoading; Kotlin code still writes loading = value.
     */
    @set:JvmName("assignLoading")
    var loading = false

    /**
     * The same TextView as episodeTitle, so updateCategoryHeader writes its counter there.
     */
    val textCategoryGridHeader: TextView get() = episodeTitle
    val isLoaded: Boolean get() = uiInitialized
    val iconRail: View get() = findViewById(R.id.series_side_rail)
    val headerButton: View? get() = searchIcon
    /**
     * True exactly while a library grid is open.
     */
    val navigated: Boolean get() = activeCategory != null
    /**
     * Always false; this screen has no list mode.
     */
    val inListMode: Boolean get() = false
    /**
     * Non-null only while a grid is open.
     */
    val detailView: View? get() = if (activeCategory != null) episodeSection else null

    /** Remembers the server list the rows were built from, so a change made elsewhere reloads them. */
    inner class ReloadState {
        /**
         * Null until reloadServers runs, so hasPending is true before the first load.
         */
        var loadedSignature: String? = null

        /**
         * Recomputes the signature on each call; for servers keyed "a" and "b" the loaded value is
         * "a|b", and after removing "b" the current one is "a", so a reload is pending.
         */
        fun hasPending(): Boolean = loadedSignature != serverSignature()
    }

    /**
     * Built in store.list() order, so reordering servers also changes the signature.
     */
    fun serverSignature(): String = store.list().joinToString("|", transform = ServerConfigKeyFunction)

    /**
     * Truncates toward zero: 14f at density 2.625 gives 36.75, so 36 px.
     */
    fun dp(value: Float): Int = (value * resources.displayMetrics.density).toInt()

    fun dpToPx(value: Float): Int = dp(value)

    /**
     * The theme is applied before super.onCreate and before any view is made, since a theme set
     * after inflation does not restyle existing views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        ServersBrowseLambda(this, 6).invoke()
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // once the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackPressHandler(9, this))
    }

    override fun onResume() {
        super.onResume()
        // A server added, removed or signed in again on the manager screen reloads the rows.
        if (uiInitialized && pendingReload == null && reloadState.hasPending()) {
            // Posting to recyclerRows defers the reload until the main thread handles its next
            // message, after onResume returns.
            val reload = ServersBrowseFocusRunnable(this, 4)
            pendingReload = reload
            recyclerRows.post(reload)
        }
    }

    override fun onDestroy() {
        // Drops pending hero or focus actions so none runs against a destroyed activity.
        previewDelayHandler.removeCallbacksAndMessages(null)
        globalFocusListener?.let { window.decorView.viewTreeObserver.removeOnGlobalFocusChangeListener(it) }
        super.onDestroy()
    }

    fun loadContent() {
        // The hero views are bound before reloadServers, because showHero reads the lateinit title
        // and logo fields.
        textHeroTitle = findViewById(R.id.series_hero_title)
        imageHeroLogo = findViewById(R.id.series_hero_logo)
        textHeroMeta = findViewById(R.id.series_hero_meta)
        textHeroSynopsis = findViewById(R.id.series_hero_synopsis)
        imageHeroBackdrop = findViewById(R.id.series_hero_backdrop)
        reloadServers()
    }

    fun reloadServers() {
        // Recorded before loading, so onResume compares later server lists against the list this
        // load used.
        reloadState.loadedSignature = serverSignature()
        // Rows kept from the last visit show at once; the refresh replaces them.
        val kept = cachedState
        // Seeds only when no rows are shown, filling rowsByKey (duplicate keys keep the last row)
        // but not browseRows; the cached filter in kept.first is not read here.
        if (kept != null && browseRows.isEmpty()) {
            for (row in kept.second) rowsByKey[row.key] = row
        }
        refresh()
    }

    fun refresh() {
        if (refreshing) return
        refreshing = true
        val servers = repo.enabledServers()
        serverName = servers.firstOrNull { it.id == homeFilter }?.name
        // With no enabled servers, every row field is cleared, the flag is released and the empty
        // message is shown.
        if (servers.isEmpty()) {
            refreshing = false
            browseRows.clear()
            rowsByKey.clear()
            continueWatchingRow = null
            _upNextRow = null
            renderRows()
            updateEmptyState()
            updateHeader()
            return
        }
        // The spinner is shown here; nothing in refresh hides it again.
        centerLoading?.visibility = View.VISIBLE
        lifecycleScope.launch {
            // Both loads run one after the other in the same coroutine, and lifecycleScope cancels
            // them when the activity is destroyed.
            RefreshHomeRowsCoroutine(this@ServersBrowseActivity).invoke()
            loadContinueWatching()
        }
    }

    fun refreshList() {
        // Copies the picked server into the filter that refresh reads.
        homeFilter = selectedServerId
        refresh()
    }

    fun refreshRows() = refresh()

    fun loadRowsPage() = refresh()

    /** Every library row is loaded at once; a row's further items open in its grid. */
    fun loadMoreRows() {
        // Starts a load only when nothing is shown and none is running.
        if (!refreshing && browseRows.isEmpty()) refresh()
    }

    fun refreshLayout() = renderRows()

    fun exitListMode() = closeCategory()

    fun closeServer() {
        openedServer = null
    }

    fun renderRows() {
        // Example: a Continue Watching row, no Up Next row and three library rows give four
        // adapter rows, Continue Watching first.
        val rows = ArrayList<BrowseRow>()
        continueWatchingRow?.let { rows += it }
        _upNextRow?.let { rows += it }
        rows += browseRows
        homeAdapter.updateRows(rows)
        // The chips come from rowsByKey, so rows seeded from cachedState get chips too.
        renderRowChips()
    }

    fun resetViews() {
        // The Continue Watching and Up Next rows are kept; only library rows are cleared.
        browseRows.clear()
        rowsByKey.clear()
        renderRows()
    }

    fun showSections() = renderRows()

    fun applyPendingFocus() {
        pendingFocus = null
        homeAdapter.refocusSelected()
    }

    /** On phones the library rows are also offered as a row of chips above the rail. */
    private fun renderRowChips() {
        // A layout without the chip strip skips chip rendering altogether.
        val chips = scrollRowLayout ?: return
        // Cleared first, so repeated renders don't stack duplicate chips.
        chips.removeAllViews()
        // A snapshot copy, so each chip's click handler indexes the rows as they were when it was
        // built.
        val rows = ArrayList(rowsByKey.values)
        val views = ArrayList<View>()
        rows.forEachIndexed { index, row ->
            val chip = TextView(this).apply {
                text = row.title
                setTextColor(android.graphics.Color.WHITE)
                isFocusable = true
                setBackgroundResource(R.drawable.servers_chip_bg)
                setPadding(dp(14f), dp(8f), dp(14f), dp(8f))
                setOnClickListener { HomeRowClickLambda(rows, this@ServersBrowseActivity).invoke(index) }
            }
            views += chip
            // Every chip's key listener shares the views list, which holds all chips once the loop
            // ends, so key presses can move focus between chips by index.
            chip.setOnKeyListener(NavigationKeyListener(index, this, views))
            chips.addView(chip, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { marginEnd = dp(8f) })
        }
        // The strip hides when there is no library row.
        scrollRow?.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
    }

    fun updateEmptyState() {
        // Only library rows and Continue Watching count; a screen showing only Up Next still
        // counts as empty.
        val empty = browseRows.isEmpty() && continueWatchingRow == null
        // No message when rows exist; with no enabled server a fixed text; otherwise the
        // repository's last load diagnostic, or a generic no-rows text.
        val message = when {
            !empty -> null
            repo.enabledServers().isEmpty() -> getString(R.string.servers_browse_empty)
            else -> repo.lastLoadDiagnostic ?: getString(R.string.servers_browse_no_rows)
        }
        loadingText?.text = message.orEmpty()
        loadingText?.visibility = if (message == null) View.GONE else View.VISIBLE
        // The loading bar is hidden in every case.
        loadingBar?.visibility = View.GONE
    }

    fun updateHeader() {
        val crumb = breadcrumb ?: return
        // While a grid is open the title is categoryTitle (a non-null String), otherwise the
        // server name.
        val title = activeCategory?.let { categoryTitle } ?: serverName
        crumb.text = title.orEmpty()
        // A null or blank title hides the breadcrumb.
        crumb.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun bindHeader() {
        searchIcon?.setOnClickListener(app.server.browse.ServersBrowseClickListener(this, 2))
        logoIcon?.setOnClickListener(app.server.browse.ServersBrowseClickListener(this, 1))
        // Tapping the breadcrumb closes the grid only while one is open.
        breadcrumb?.setOnClickListener { if (activeCategory != null) closeCategory() }
        updateHeader()
    }

    fun applyLayoutSettings() {
        // The grid recycler becomes visible, but its section stays hidden until openCategory shows
        // it.
        recyclerCategoryGrid.visibility = View.VISIBLE
        episodeSection?.visibility = View.GONE
    }

    fun setupMobileLayout() {
        // With the rail off, openSideNav returns without doing anything.
        railEnabled = false
        findViewById<View?>(R.id.series_side_rail)?.visibility = View.GONE
    }

    fun openCategory(category: SeeAllCategory) {
        // An unknown key leaves every field unchanged.
        val row = rowsByKey[category.categoryKey] ?: return
        activeCategory = category
        openCategory = category
        selectedRowKey = row.key
        categoryTitle = row.title
        // Paging restarts from zero and isLoading is cleared, so a flag left by an earlier grid
        // cannot block the first page.
        categoryItems = emptyList()
        offset = 0
        pageIndex = 0
        selectedIndex = 0
        categoryFocusPosition = 0
        endReached = false
        isLoading = false
        // Renders the empty list first, so the previous library's cards vanish at once.
        renderCategoryGrid()
        updateCategoryHeader()
        updateHeader()
        recyclerRows.visibility = View.GONE
        episodeSection?.visibility = View.VISIBLE
        loadMoreCategoryItems()
        // Focus is posted so it runs after the grid has laid out.
        recyclerCategoryGrid.post(ServersBrowseFocusRunnable(this, 1))
    }

    fun loadMoreCategoryItems() {
        // Keeps to one page request at a time and stops once the end is reached.
        if (isLoading || endReached) return
        val row = selectedRowKey?.let { rowsByKey[it] } ?: return
        // Set before launching, so a second call arriving before the coroutine starts returns
        // early.
        isLoading = true
        lifecycleScope.launch {
            // The loader receives the row's server, section and type with the current offset.
            app.server.browse.BrowseCategoryLoader(this@ServersBrowseActivity, row.server, row.sectionId, row.type, offset).load()
        }
    }

    fun renderCategoryGrid() {
        // Rebuilds the adapter from categoryItems and redraws every cell.
        categoryGridAdapter.items = emptyList()
        categoryGridAdapter.addUniqueItems(categoryItems)
        categoryGridAdapter.notifyDataSetChanged()
    }

    fun updateCategoryHeader() {
        // Uses the row's totalCount, or the cards loaded so far; title "Movies", selectedIndex 4
        // and total 120 show "Movies  ·  5 / 120", and a blank title shows nothing.
        val total = selectedRowKey?.let { rowsByKey[it] }?.totalCount ?: categoryGridAdapter.items.size
        textCategoryGridHeader.text = if (categoryTitle.isBlank()) "" else "$categoryTitle  \u00b7  ${selectedIndex + 1} / $total"
    }

    fun closeCategory() {
        // categoryItems and the paging fields stay as they were; the next openCategory resets
        // them.
        activeCategory = null
        openCategory = null
        selectedRowKey = null
        categoryTitle = ""
        episodeSection?.visibility = View.GONE
        recyclerRows.visibility = View.VISIBLE
        updateHeader()
        // Returns focus to the card last selected in the rows.
        homeAdapter.refocusSelected()
    }

    fun closeDetail() = closeCategory()

    fun focusActiveCategory() {
        recyclerCategoryGrid.post(ServersBrowseFocusRunnable(this, 3))
    }

    fun focusContent() {
        if (activeCategory != null) focusActiveCategory() else homeAdapter.refocusSelected()
    }

    fun focusNavRail() {
        openSideNav()
    }

    fun openSideNav() {
        // Returns before setting sideNavOpen, so the flag stays false on layouts without the rail.
        if (!railEnabled) return
        sideNavOpen = true
        (findViewById<View?>(lastRailFocusId) ?: findViewById(R.id.series_rail_home))?.requestFocus()
    }

    fun closeSideNav() {
        sideNavOpen = false
    }

    fun autoClosePicker() {
        if (sideNavOpen) closeSideNav()
    }

    fun openServerPicker(serverId: String?) {
        // A given id filters the rows to that server and reloads; null hands off to
        // ServersBrowseLambda instead.
        if (serverId != null) {
            selectedServerId = serverId
            refreshList()
        } else {
            ServersBrowseLambda(this, 1).invoke()
        }
    }

    /** Plays a Continue Watching entry through the streams screen, as the add-on home does. */
    fun playResumeEntity(entity: ResumePlaybackEntity, forceManual: Boolean, startFromZero: Boolean) {
        // Falls back from addonType to contentType, then to "movie".
        val type = entity.addonType ?: entity.contentType ?: "movie"
        // Only a leading prefix is removed: "addon_movie_X" becomes "X", and an id with neither
        // prefix passes unchanged.
        val videoId = entity.addonId ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_")
        // When the id decodes as an episode, the meta id is the encoded series item on the same
        // server; otherwise it is the video id itself.
        val episodeId = ServerIdCodec.decodeEpisodeId(videoId)
        val metaId = if (episodeId != null) ServerIdCodec.encodeItemId(episodeId.serverId, episodeId.seriesItemId) else videoId
        val intent = Intent(this, AddonStreamsActivity::class.java)
        intent.putExtra("extra_addon_force_manual", forceManual)
        // Always the opposite of forceManual.
        intent.putExtra("extra_addon_from_continue_watching", !forceManual)
        intent.putExtra("extra_addon_start_from_zero", startFromZero)
        intent.putExtra("extra_addon_type", type)
        intent.putExtra("extra_addon_id", videoId)
        intent.putExtra("extra_addon_meta_id", metaId)
        intent.putExtra("extra_addon_name", entity.title)
        intent.putExtra("extra_addon_poster", entity.posterUrl)
        intent.putExtra("extra_addon_background", entity.backgroundUrl)
        intent.putExtra("extra_addon_rating", entity.rating)
        intent.putExtra("extra_addon_meta", entity.meta)
        intent.putExtra("extra_addon_synopsis", entity.synopsis)
        // Season and episode extras are added only when the entity has them.
        entity.season?.let { intent.putExtra("extra_addon_season", it) }
        entity.episodeNum?.let { intent.putExtra("extra_addon_episode", it) }
        intent.putExtra("extra_addon_episode_title", entity.episodeTitle)
        startActivity(intent)
    }

    /** Fills the hero with the focused item. */
    fun showHero(
        title: String?,
        logoUrl: String?,
        backgroundUrl: String?,
        badge: String?,
        metaLine: String?,
        castLine: String?,
        directorLine: String?,
        synopsis: String?,
    ) {
        textHeroTitle.text = title.orEmpty()
        // A missing or blank logo shows the text title instead.
        if (logoUrl.isNullOrBlank()) {
            imageHeroLogo.visibility = View.GONE
            textHeroTitle.visibility = View.VISIBLE
        } else {
            imageHeroLogo.visibility = View.VISIBLE
            textHeroTitle.visibility = View.GONE
            imageHeroLogo.load(logoUrl) { listener(HeroLogoListener(this@ServersBrowseActivity)) }
        }
        // Nulls and blank lines are dropped: badge "7.5", no meta line, cast "" and director
        // "Director: A" give "7.5\nDirector: A".
        textHeroMeta?.text = listOfNotNull(badge, metaLine, castLine, directorLine)
            .filter { it.isNotBlank() }
            .joinToString("\n")
        textHeroSynopsis?.text = synopsis.orEmpty()
        imageHeroBackdrop?.load(backgroundUrl)
    }

    fun showMetaDetail(detail: MetaDetail, resume: ResumeItem?, nextUp: NextUpEpisode?) {
        val metaLine = AddonMetaFormat.metaLine(detail.released, detail.year, detail.runtime, detail.genres, false)
        // The title prefers the Up Next episode, then the resume item, then the series name; the
        // backdrop falls back to the poster, cast is cut to six names and directors to three.
        showHero(
            nextUp?.title ?: resume?.title ?: detail.name,
            detail.logo,
            detail.background ?: detail.poster,
            AddonMetaFormat.ratingBadge(detail.imdbRating),
            metaLine,
            detail.castNames.take(6).takeIf { it.isNotEmpty() }?.let { "Cast: " + it.joinToString(", ") },
            detail.directorNames.take(3).takeIf { it.isNotEmpty() }?.let { "Director: " + it.joinToString(", ") },
            detail.description,
        )
    }

    /** The next episode of each series in progress, for the Continue Watching row. */
    suspend fun loadNextUpCandidateRows(
        candidateSeriesIds: List<String>,
        progressSeriesMarkers: Map<String, ResumePlaybackEntity>,
        watchedPointBySeries: Map<String, Pair<Int, Int>>,
        oneOffSeriesMarkers: Map<String, ResumePlaybackEntity>,
        completedBingeSeries: Map<String, Set<String>>,
        nextUpFromFurthestEpisode: Boolean,
        layoutStore: AddonLayoutStore,
        inProgressRowItems: ArrayList<ResumeItem>,
        hiddenCanonicalIds: HashSet<String>,
    ) {
        val found = ArrayList<NextUpEpisode>()
        // Series are handled one at a time, each with its own IO fetch.
        for (seriesId in candidateSeriesIds) {
            // A fetch that throws or returns null skips the series.
            val detail = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                runCatching { repo.meta("series", seriesId, false) }.getOrNull()
            } ?: continue
            // Cached so the hero can later show this series without another fetch.
            AddonMetaCache.put("series", seriesId, detail)
            // Drops season 0 and episodes without a season, then orders by season and episode,
            // with a missing episode counted as 0.
            val videos = detail.videos.orEmpty()
                .filter { (it.season ?: 0) > 0 }
                .sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 }))
            val watched = completedBingeSeries[seriesId].orEmpty()
            val marker = progressSeriesMarkers[seriesId] ?: oneOffSeriesMarkers[seriesId]
            // The furthest watched episode, or the one watched last, decides where Next Up starts.
            val point = if (nextUpFromFurthestEpisode) watchedPointBySeries[seriesId] else null
            // Example: a furthest point (2,3) is used when nextUpFromFurthestEpisode is set;
            // otherwise the marker's season and episode; with neither, the series is skipped.
            val from = point ?: marker?.let { (it.season ?: 0) to (it.episodeNum ?: 0) } ?: continue
            // From (2,3) with S2E3, S2E4 and S3E1, where S2E4 is in the watched set, the pick is
            // S3E1 and isNewSeason is true.
            val next = videos.firstOrNull { video ->
                val season = video.season ?: 0
                val episode = video.episode ?: 0
                (season > from.first || (season == from.first && episode > from.second)) && video.id !in watched
            } ?: continue
            val released = next.released
            // An unparseable or missing date gives null, which counts as already aired.
            val airMs = released?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
            found += NextUpEpisode(
                seriesId = seriesId,
                name = detail.name,
                posterUrl = detail.poster,
                backgroundUrl = detail.background,
                season = next.season ?: 1,
                episode = next.episode ?: 1,
                episodeTitle = next.title,
                released = released,
                isNewSeason = (next.season ?: 0) > from.first,
                hasAired = airMs == null || airMs <= System.currentTimeMillis(),
                lastWatchedUnix = marker?.updatedAtUnix ?: 0L,
                releaseEpochMs = airMs,
                logoUrl = detail.logo,
                rating = detail.imdbRating,
                synopsis = next.overview,
                seriesSynopsis = detail.description,
                episodeThumbnailUrl = next.thumbnail,
                episodeId = next.id,
            )
        }
        // Series without a marker have 0 and sort last; ties keep their candidate order.
        _nextUpEpisodes = found.sortedByDescending { it.lastWatchedUnix }
        applyContinueWatchingRows(layoutStore, inProgressRowItems, hiddenCanonicalIds, _nextUpEpisodes)
    }

    /**
     * Static helpers the other browse classes call with this activity.
     */
    companion object {
        /** The last home rows (server name filter, rows), kept while the app runs. */
        @JvmStatic
        var cachedState: Pair<String?, List<ServerRepository.ServerHomeRow>>? = null

        /** Fills the hero with a focused card's title, from its cached detail and the preview (as BrowseCallbacks kind 1 builds its lines). */
        fun openDetail(activity: ServersBrowseActivity, preview: MetaPreview) {
            // Each field prefers the cached detail and falls back to the preview; empty cached
            // genre, cast and director lists also fall back.
            val meta = AddonMetaCache.get(preview.type, preview.id)
            activity.heroKey = preview.type + ":" + preview.id
            activity.showHero(
                meta?.name ?: preview.name, meta?.logo ?: preview.logo, meta?.background ?: preview.background ?: preview.poster,
                AddonMetaFormat.ratingBadge(meta?.imdbRating ?: preview.imdbRating),
                AddonMetaFormat.metaLine(meta?.released ?: preview.released, meta?.year ?: preview.year, meta?.runtime ?: preview.runtime, meta?.genres?.takeIf { it.isNotEmpty() } ?: preview.genres, false),
                (meta?.castNames?.takeIf { it.isNotEmpty() } ?: preview.castNames).take(6).takeIf { it.isNotEmpty() }?.let { "Cast: " + it.joinToString(", ") },
                (meta?.directorNames?.takeIf { it.isNotEmpty() } ?: preview.directorNames).take(3).takeIf { it.isNotEmpty() }?.let { "Director: " + it.joinToString(", ") },
                meta?.description ?: preview.description,
            )
        }

        /** Opens a clicked card's page. */
        fun openPreview(activity: ServersBrowseActivity, preview: MetaPreview) {
            // Name, poster, background, rating, synopsis and logo prefer the cached detail, but
            // the meta, cast and director lines come only from the preview.
            val detail = AddonMetaCache.get(preview.type, preview.id)
            val intent = Intent(activity, AddonDetailActivity::class.java).apply {
                putExtra("extra_addon_type", preview.type)
                putExtra("extra_addon_id", preview.id)
                putExtra("extra_addon_name", detail?.name ?: preview.name)
                putExtra("extra_addon_poster", detail?.poster ?: preview.poster)
                putExtra("extra_addon_background", detail?.background ?: preview.background)
                putExtra("extra_addon_rating", detail?.imdbRating ?: preview.imdbRating)
                putExtra("extra_addon_meta", AddonMetaFormat.metaLine(preview.released, preview.year, preview.runtime, preview.genres))
                putExtra("extra_addon_cast", preview.castNames.takeIf { it.isNotEmpty() }?.let { "Cast: " + it.joinToString(", ") })
                putExtra("extra_addon_director", preview.directorNames.takeIf { it.isNotEmpty() }?.let { "Director: " + it.joinToString(", ") })
                putExtra("extra_addon_synopsis", detail?.description ?: preview.description)
                putExtra("extra_addon_logo", detail?.logo ?: preview.logo)
            }
            activity.startActivity(intent)
        }

        fun openResumeDetail(activity: ServersBrowseActivity, entity: ResumePlaybackEntity) {
            // Same id derivation as playResumeEntity; a decoded episode or the series prefix marks
            // the entry as a series.
            val videoId = entity.addonId ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_")
            val episodeId = ServerIdCodec.decodeEpisodeId(videoId)
            val isSeries = episodeId != null || entity.contentId.startsWith("addon_series_")
            val id = if (episodeId != null) ServerIdCodec.encodeItemId(episodeId.serverId, episodeId.seriesItemId) else videoId
            val intent = Intent(activity, AddonDetailActivity::class.java)
            intent.putExtra("extra_addon_type", if (isSeries) "series" else entity.addonType ?: "movie")
            intent.putExtra("extra_addon_id", id)
            intent.putExtra("extra_addon_name", entity.title)
            intent.putExtra("extra_addon_poster", entity.posterUrl)
            intent.putExtra("extra_addon_background", entity.backgroundUrl)
            intent.putExtra("extra_addon_rating", entity.rating)
            intent.putExtra("extra_addon_meta", entity.meta)
            intent.putExtra("extra_addon_synopsis", entity.synopsis)
            // -1 marks a missing value, and only positive numbers become target extras.
            val season = entity.season ?: episodeId?.season ?: -1
            val episode = entity.episodeNum ?: episodeId?.episode ?: -1
            if (isSeries && season > 0) intent.putExtra("extra_target_season", season)
            if (isSeries && episode > 0) intent.putExtra("extra_target_episode", episode)
            activity.startActivity(intent)
        }

        fun openNextUp(activity: ServersBrowseActivity, item: NextUpEpisode) {
            val intent = Intent(activity, AddonDetailActivity::class.java)
            intent.putExtra("extra_addon_type", item.seriesType)
            intent.putExtra("extra_addon_id", item.seriesId)
            intent.putExtra("extra_addon_name", item.name)
            intent.putExtra("extra_addon_poster", item.posterUrl)
            intent.putExtra("extra_addon_background", item.backgroundUrl)
            intent.putExtra("extra_addon_rating", item.rating)
            intent.putExtra("extra_addon_synopsis", item.seriesSynopsis)
            intent.putExtra("extra_addon_logo", item.logoUrl)
            intent.putExtra("extra_target_season", item.season)
            intent.putExtra("extra_target_episode", item.episode)
            activity.startActivity(intent)
        }

        fun showMetaDetail(activity: ServersBrowseActivity, detail: MetaDetail, resume: ResumeItem?, nextUp: NextUpEpisode?) =
            activity.showMetaDetail(detail, resume, nextUp)

        /** Runs a grid action (open, header update) at once. */
        fun dispatch(activity: ServersBrowseActivity, action: () -> Any?) {
            // Skips the action once the activity is finishing or destroyed.
            if (!activity.isFinishing && !activity.isDestroyed) action()
        }

        /** Runs a focus action once both lists stop scrolling; a newer focus replaces it. */
        fun dispatchAction(activity: ServersBrowseActivity, action: () -> Any?) {
            // Clearing the whole handler cancels any earlier queued action, so only the latest
            // runs, 80 ms after the most recent call.
            activity.previewDelayHandler.removeCallbacksAndMessages(null)
            activity.previewDelayHandler.postDelayed(PollingRunnable(activity, action), 80L)
        }

        /**
         * Walks up the parent chain from view itself, so a view counts as its own descendant; the
         * walk stops at the first parent that is not a View.
         */
        fun isDescendantOf(view: View, parent: View): Boolean {
            var current: View? = view
            while (current != null) {
                if (current === parent) return true
                current = current.parent as? View
            }
            return false
        }
    }
}
