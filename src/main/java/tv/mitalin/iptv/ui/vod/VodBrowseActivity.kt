package tv.mitalin.iptv.ui.vod


import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isGone
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.BrowseItem
import app.addon.ui.BrowseRow
import app.addon.ui.CardRowAdapter
import app.addon.ui.CollectionFolderItem
import app.addon.ui.NextUpEpisode
import app.addon.ui.RecencyKey
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
import app.epg2.MultiActionReceiver
import app.host.HostActivity
import app.kotlin.SupportUtils
import app.kotlin.SyncCoordinator
import app.sports.hub.CallbackLambda

import app.ui.AppearanceHelper
import app.ui.AppearanceHelper as ThemeManager
import app.ui.DialogHelper
import app.ui.NavigationTarget
import app.vod.ContentItem
import app.vod.MetaLookup
import app.vod.playVod
import app.vod.PreviewRequestListener
import app.vod.refreshHomeRows
import app.vod.ShowItemOptionsAction
import app.vod.loadVodBrowse
import app.vod.CategoryLoadCoroutine
import app.vod.loadCurrentFullBrowseData
import app.vod.reloadBrowse
import app.vod.VodBrowsePreviewTask
import app.vod.VodBrowseSetup
import app.vod.VodGridAdapter
import app.vod.VodHomeSnapshot
import app.addon.ui.CatalogItem as CatalogCard
import app.epg2.ChannelListAdapter
import app.dialog.ParentalGate
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest

import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.vod.VodMetaUpdater
import app.vod.MovieItem
import app.vod.ShowItem

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.AccountRepository

import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.LibraryCategory
import tv.mitalin.iptv.data.ChannelHelper

import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.PagedItems
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream

import tv.mitalin.iptv.util.AirDateUtils
import tv.mitalin.iptv.util.DateTimeParser
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.DisplayHelper.applyInsetPadding
import tv.mitalin.iptv.util.DisplayHelper.computeColumnCount
import tv.mitalin.iptv.util.DisplayHelper.dpToPx
import tv.mitalin.iptv.util.DisplayHelper.isTablet

/**
 * Screen state lives in public mutable fields, because the companion helpers and the app.vod
 * helpers this activity is handed to (loadVodBrowse, VodBrowseSetup, CategoryLoadCoroutine,
 * ShowItemOptionsAction) receive the activity itself. playEntity reads vodStreamsById and
 * cachedBackdrops, while buildRows fills and reads vodsById and seriesById, so each map must be
 * filled where its reader expects it.
 */
class VodBrowseActivity : HostActivity() {
    var textPreviewSubtitle: TextView? = null

    lateinit var layoutStore: AddonLayoutStore
    lateinit var db: AppDatabase
    lateinit var homeAdapter: CardRowAdapter
    lateinit var recyclerRows: RecyclerView
    lateinit var recyclerFullGrid: RecyclerView
    lateinit var fullCategoryContainer: LinearLayout
    lateinit var textFullCategoryTitle: TextView

    var sidebarOpen = false
    var gridVisible = false
    var currentMode: String? = null
    var focusIndex = 0
    var backdropImageRequest: Disposable? = null
    var previewImageRequest: Disposable? = null
    /**
     * Delayed tasks posted on handler; onPause removes both so neither runs while the screen is
     * paused.
     */
    var previewRunnable: Runnable? = null
    var focusRunnable: Runnable? = null
    /**
     * Handles kept so that a newer request or onPause can cancel work in flight. onPause cancels
     * rowsLoadJob, previewJob, backdropJob, pageLoadJob and refreshJob, and exitFullGrid cancels
     * gridLoadJob, previewJob and pageLoadJob.
     */
    var rowsLoadJob: Job? = null
    var previewJob: Job? = null
    var gridLoadJob: Job? = null
    var backdropJob: Job? = null
    var pageLoadJob: Job? = null
    var refreshJob: Job? = null
    var gridItems: List<Any> = emptyList()
    val handler = Handler(Looper.getMainLooper())
    /**
     * onPause and onResume do nothing until this is true, since both touch lateinit fields such as
     * homeAdapter and layoutStore that onCreate itself does not bind.
     */
    var initialized = false
    /**
     * Passed to reloadContent from onResume. When rows already exist, it makes onResume move focus
     * back to the grid or to the selected row.
     */
    var focusOnResume = false
    var receiverRegistered = false
    /**
     * Forces onResume to reload from scratch instead of refreshing the shown rows. Every path
     * through an initialized onResume leaves it false.
     */
    var needsReload = false
    /**
     * When set, the next onResume skips both refresh and reload once, and clears this flag
     * together with needsReload.
     */
    var skipNextResume = false




    /**
     * Type-3 categories left after hiding, blocking and parental filtering, in saved group order.
     * buildCategoryRows walks this list from currentItemIndex.
     */
    var filteredCategories: List<LibraryCategory> = emptyList()
    /**
     * Cursor into filteredCategories. buildCategoryRows advances it by one for each category it
     * tries, loadHomeRows resets it to 0, and startContentLoad does nothing once it reaches the
     * end of the list.
     */
    var currentItemIndex = 0
    /**
     * Id of the browsed playlist; 0 means none is chosen. onCreate and onNewIntent take it from
     * "extra_playlist_id" only when that extra is above 0, and refreshContent may replace it with
     * the id of a reused snapshot.
     */
    var playlistId = 0L
    var playlistFromIntent = false
    var playlists: List<PlaylistEntity> = emptyList()
    /**
     * Mode string from "extra_mode", or "movies" when absent or blank. switchMode keeps it equal
     * to contentType, which is the value refreshContent, reloadHomeRows and handleRowClick read.
     */
    var mode: String = "movies"
    var fullGridSource: String? = null
    var isPageLoading = false
    /**
     * Invoked on every onResume once initialized, before the reload decision is made.
     */
    var onResumeCallback: (() -> Unit)? = null
    /**
     * First page of each type-3 category, keyed by buildCacheKey plus ":1", for example
     * "7:false:12:1" for playlist 7, movies, category 12. Only successful loads are stored, so a
     * failed category is requested again on a later pass.
     */
    val pendingLoads = ConcurrentHashMap<String, PagedItems>()

    /**
     * Turns the next categories of filteredCategories into rows, calling loadPage directly for
     * each category not yet cached. The loop stops at the end of the list, after maxRows rows, or
     * after initialPerCat categories have been tried, and skipped categories count as tries. With
     * loadHomeRows' values of 8 and 24, a pass in which every third category is empty tries 11
     * categories, returns 8 rows, and leaves currentItemIndex at 11 for the next call.
     */
    fun buildCategoryRows(
        client: ContentRepository,
        source: Library,
        playlistId: Long,
        isSeries: Boolean,
        maxRows: Int,
        initialPerCat: Int
    ): List<BrowseRow> {
        // The parental classification filter applies to movie items only; series items are always
        // kept.
        val gate = ParentalControl(this)
        val rows = ArrayList<BrowseRow>()
        val idPrefix = if (isSeries) "series_cat_" else "vod_cat_"

        var cats = 0
        while (currentItemIndex < filteredCategories.size && rows.size < maxRows && cats < initialPerCat) {
            val cat = filteredCategories[currentItemIndex++]
            cats++

            // First page of each category is cached per playlist/category/type
            val cacheKey = "${buildCacheKey(playlistId, cat.id, isSeries)}:1"
            // Reuses the cached page when present. Otherwise any exception from loadPage leaves
            // resp null.
            var resp = pendingLoads[cacheKey]
            if (resp == null) {
                resp = runCatching { client.loadPage(source, isSeries, cat.id, "", 1, null, null) }.getOrNull()
                if (resp != null) {
                    pendingLoads[cacheKey] = resp
                }
            }
            // A failed category is still consumed: the index has already moved past it, and it
            // counts toward initialPerCat.
            if (resp == null) continue

            val items = ArrayList<CatalogItem>()
            for (it in resp.items) {
                if (isSeries || gate.allows(it.classification)) items.add(it)
            }
            if (items.isEmpty()) continue
            // Indexes the kept items in itemCache so that handleRowClick and loadMetaDetails can
            // find the portal item behind a card.
            cacheMetaEntries(playlistId, isSeries, items)

            val cards = ArrayList<BrowseItem>()
            // A row shows at most 20 cards; the rest stay reachable through the See all card.
            for (it in items.take(20)) {
                cards.add(CatalogCard(ChannelHelper.toMetaPreview(it, isSeries)))
            }
            // A See all card is added when the server reports more pages or when more than 12
            // items passed the filter. With 15 items and no more pages, the row shows all 15 cards
            // plus See all; with 10 items it shows only the cards. The count is -1, so the grid
            // title starts with no "1 / N".
            val hasSeeAll = resp.hasMore || items.size > 12
            if (hasSeeAll) {
                cards.add(SeeAllCategory(cat.id, cat.name, -1, isSeries))
            }

            // The key prefix must match the one handleRowClick rebuilds from a SeeAllCategory, so
            // that it can find this row and its last card for focus.
            rows.add(BrowseRow(idPrefix + cat.id, cat.name, cards))
        }

        return rows
    }

    /**
     * Builds the first rows of a type-3 playlist and puts a continue-watching row in front. It
     * empties the movie and series maps that playEntity reads and loads the library, then orders
     * and filters its categories. The result goes into activeSource and filteredCategories, so
     * startContentLoad can page on later. When the library cannot be loaded, it calls onFailure
     * and returns an empty list.
     */
    suspend fun loadHomeRows(mode: String, playlist: PlaylistEntity, onFailure: () -> Unit): List<BrowseRow> {
        vodStreamsById = emptyMap()
        cachedBackdrops = emptyMap()
        val isSeries = mode == "series"
        val settingsMode = if (isSeries) "series" else "vod"

        val activePlaylist = ChannelHelper.apiFor(this, playlist)
        val client = ContentRepository(activePlaylist)

        val catalog = runCatching { client.loadLibrary(isSeries) }.getOrElse {
            // Cancellation is rethrown, so a cancelled coroutine ends instead of being reported as
            // a load failure.
            if (it is CancellationException) throw it
            onFailure()
            return emptyList()
        }
        // Applies the group order saved for "vod" or "series" on this playlist.
        val orderedMedia = catalog.reorderByIds(GroupOrderStore(this).getOrder(settingsMode, playlist.id))

        val channelSettings = PlaylistSettingsStore(this).getSettings(playlist.id)
        val policy = ParentalControl(this).activePolicy()
        // A category stays only if it is neither hidden nor blocked in the playlist settings, and
        // the parental policy blocks neither of its key forms. For playlist 5 and series category
        // 30, those keys are "5:30" and "series:5:30".
        val visibleCategories = orderedMedia.categories.filter {
            it.id !in channelSettings.hiddenGroupIds &&
                it.id !in channelSettings.blockedGroupIds &&
                !policy.blocks("${playlist.id}:${it.id}") &&
                !policy.blocks("$settingsMode:${playlist.id}:${it.id}")
        }

        activeSource = orderedMedia

        filteredCategories = visibleCategories
        currentItemIndex = 0

        // First batch: up to 8 rows, taken from at most 24 categories.
        val rows = buildCategoryRows(client, orderedMedia, playlist.id, isSeries, maxRows = 8, initialPerCat = 24)

        val continueWatching = ArrayList(rows)
        val entities = db.resumeDao().getAll()
        // Resume entries are kept when they have the right type and some progress. Progress means
        // a position or duration above 1 ms, or both 0 for a series while next-up is shown. They
        // also need an addonId starting "stalker:<playlist id>:" and content that
        // ChannelHelper.findContent still finds. Series keep only the first entry per getSeriesKey
        // in DAO order. Entries whose ResumeItem reports isWatched are dropped.
        val resumeItems = entities
            .filter { entity ->
                val isWatchedSeries = isSeries && entity.positionMs == 0L && entity.durationMs == 0L && layoutStore.showNextUpInCw
                val hasProgress = entity.positionMs > 1L || entity.durationMs > 1L || isWatchedSeries
                val matchesType = if (isSeries) isSeriesEntity(entity) else isMovieEntity(entity)
                matchesType && hasProgress && entity.addonId?.startsWith("stalker:${playlist.id}:") == true && ChannelHelper.findContent(this, entity.contentId) != null
            }
            .let { list ->
                if (isSeries) list.distinctBy { getSeriesKey(it) } else list
            }
            .map { ResumeItem(it) }
            .filter { !it.isWatched }
        // The row is added only when the continue-watching setting is on and something is left,
        // and always at index 0.
        if (layoutStore.continueWatchingEnabled && resumeItems.isNotEmpty()) {
            continueWatching.add(0, BrowseRow("continue_watching", "Continue Watching", resumeItems))
        }
        return continueWatching
    }

    /**
     * Leaves the category grid and gives focus back to the home rows. It cancels the grid loads
     * and resets paging, then hides the grid and shows the rows.
     */
    fun exitFullGrid() {
        gridLoadJob?.cancel()
        previewJob?.cancel()
        pageLoadJob?.cancel()
        fullGridSource = null
        isPageLoading = false
        gridItems = emptyList()
        // currentMode and focusIndex are read before they are cleared, since restoreFocus needs
        // the row and card the grid was opened from.
        val prevMode = currentMode
        val prevHomeIndex = focusIndex
        gridVisible = false
        currentMode = null
        prevMode?.let { homeAdapter.restoreFocus(prevHomeIndex, it) }
        // The grid stops accepting focus and the rows accept it again, which reverses what the See
        // all branch of handleRowClick sets.
        recyclerFullGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        fullCategoryContainer.visibility = View.GONE
        recyclerRows.visibility = View.VISIBLE
        recyclerRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        homeAdapter.setActive(true)
        homeAdapter.requestRowFocus()

        // TV is detected from the UI mode or from either television feature; the same three checks
        // recur in handleRowClick and dispatchKeyEvent.
        val uiMode = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        val isTv = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature("android.hardware.type.television")

        // Off TV, this reverses the See all branch: the title container is shown again, and
        // DialogHelper is refreshed and made visible.
        if (!isTv) {
            (textFullCategoryTitle.parent as? View)?.visibility = View.VISIBLE
            DialogHelper.refresh(this)
            DialogHelper.setVisible(this, true)
        }
    }

    /**
     * Returns null when playlistId is 0 or when the playlists list does not hold it yet.
     */
    fun currentPlaylist(): PlaylistEntity? = playlists.firstOrNull { it.id == playlistId }

    /**
     * Layout is re-applied only on large screens. updateLayout waits until homeAdapter is bound,
     * since setup may not have run yet.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isLargeScreen(this)) {
            DisplayHelper.applyLayout(this, false)
            if (this::homeAdapter.isInitialized) updateLayout()
        }
    }

    /**
     * The theme is applied before super.onCreate, so views created afterwards use it. Extras
     * override the defaults only when present: a blank mode is ignored, and a playlist id of 0 or
     * below leaves playlistId unchanged. No views are bound here; the method ends by passing the
     * "vod" section and a VodBrowseSetup for this activity to ParentalGate.checkAccess.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeManager.applyTheme(this, ThemeManager.prefs(this).theme)
        super.onCreate(savedInstanceState)
        if (DisplayHelper.isLargeScreen(this)) {
            DisplayHelper.applyLayout(this, false)
        }
        val stringExtra = intent.getStringExtra("extra_mode")
        if (stringExtra != null && !stringExtra.isBlank()) {
            mode = stringExtra
        }
        val longExtra = intent.getLongExtra("extra_playlist_id", 0L)
        if (longExtra > 0L) {
            playlistId = longExtra
            playlistFromIntent = true
        }
        ParentalGate.checkAccess(this, "vod", VodBrowseSetup(this, 2))
    }

    override fun onDestroy() {
        if (receiverRegistered) {
            // runCatching keeps an unregister failure from breaking onDestroy, and the flag is
            // cleared either way.
            runCatching { unregisterReceiver(backHandler) }

            receiverRegistered = false
        }
        super.onDestroy()
    }

    /**
     * setIntent makes later getIntent calls see the new extras. A different positive playlist id
     * takes precedence: the mode is taken along, the rows reload without focus, and the early
     * return keeps switchMode from also running. Otherwise a non-blank mode that differs from mode
     * switches modes. The same playlist and the same mode do nothing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val stringExtra = intent.getStringExtra("extra_mode")
        val longExtra = intent.getLongExtra("extra_playlist_id", 0L)
        if (longExtra > 0L && longExtra != playlistId) {
            playlistId = longExtra
            playlistFromIntent = true
            if (stringExtra != null && !stringExtra.isBlank()) {
                mode = stringExtra
            }
            reloadContent(false)
            return
        }
        if (stringExtra != null && !stringExtra.isBlank() && stringExtra != mode) {
            switchMode(stringExtra)
        }
    }

    /**
     * Marks homeAdapter inactive, then stops background work while the screen is hidden: pending
     * posts are removed, the listed jobs are cancelled, and the Coil requests are disposed.
     */
    override fun onPause() {
        if (initialized) {
            homeAdapter.setActive(false)
            focusRunnable?.let { handler.removeCallbacks(it) }
            previewRunnable?.let { handler.removeCallbacks(it) }
            rowsLoadJob?.cancel()
            previewJob?.cancel()
            backdropJob?.cancel()
            pageLoadJob?.cancel()
            previewImageRequest?.dispose()
            backdropImageRequest?.dispose()
            refreshJob?.cancel()
        }
        super.onPause()
    }

    /**
     * Re-applies appearance, then takes one of three paths. skipNextResume clears itself and
     * needsReload and does no reload. With rows shown and no reload needed, it may restore focus
     * and then calls refreshRows. With no rows, or with needsReload set, it calls reloadContent
     * with focusOnResume. It also launches reloadBrowse for the current account when there is one.
     */
    override fun onResume() {
        super.onResume()
        if (initialized) {
            AddonAppearance.apply(this, R.id.vod_browse_root, layoutStore)
            applyTheme()
            onResumeCallback?.invoke()
            if (sidebarOpen) {
                // Keep the content offset in line with the current sidebar width
                val view = findViewById<LinearLayout>(R.id.vod_browse_content)
                // The margin is written only when it differs, so no layout pass is requested when
                // nothing changed.
                val params = view?.layoutParams as? FrameLayout.LayoutParams
                if (view != null && params != null) {
                    val margin = dpToPx(ThemeManager.sidebarWidthDp(ThemeManager.prefs(this).style).toFloat())
                    if (params.marginStart != margin) {
                        params.marginStart = margin
                        view.layoutParams = params
                    }
                }
            }
            // Rows take key input only while the sidebar is closed.
            homeAdapter.setActive(!sidebarOpen)
            if (skipNextResume) {
                skipNextResume = false
                needsReload = false
            } else if (!needsReload) {
                if (homeAdapter.rows.isNotEmpty()) {
                    if (focusOnResume && !sidebarOpen) {
                        if (gridVisible) {
                            recyclerFullGrid.post { recyclerFullGrid.requestFocus() }
                        } else {
                            homeAdapter.requestRowFocus()
                        }
                    }
                    refreshRows()
                } else {
                    needsReload = false
                    reloadContent(focusOnResume)
                }
            } else {
                needsReload = false
                reloadContent(focusOnResume)
            }
            val account = AccountRepository(this).currentAccount()
            if (account != null) {
                // Runs on every initialized resume, whichever refresh path was taken.
                lifecycleScope.launch { reloadBrowse(account) }
            }
        }
    }

    /**
     * Converts using the display density and truncates: at density 2.625, 300 dp gives 787 px, not
     * 788. One-argument Float calls in this class land here, while the two-argument dpToPx(this,
     * n) calls in applyGridLayout go to DisplayHelper.
     */
    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    lateinit var textEmptyTitle: TextView
    lateinit var textEmptyMessage: TextView
    lateinit var loadingIndicator: View
    lateinit var headerContainer: LinearLayout
    lateinit var repository: ContentRepository
    lateinit var database: AppDatabase
    var hasLoaded = false
    var currentContentKey: String? = null
    var focusedItem: BrowseItem? = null

    var currentBackdropUrl: String? = null
    var backdropRequest: Disposable? = null
    var logoRequest: Disposable? = null

    var playbackJob: Job? = null
    var categoryJob: Job? = null
    var fullGridJob: Job? = null
    var pendingRunnable: Runnable? = null
    /**
     * True while the side rail is open; updateRailFocus sets it and collapseRail clears it. While
     * it is set, focusGridItem does nothing, refreshContent skips refocusSelected, and
     * dispatchKeyEvent skips its left-key handling.
     */
    var isLoadingRows = false
    /**
     * refreshContent keeps the current selection when this is set and a forced refresh shows a
     * reused snapshot. Otherwise it scrolls to the top, requests initial focus and sets this flag.
     * switchMode clears it, and reloadContent sets it to the opposite of requestFocus.
     */
    var hasMoreRows = false
    /**
     * dispatchKeyEvent runs its own key handling only while this is true.
     */
    var isRefreshing = false
    var isSearching = false
    var hasFocusRestored = false
    var fullGridTotal = 0
    var categoryLoadJob: Job? = null
    lateinit var imageBackdrop: ImageView
    lateinit var textTitle: TextView
    lateinit var imageLogo: ImageView
    var lastCategoryKey: String? = null
    lateinit var textMeta: TextView
    var isSeriesCategory = false
    lateinit var textRating: TextView
    lateinit var textGenre: TextView
    lateinit var textDescription: TextView
    var rowsJob: Job? = null
    lateinit var textCast: TextView
    lateinit var textDirector: TextView
    var isPreviewVisible = false

    var lastFocusedRow = 0
    var hasPendingRefresh = false
    lateinit var textFullCategoryCount: TextView
    lateinit var fullGridAdapter: VodGridAdapter
    lateinit var emptyStateContainer: LinearLayout
    var contentType: String = "movies"
    var movieCategories: List<Any> = emptyList()
    var seriesCategories: List<Any> = emptyList()
    var homeRows: List<Any> = emptyList()
    val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    var movieCategoryIndex: Map<String, Any> = emptyMap()
    @Volatile
    var seriesCategoryIndex: Map<String, Any> = emptyMap()
    var continueWatching: List<Any> = emptyList()

    // Stalker items keyed by buildCacheKey(playlistId, id, isSeries)
    val categoryItemCache = ConcurrentHashMap<String, Any>()
    /**
     * Page cursor for the full grid; the See all branch resets it to 1 before starting a load.
     */
    var currentPage = 1
    /**
     * Receiver that onDestroy unregisters when receiverRegistered is set.
     */
    val backHandler = MultiActionReceiver(3, this)

    /**
     * Runs openPlayer in a lifecycle coroutine, after cancelling the playbackJob left by any
     * earlier call.
     */
    fun startPlayback(
        index: Int,
        isSeries: Boolean,
        positionMs: Long,
        url: String,
        title: String,
        stream: VodStream? = null,
        seriesItem: SeriesItem? = null
    ) {
        playbackJob?.cancel()
        playbackJob = lifecycleScope.launch {
            openPlayer(isSeries, seriesItem, title, stream, url, positionMs, index)
        }
    }

    companion object {
        /**
         * Snapshot shared by every instance of this activity. refreshContent reuses it only when
         * its key matches, and reloadContent clears it.
         */
        @Volatile
        var sessionCache: VodHomeSnapshot? = null

        /**
         * Classifies a resume entry as a movie. Ids starting "addon_" are never movies. Otherwise
         * any explicit movie signal counts, and an entry with no series signal defaults to movie.
         * For example, contentId "12345" with no addonId and no season is a movie. The same id
         * with season 2 is not, because isSeriesEntity then matches on the season.
         */
        fun isMovieEntity(entity: ResumePlaybackEntity): Boolean =
            !entity.contentId.startsWith("addon_") && (
                entity.contentType.equals("movie", ignoreCase = true) ||
                    entity.addonType.equals("movie", ignoreCase = true) ||
                    entity.addonId?.startsWith("vod:") == true ||
                    entity.contentId.startsWith("vod_") ||
                    entity.contentId.startsWith("vod_movie_") ||
                    (entity.addonId?.startsWith("series:") != true &&
                        !entity.contentId.startsWith("series_") &&
                        !entity.contentId.startsWith("vod_series_") && !isSeriesEntity(entity)))

        /**
         * Classifies a resume entry as a series. Ids starting "addon_" never match, while explicit
         * series types or prefixes do. Without them, a season above 0 decides, unless the entry
         * carries a "vod:" addonId or a "vod_" contentId.
         */
        fun isSeriesEntity(entity: ResumePlaybackEntity): Boolean =
            !entity.contentId.startsWith("addon_") && (
                entity.contentType.equals("series", ignoreCase = true) ||
                    entity.addonType.equals("series", ignoreCase = true) ||
                    entity.addonId?.startsWith("series:") == true ||
                    entity.contentId.startsWith("series_") ||
                    entity.contentId.startsWith("vod_series_") ||
                    entity.contentId.startsWith("addon_series_") ||
                    (entity.addonId?.startsWith("vod:") != true &&
                        !entity.contentId.startsWith("vod_movie_") &&
                        !entity.contentId.startsWith("vod_") &&
                        (entity.season ?: 0) > 0))

        fun getSeriesKey(entity: ResumePlaybackEntity): String {
            // Only the "series:" prefix is stripped, and the last two colon segments are kept. For
            // example, "series:src:tt42" gives "src:tt42", and "a:b:c" gives "b:c". An episode's
            // "series:12:345:2:5" keeps its playlist and series, "12:345".
            val addon = entity.addonId
                ?.removePrefix("series:")
                ?.split(":")
                ?.let { if (entity.addonId?.startsWith("series:") == true && it.size > 2) it.take(2) else it.takeLast(2) }
                ?.joinToString(":")
            if (!addon.isNullOrBlank()) return addon
            // Fallback when addonId gives nothing usable: "series_345_2_5" becomes "series_345".
            if (entity.contentId.startsWith("series_")) {
                entity.contentId.split("_").takeIf { it.size >= 2 }?.let { return "series_${it[1]}" }
            }
            // A "vod_series_" id keeps the text after its first colon, or the whole id when it has
            // none. Any other id is returned unchanged.
            return if (entity.contentId.startsWith("vod_series_")) {
                entity.contentId.substringAfter(':', entity.contentId)
            } else {
                entity.contentId
            }
        }

        /**
         * Key shared by itemCache and pendingLoads; (7, "345", true) gives "7:true:345".
         */
        fun buildCacheKey(playlistId: Long, key: String, seriesFlag: Boolean): String =
            "$playlistId:$seriesFlag:$key"

        /**
         * Acts on a clicked card according to its type. Catalogue cards open a detail activity,
         * resume cards play or open details, and next-up cards open the series page at the target
         * episode. See all cards switch the screen to the category grid. Folder and other item
         * types do nothing.
         */
        fun handleRowClick(activity: VodBrowseActivity, item: BrowseItem) {
            when (item) {
                is CatalogCard -> {
                    val preview = item.preview
                    // Treated as a series when the card says so or when the screen is in series
                    // mode.
                    val seriesFlag = preview.type == "series" || activity.contentType == "series"
                    // A non-numeric preview id gives 0, which skips the cached-detail lookup.
                    var sid = preview.id.toIntOrNull() ?: 0

                    // The portal item is looked up only for type-3 playlists. When one is found,
                    // its parsed id replaces sid and no cached detail is looked up.
                    val cached = if (activity.isSeriesEntity())
                        activity.itemCache[buildCacheKey(activity.playlistId, preview.id, seriesFlag)]
                    else null

                    if (seriesFlag) {
                        // Cached series info is used only when there is no portal item and both
                        // the id and the playlist are positive. Each extra prefers the cached
                        // value and falls back to the preview's own field.
                        val cachedDetail = if (cached == null && sid > 0 && activity.playlistId > 0L)
                            MetaLookup.getCachedSeriesInfo(activity.playlistId, sid, preview.name)
                        else null
                        val intent = Intent(activity, SeriesDetailActivity::class.java)
                        if (cached != null) {
                            sid = ChannelHelper.parseItemId(cached.id)
                        }
                        intent.putExtra("extra_series_id", sid)
                        intent.putExtra("extra_name", cachedDetail?.name ?: preview.name)
                        intent.putExtra("extra_playlist_id", activity.playlistId)
                        intent.putExtra("extra_poster", cachedDetail?.posterUrl ?: preview.poster)
                        // The background falls back to the poster when neither source has one.
                        intent.putExtra("extra_background", cachedDetail?.backdropUrl ?: preview.background ?: preview.poster)
                        intent.putExtra("extra_logo", cachedDetail?.logoUrl ?: preview.logo)
                        intent.putExtra("extra_rating", cachedDetail?.rating ?: preview.imdbRating)
                        // An empty name list joins to an empty string, which takeIf turns into
                        // null.
                        intent.putExtra("extra_cast", cachedDetail?.cast ?: preview.castNames.joinToString(", ").takeIf { it.isNotBlank() })
                        intent.putExtra("extra_director", cachedDetail?.director ?: preview.directorNames.joinToString(", ").takeIf { it.isNotBlank() })
                        intent.putExtra("extra_synopsis", cachedDetail?.plot ?: preview.description)
                        // Portal items are passed as JSON with their module, which is "series"
                        // when activeSource is not set.
                        cached?.let {
                            intent.putExtra("extra_stalker_item_json", ChannelHelper.toJson(it))
                            intent.putExtra("extra_stalker_module", activity.activeSource?.module ?: "series")
                        }
                        activity.startActivity(intent)
                        // Zero animations make the detail screen replace this one without a
                        // transition.
                        activity.overridePendingTransition(0, 0)
                        return
                    }
                    // Movies follow the same flow, using the VOD detail cache, "extra_stream_id"
                    // and the "vod" default module.
                    val cachedDetail = if (cached == null && sid > 0 && activity.playlistId > 0L)
                        MetaLookup.getCachedVodDetail(activity.playlistId, sid, preview.name)
                    else null
                    val intent = Intent(activity, VodDetailActivity::class.java)
                    if (cached != null) {
                        sid = ChannelHelper.parseItemId(cached.id)
                    }
                    intent.putExtra("extra_stream_id", sid)
                    intent.putExtra("extra_name", cachedDetail?.name ?: preview.name)
                    intent.putExtra("extra_playlist_id", activity.playlistId)
                    intent.putExtra("extra_poster", cachedDetail?.posterUrl ?: preview.poster)
                    intent.putExtra("extra_background", cachedDetail?.backdropUrl ?: preview.background ?: preview.poster)
                    intent.putExtra("extra_logo", cachedDetail?.logoUrl ?: preview.logo)
                    intent.putExtra("extra_rating", cachedDetail?.rating ?: preview.imdbRating)
                    intent.putExtra("extra_cast", cachedDetail?.cast ?: preview.castNames.joinToString(", ").takeIf { it.isNotBlank() })
                    intent.putExtra("extra_director", cachedDetail?.director ?: preview.directorNames.joinToString(", ").takeIf { it.isNotBlank() })
                    intent.putExtra("extra_synopsis", cachedDetail?.synopsis ?: preview.description)
                    cached?.let {
                        intent.putExtra("extra_stalker_item_json", ChannelHelper.toJson(it))
                        intent.putExtra("extra_stalker_module", activity.activeSource?.module ?: "vod")
                    }
                    activity.startActivity(intent)
                    activity.overridePendingTransition(0, 0)
                    return
                }
                is ResumeItem -> {
                    // Remembers which title was opened; the key comes from buildContentKey, for
                    // example "movie:678".
                    activity.currentContentKey = buildContentKey(item.entity)
                    // With continueWatchingAutoPlay, playback starts straight away from the saved
                    // position; otherwise the detail page opens.
                    if (activity.layoutStore.continueWatchingAutoPlay) {
                        activity.playEntity(item.entity, false)
                    } else {
                        activity.openDetail(item.entity)
                    }
                    return
                }
                is NextUpEpisode -> {
                    activity.currentContentKey = playbackKey(item)
                    // A non-numeric series id gives 0. That skips the cached info, leaving the
                    // card's own art and synopsis and no rating, cast or director.
                    val sid = item.seriesId.toIntOrNull() ?: 0
                    val seriesDetail = if (sid > 0 && activity.playlistId > 0L)
                        MetaLookup.getCachedSeriesInfo(activity.playlistId, sid, item.name)
                    else null
                    val intent = Intent(activity, SeriesDetailActivity::class.java)
                    intent.putExtra("extra_series_id", sid)
                    intent.putExtra("extra_name", seriesDetail?.name ?: item.name)
                    intent.putExtra("extra_playlist_id", activity.playlistId)
                    intent.putExtra("extra_poster", seriesDetail?.posterUrl ?: item.posterUrl)
                    intent.putExtra("extra_background", seriesDetail?.backdropUrl ?: item.backgroundUrl ?: item.posterUrl)
                    intent.putExtra("extra_logo", seriesDetail?.logoUrl ?: item.logoUrl)
                    intent.putExtra("extra_rating", seriesDetail?.rating)
                    intent.putExtra("extra_cast", seriesDetail?.cast)
                    intent.putExtra("extra_director", seriesDetail?.director)
                    intent.putExtra("extra_synopsis", seriesDetail?.plot ?: item.synopsis)
                    // The target season and episode let the series page open on the next-up
                    // episode.
                    intent.putExtra("extra_target_season", item.season)
                    intent.putExtra("extra_target_episode", item.episode)
                    activity.startActivity(intent)
                    activity.overridePendingTransition(0, 0)
                    return
                }
                is SeeAllCategory -> {
                    val catId = item.categoryId
                    // Rebuilds the row key used by buildRows and buildCategoryRows, for example
                    // "series_cat_30".
                    val fullKey = (if (item.isSeries) "series_cat_" else "vod_cat_") + catId

                    // Index of the last catalogue card in the row, used to restore focus
                    val row = activity.homeAdapter.rows.firstOrNull { it.key == fullKey }
                    val lastCardIndex = row?.items
                        ?.indexOfLast { it is CatalogCard }
                        ?.takeIf { it >= 0 } ?: 0
                    // exitFullGrid reads these three fields to put focus back on the row's last
                    // card.
                    activity.currentMode = fullKey
                    activity.focusIndex = lastCardIndex
                    activity.gridVisible = true
                    // Rows stop taking focus and are hidden. The grid also starts with focus
                    // blocked and its selection at the first item.
                    activity.homeAdapter.setFocusEnabled(false)
                    activity.recyclerRows.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    activity.recyclerRows.visibility = View.GONE
                    activity.recyclerFullGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    activity.fullGridAdapter.selectedPosition = 0

                    val title = item.categoryName
                    activity.textFullCategoryTitle.text = title
                    // "1 / N" appears only when the total is known; type-3 rows pass -1 and show
                    // nothing.
                    activity.textFullCategoryCount.text = if (item.totalCount > 0) "1 / ${item.totalCount}" else ""
                    activity.fullCategoryContainer.visibility = View.VISIBLE

                    // Outside TV, hide the in-grid title and show a top back bar instead
                    val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    val isTV = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            activity.packageManager.hasSystemFeature("android.hardware.type.television")
                    if (!isTV) {
                        (activity.textFullCategoryTitle.parent as? View)?.visibility = View.GONE
                        DialogHelper.setVisible(activity, false)
                        // The back bar sends a normal back press, so leaving the grid goes through
                        // the usual back handling.
                        DialogHelper.addTopBackBar(activity, title, {
                            activity.onBackPressedDispatcher.onBackPressed()
                        })
                    }

                    // Earlier loads are cancelled so they cannot write into the new grid.
                    activity.fullGridJob?.cancel()
                    activity.rowsJob?.cancel()
                    // The category key is kept only for type-3 playlists.
                    activity.lastCategoryKey = if (activity.isSeriesEntity()) catId else null
                    activity.isSeriesCategory = item.isSeries
                    // Paging is reset before launch, so loadCurrentFullBrowseData starts from the first
                    // page with no load in flight.
                    activity.currentPage = 1
                    activity.isPageLoading = false
                    activity.fullGridJob = activity.lifecycleScope.launch {
                        activity.loadCurrentFullBrowseData(item)
                    }
                    return
                }
                is CollectionFolderItem -> {
                }
                else -> {
                }
            }
        }

        /**
         * Gives the same key format as buildContentKey, so currentContentKey compares across card
         * types. A next-up id "345:2" becomes "series:345", and other item types give null.
         */
        fun playbackKey(item: BrowseItem): String? {
            return when (item) {
                is ResumeItem -> buildContentKey(item.entity)
                is NextUpEpisode -> "series:${item.seriesId.substringBefore(':')}"
                else -> null
            }
        }

    /**
     * Builds the key stored in currentContentKey, either "series:<id>" or "movie:<id>", taking the
     * id from addonId first and contentId second.
     */
    fun buildContentKey(entity: ResumePlaybackEntity): String {
        val isSeries = (entity.season != null && entity.season > 0)
                || entity.contentType == "series"
                || entity.addonType == "series"
        return if (isSeries) {
            // Keys keep the raw id text rather than a parsed number. Both "series:12:345" and
            // "series:345" give "series:345", and the content-id fallback maps "vod_series_7_345"
            // and "series_345_2_5" to the same key.
            val seriesId = (if (entity.addonId != null) {
                entity.addonId.removePrefix("series:").split(":").getOrNull(1)?.takeIf { it.isNotBlank() }
                    ?: entity.addonId.removePrefix("series:").substringBefore(':').takeIf { it.isNotBlank() }
            } else null)
                ?: entity.contentId.takeIf { it.startsWith("vod_series_") }?.removePrefix("vod_series_")?.let { it.substringAfterLast('_', it).substringBefore(':') }
                ?: entity.contentId.removePrefix("series_").substringBefore('_').substringBefore(':')
            "series:$seriesId"
        } else {
            // Movies take the text after the last colon of addonId, so "vod:12:678" gives
            // "movie:678". Without a usable addonId, "vod_movie_12_678" drops its prefix and keeps
            // the part after the last underscore, also "678", and "vod_678" gives "678".
            val streamId = if (entity.addonId != null) {
                entity.addonId.removePrefix("vod:").substringAfterLast(':').takeIf { it.isNotBlank() }
                    ?: entity.contentId.removePrefix("vod_movie_").removePrefix("vod_").let { it.substringAfterLast('_', it) }
            } else {
                entity.contentId.removePrefix("vod_movie_").removePrefix("vod_").let { it.substringAfterLast('_', it) }
            }
            "movie:$streamId"
        }
    }

    /**
     * "7" gives "7.0". Blank, non-numeric, zero or negative text gives an empty string. format
     * uses the default locale, so the decimal mark follows the device.
     */
    fun formatRating(rating: String?): String {
        if (rating.isNullOrBlank()) return ""
        val v = rating.toDoubleOrNull() ?: return ""
        if (v <= 0) return ""
        return "%.1f".format(v)
    }

    /**
     * Joins the non-blank parts with a spaced bullet and drops a rating of exactly "0": ("7.5",
     * "2019", null) gives "7.5  •  2019".
     */
    fun joinMetaParts(rating: String?, releaseDate: String?, runtime: String?): String {
        val parts = mutableListOf<String>()
        if (!rating.isNullOrBlank() && rating != "0") parts.add(rating)
        if (!releaseDate.isNullOrBlank()) parts.add(releaseDate)
        if (!runtime.isNullOrBlank()) parts.add(runtime)
        return parts.joinToString("  •  ")
    }

        // Loads the next pending category of a type-3 playlist unless a load is already running
        fun startContentLoad(activity: VodBrowseActivity) {
            // Each guard returns quietly: a playlist that is not type 3, no loaded library, no
            // categories left, or a load still running. So this method never starts a second load
            // while one is active.
            val playlist = activity.currentPlaylist().takeIf { it?.type == 3 } ?: return
            val source = activity.activeSource ?: return
            if (activity.currentItemIndex >= activity.filteredCategories.size) return
            if (activity.categoryLoadJob?.isActive == true) return
            activity.categoryLoadJob = activity.lifecycleScope.launch(
                block = CategoryLoadCoroutine(activity, playlist, activity.contentType, source, activity.contentType == "series")
            )
        }
    }


    // Cached items by id
    @Volatile var vodStreamsById: Map<Int, VodStream> = emptyMap()
    /**
     * Series of the current playlist by id, read by playEntity for imdb and tmdb ids. Like
     * vodStreamsById, it is emptied by loadHomeRows and filled from a reused snapshot in
     * refreshContent.
     */
    @Volatile var cachedBackdrops: Map<Int, SeriesItem> = emptyMap()

    lateinit var titleView: TextView
    lateinit var backdropView: ImageView
    lateinit var genreView: TextView
    lateinit var buttonPlaylistSelector: TextView
    lateinit var synopsisText: TextView
    lateinit var directorText: TextView
    lateinit var castText: TextView
    lateinit var headerText: TextView


    lateinit var dimOverlay: View
    lateinit var railContainer: LinearLayout

    // Category loading state
    var pendingList: List<Any> = emptyList()
    /**
     * refreshContent also accepts a snapshot for the current playlist when this list is non-empty,
     * even if the snapshot's own maps are empty.
     */
    var emptyList: List<Any> = emptyList()
    /**
     * Library loaded by loadHomeRows. startContentLoad needs it, and handleRowClick reads its
     * module for portal items.
     */
    var activeSource: Library? = null

    // ── Detail navigation and playback ───────────────────────────────────────

    fun openDetail(entity: ResumePlaybackEntity) {
        // Opens the detail page for a resume entry. A series reads its playlist and series ids
        // from an addonId such as "series:12:345:2:5" (playlist 12, series 345). Otherwise it
        // reads "vod_series_12_345" (345) or "series_345_2_5" (345). The page is asked to open on
        // the entry's season and episode.
        if (isSeriesEntity(entity)) {
            val addonId = entity.addonId
            val targetPlaylistId = addonId?.removePrefix("series:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
            val seriesId = (if (addonId != null) {
                addonId.removePrefix("series:").split(":").getOrNull(1)?.toIntOrNull()
            } else null) ?: entity.contentId.takeIf { it.startsWith("vod_series_") }?.removePrefix("vod_series_")?.let { it.substringAfterLast('_', it).substringBefore(':') }?.toIntOrNull()
                ?: entity.contentId.removePrefix("series_").substringBefore('_').toIntOrNull() ?: 0
            // Cached details fill the extras only when both ids are positive; otherwise the
            // entry's own title and poster are used.
            val cached = if (seriesId > 0 && targetPlaylistId > 0) MetaLookup.getCachedSeriesInfo(targetPlaylistId, seriesId, entity.title) else null
            startActivity(Intent(this, SeriesDetailActivity::class.java).apply {
                putExtra("extra_series_id", seriesId)
                putExtra("extra_name", cached?.name ?: entity.title)
                putExtra("extra_playlist_id", targetPlaylistId)
                putExtra("extra_poster", cached?.posterUrl ?: entity.posterUrl)
                putExtra("extra_background", cached?.backdropUrl ?: entity.posterUrl)
                putExtra("extra_logo", cached?.logoUrl)
                putExtra("extra_rating", cached?.rating)
                putExtra("extra_cast", cached?.cast)
                putExtra("extra_director", cached?.director)
                putExtra("extra_synopsis", cached?.plot)
                putExtra("extra_target_season", entity.season)
                putExtra("extra_target_episode", entity.episodeNum)
            })
            overridePendingTransition(0, 0)
        } else {
            // Movies read "vod:12:678" as playlist 12 and stream 678, or else "vod_movie_12_678"
            // or "vod_678". The current playlistId is used when addonId gives no playlist, and an
            // id of 0 skips the cached detail.
            val addonId = entity.addonId
            val targetPlaylistId = addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
            val streamId = (if (addonId != null) {
                addonId.removePrefix("vod:").substringAfterLast(':').toIntOrNull()
            } else null) ?: entity.contentId.removePrefix("vod_movie_").let { it.substringAfterLast('_', it).toIntOrNull() }
                ?: entity.contentId.removePrefix("vod_").toIntOrNull() ?: 0
            val cached = if (streamId > 0 && targetPlaylistId > 0) MetaLookup.getCachedVodDetail(targetPlaylistId, streamId, entity.title) else null
            startActivity(Intent(this, VodDetailActivity::class.java).apply {
                putExtra("extra_stream_id", streamId)
                putExtra("extra_name", cached?.name ?: entity.title)
                putExtra("extra_playlist_id", targetPlaylistId)
                putExtra("extra_poster", cached?.posterUrl ?: entity.posterUrl)
                putExtra("extra_background", cached?.backdropUrl ?: entity.posterUrl)
                putExtra("extra_logo", cached?.logoUrl)
                putExtra("extra_rating", cached?.rating)
                putExtra("extra_cast", cached?.cast)
                putExtra("extra_director", cached?.director)
                putExtra("extra_synopsis", cached?.synopsis)
            })
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Plays a resume entry, or opens its details when it cannot be played here.
     * SupportUtils.openStalkerTitle gets the first chance, and the call ends when it returns true.
     */
    @Suppress("DEPRECATION")
    fun playEntity(entity: ResumePlaybackEntity, startFromZero: Boolean) {
        if (SupportUtils.openStalkerTitle(this, entity.contentId, startFromZero)) return

        // Content key used for resume
        currentContentKey = buildContentKey(entity)

        val isSeries = isSeriesEntity(entity)
        // With a stream URL, the player starts directly. The URL is recorded against the current
        // playlistId, not the id parsed from the entry.
        if (entity.streamUrl.isNotBlank()) {
            PlaybackOriginStore(this).saveOrigin(entity.streamUrl, PlaybackAuthorisation.Origin(playlistId))

            // Resolve TMDB/IMDB IDs
            var resolvedTmdbId = 0
            var resolvedImdbId: String? = null
            if (isSeries) {
                val addonId = entity.addonId
                val targetPlaylistId = addonId?.removePrefix("series:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                val seriesId = (if (addonId != null) {
                    addonId.removePrefix("series:").split(":").getOrNull(1)?.toIntOrNull()
                } else null) ?: entity.contentId.takeIf { it.startsWith("vod_series_") }?.removePrefix("vod_series_")?.let { it.substringAfterLast('_', it).substringBefore(':') }?.toIntOrNull()
                    ?: entity.contentId.removePrefix("series_").substringBefore('_').toIntOrNull() ?: 0
                val cached = if (seriesId > 0 && targetPlaylistId > 0) MetaLookup.getCachedSeriesInfo(targetPlaylistId, seriesId, entity.title) else null
                val seriesItem = cachedBackdrops[seriesId]
                resolvedImdbId = cached?.imdbId ?: seriesItem?.imdbId
                // A positive tmdb id from the detail cache wins, then the one on the cached series
                // item, then 0.
                resolvedTmdbId = cached?.tmdbId?.takeIf { it > 0 } ?: seriesItem?.tmdbId ?: 0
            } else {
                val addonId = entity.addonId
                val targetPlaylistId = addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                val streamId = (if (addonId != null) {
                    addonId.removePrefix("vod:").substringAfterLast(':').toIntOrNull()
                } else null) ?: entity.contentId.removePrefix("vod_movie_").let { it.substringAfterLast('_', it).toIntOrNull() }
                    ?: entity.contentId.removePrefix("vod_").toIntOrNull() ?: 0
                val cached = if (streamId > 0 && targetPlaylistId > 0) MetaLookup.getCachedVodDetail(targetPlaylistId, streamId, entity.title) else null
                val stream = vodStreamsById[streamId]
                resolvedImdbId = cached?.imdbId
                resolvedTmdbId = cached?.tmdbId?.takeIf { it > 0 } ?: stream?.tmdbId ?: 0
            }

            val intent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
                context = this,
                streamUrl = entity.streamUrl,
                contentId = entity.contentId,
                title = entity.title,
                posterUrl = entity.posterUrl,
                backdropUrl = entity.backgroundUrl ?: entity.posterUrl,
                rating = entity.rating,
                meta = entity.meta,
                cast = entity.cast,
                director = entity.director,
                synopsis = entity.synopsis,
                mediaType = if (isSeries) "series" else "movie",
                addonId = entity.addonId,
                season = entity.season ?: -1,
                episode = entity.episodeNum ?: -1,
                episodeTitle = entity.episodeTitle,
                episodeThumbnail = entity.episodeThumbnailUrl ?: entity.posterUrl,
                imdbId = resolvedImdbId,
                tmdbId = resolvedTmdbId
            )
            // The start-from-zero extra is added only when startFromZero is true.
            if (startFromZero) {
                intent.putExtra("extra_addon_player_start_from_zero", true)
            }
            startActivity(intent)
        } else {
            // No stream URL: series open their detail page, movies are resolved from the cached stream when possible
            if (isSeries) {
                openDetail(entity)
            } else {
                val addonId = entity.addonId
                val targetPlaylistId = addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                val streamId = (if (addonId != null) {
                    addonId.removePrefix("vod:").substringAfterLast(':').toIntOrNull()
                } else null) ?: entity.contentId.removePrefix("vod_movie_").let { it.substringAfterLast('_', it).toIntOrNull() }
                    ?: entity.contentId.removePrefix("vod_").toIntOrNull() ?: 0
                // A movie without a URL can still play when its stream is in vodStreamsById and
                // the playlist id is positive; otherwise the detail page opens.
                val stream = vodStreamsById[streamId]
                if (stream != null && targetPlaylistId > 0) {
                    lifecycleScope.launch {
                        playVod(targetPlaylistId, stream, entity, streamId, startFromZero)
                    }
                } else {
                    openDetail(entity)
                }
            }
        }
    }

    /**
     * Refreshes the rows in place, but only when a playlist is chosen and found and rows are
     * already shown.
     */
    fun reloadHomeRows() {
        val id = playlistId
        if (id <= 0) return
        val rows = homeAdapter.rows
        if (rows.isEmpty()) return
        val playlist = currentPlaylist() ?: return
        lifecycleScope.launch { refreshHomeRows(playlist, contentType, false) }
    }

    /**
     * Shows the touch navigation bar. In TV mode, or on a leanback or television device, it
     * returns without showing anything.
     */
    fun showNonTvPrompt() {
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        val isTvMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        val hasLeanback = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (isTvMode || hasLeanback) return
        DialogHelper.showFloatingBar(this, NavigationTarget.VOD, "home", contentType == "series",
            VodBrowseSetup(this, 4), null, VodBrowseSetup(this, 5), VodBrowseSetup(this, 6),
            VodBrowseSetup(this, 7), VodBrowseSetup(this, 8), null, VodBrowseSetup(this, 9))
    }


    fun updatePlaylistSelector() {
        val active = playlists.find { it.id == playlistId }
        // Show the active playlist's label, or "Select Playlist" when none is active
        buttonPlaylistSelector.text = active?.label ?: "Select Playlist"
        // With no active playlist the text reads "Select Playlist", but the button stays hidden
        // unless pendingList has entries. A blank label is hidden the same way.
        buttonPlaylistSelector.visibility = if (active?.label?.isBlank() != false && pendingList.isEmpty()) View.GONE else View.VISIBLE
    }

    var lastSelectedId: String? = null
    var lastSelectedPosition: Int = 0
    var browseItem: BrowseItem? = null
    var contentItem: ContentItem? = null
    /**
     * Backdrop URL that showPreview last requested. It stops the same URL from being loaded twice
     * and is cleared when a title has no backdrop.
     */
    var pendingRowKey: String? = null
    /**
     * Logo request started by showPreview, disposed before the next one starts.
     */
    var backdropRequest2: Disposable? = null
    /**
     * Task that showPreview posts on mainHandler 300 ms after starting a logo load; the next call
     * removes it.
     */
    var previewTask: VodBrowsePreviewTask? = null
    lateinit var textPreviewTitle: TextView
    lateinit var imagePreviewLogo: ImageView
    lateinit var textPreviewRating: TextView
    lateinit var textPreviewMeta: TextView
    lateinit var textPreviewCast: TextView
    lateinit var textPreviewDirector: TextView
    lateinit var textPreviewSynopsis: TextView
    /**
     * Invoked by updateRailFocus when the rail opens.
     */
    var heroRow: (() -> Unit)? = null
    lateinit var textHeader: TextView
    lateinit var gridAdapter: VodGridAdapter
    lateinit var emptyState: LinearLayout
    /**
     * Type-3 catalogue items keyed by buildCacheKey; cacheMetaEntries writes each item under two
     * ids.
     */
    val itemCache: ConcurrentHashMap<String, CatalogItem> = ConcurrentHashMap()


    /**
     * Shows cached rows at once when possible, then always launches loadVodBrowse, replacing any
     * earlier refresh job.
     */
    fun refreshContent(force: Boolean) {
        refreshJob?.cancel()
        val profilePref = getSharedPreferences("profile_prefs", MODE_PRIVATE)
        val active = profilePref.getString("active_profile", "Default") ?: "Default"
        val vodPrefs = getSharedPreferences("vod_prefs", MODE_PRIVATE)
        // Reads the playlist picked for this profile first, then the key without a profile suffix.
        // 0 means none was saved, and then a snapshot for any playlist passes the playlist test.
        val expectedPid = if (vodPrefs.contains("selected_playlist_id_$active")) {
            vodPrefs.getLong("selected_playlist_id_$active", 0L)
        } else {
            vodPrefs.getLong("selected_playlist_id", 0L)
        }
        // Only reuse the cross-activity session cache when it was built for the current
        // profile, playlist and content type, VOD is still enabled for that playlist,
        // and it has something to show.
        val cached = sessionCache?.takeIf {
            it.key.profile == active &&
            it.key.mode == contentType &&
            (expectedPid <= 0L || it.key.playlistId == expectedPid) &&
            PlaylistSettingsStore(this).getSettings(it.key.playlistId).includeVod &&
            (ProfileStore(this).getPlaylistFlags(profilePref.getString("active_profile", "Default") ?: "Default")[it.key.playlistId]?.vod ?: true) &&
            (it.vodById.isNotEmpty() || it.seriesById.isNotEmpty() || (it.key.playlistId == playlistId && emptyList.isNotEmpty()))
        }
        // The snapshot is shown only into an empty list, so rows already on screen are left alone.
        if (cached != null && homeAdapter.rows.isEmpty()) {
            playlistId = cached.key.playlistId
            vodStreamsById = cached.vodById
            cachedBackdrops = cached.seriesById
            emptyState.visibility = View.GONE
            recyclerRows.visibility = View.VISIBLE
            homeAdapter.updateRows(cached.rows)
            // A forced refresh with hasMoreRows set keeps the selection and refocuses it unless
            // the rail is open. Otherwise the list starts at the top with initial focus, and
            // hasMoreRows becomes true.
            if (hasMoreRows && force) {
                if (!isLoadingRows) homeAdapter.refocusSelected()
            } else {
                hasMoreRows = true
                (recyclerRows.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                homeAdapter.requestInitialFocus()
            }
        }

        refreshJob = lifecycleScope.launch { loadVodBrowse(this@VodBrowseActivity, force) }
    }

    /**
     * Fills the preview panel for the focused title: the title or logo, the metadata block, and
     * the backdrop. Earlier logo work is cancelled first, so fast focus moves end with the last
     * title's images.
     */
    fun showPreview(
        bg: String?,
        title: String?,
        logo: String?,
        rating: String?,
        meta: String?,
        cast: String?,
        director: String?,
        synopsis: String?,
    ) {
        textPreviewTitle.text = title

        previewTask?.let { mainHandler.removeCallbacks(it) }
        backdropRequest2?.dispose()

        // A blank or blocked logo is treated as no logo.
        val logoUrl = logo?.trim()?.takeIf { it.isNotEmpty() && !MetaLookup.isLogoBlocked(it) }
        if (logoUrl != null) {
            textPreviewTitle.visibility = View.GONE
            // INVISIBLE keeps the logo's space while it loads, and the text title stays hidden
            // meanwhile.
            imagePreviewLogo.visibility = View.INVISIBLE
            val prefetchTask = VodBrowsePreviewTask(this, 0)
            previewTask = prefetchTask
            // VodBrowsePreviewTask(this, 0) runs 300 ms later unless the next call removes it
            // first.
            mainHandler.postDelayed(prefetchTask, 300L)
            // The logo is decoded at no more than 300 by 56 dp.
            val maxW = dpToPx(300f)
            val maxH = dpToPx(56f)
            backdropRequest2 = Coil.imageLoader(imagePreviewLogo.context).enqueue(
                ImageRequest.Builder(imagePreviewLogo.context)
                    .data(logoUrl)
                    .target(imagePreviewLogo)
                    .size(maxW, maxH)
                    .allowRgb565(true)
                    .crossfade(false)
                    .listener(PreviewRequestListener(this, logoUrl))
                    .build()
            )
        } else {
            // No logo: clear any previous one and show the text title instead.
            imagePreviewLogo.setImageDrawable(null)
            imagePreviewLogo.visibility = View.GONE
            textPreviewTitle.visibility = View.VISIBLE
        }

        // Missing values are bound as empty strings.
        AddonMetaFormat.bindMetadataBlock(
            textPreviewRating, textPreviewMeta, textPreviewCast, textPreviewDirector, textPreviewSynopsis,
            rating.orEmpty(), meta.orEmpty(), cast.orEmpty(), director.orEmpty(), synopsis.orEmpty(),
        )

        // Backdrop keyed by URL so rebinds with a new art URL still fetch.
        val backdrop = bg
        // With no backdrop, the image is cleared only if one was requested before; an already
        // blank view is left alone.
        if (backdrop.isNullOrBlank()) {
            if (pendingRowKey != null) {
                pendingRowKey = null
                backdropRequest?.dispose()
                imageBackdrop.setImageDrawable(null)
            }
            return
        }
        // The same URL as last time is not requested again, so rebinding one title does not
        // restart its backdrop. The text fields above are still updated.
        if (backdrop == pendingRowKey) return
        pendingRowKey = backdrop

        // The size is the screen size, capped at 1920 by 1080 and at least 1 px each way, so the
        // request never has a zero size.
        val w = resources.displayMetrics.widthPixels.coerceAtLeast(1)
        val h = resources.displayMetrics.heightPixels.coerceAtLeast(1)
        backdropRequest?.dispose()
        backdropRequest = Coil.imageLoader(imageBackdrop.context).enqueue(
            ImageRequest.Builder(imageBackdrop.context)
                .data(backdrop)
                .target(imageBackdrop)
                .size(w.coerceAtMost(1920), h.coerceAtMost(1080))
                .allowRgb565(true)
                .crossfade(200)
                .build()
        )
    }

    /**
     * Does nothing when the mode is already current. Otherwise it moves to the new mode, closes
     * the grid, and resets the adapter and the tabs. It also clears hasMoreRows, so a reused
     * snapshot shows from the top.
     */
    fun switchMode(newMode: String) {
        if (contentType == newMode) return
        contentType = newMode
        mode = newMode
        focusIndex = 0
        if (gridVisible) exitFullGrid()
        homeAdapter.resetState()
        updateTabSelection()
        hasMoreRows = false
        refreshContent(false)
    }

    /**
     * Opens the options for a card, with ids built the same way openPlayer builds them.
     */
    fun loadMetaDetails(preview: MetaPreview) {
        val isSeries = preview.type == "series" || contentType == "series"

        val cache = if (isSeriesEntity()) itemCache[buildCacheKey(playlistId, preview.id, isSeries)] else null

        // The canonical id is the portal item's parsed id, or else the preview id.
        val canonical = cache?.let { ChannelHelper.parseItemId(it.id).toString() } ?: preview.id
        // For playlist 7 and movie 345 the ids are "vod_movie_7_345" and "vod_345"; series use
        // "vod_series_7_345" and "series_345".
        val stableId = if (isSeries) "vod_series_${playlistId}_$canonical"
                        else "vod_movie_${playlistId}_$canonical"
        val favoriteId = (if (isSeries) "series_" else "vod_") + canonical

        lifecycleScope.launch {
            ShowItemOptionsAction(this@VodBrowseActivity, preview, stableId, favoriteId, canonical, cache, isSeries).run()
        }

    }

    /**
     * Lets the user pick a playlist from a choice dialog, or shows a short message when there are
     * none.
     */
    fun showPlaylistPicker() {
        val pls = playlists
        if (pls.isEmpty()) {
            Toast.makeText(this, "No playlists available", Toast.LENGTH_SHORT).show()
            return
        }
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTV = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature("android.software.leanback")
            || packageManager.hasSystemFeature("android.hardware.type.television")
        val isTouch = !isTV
        // Type-3 playlists get a suffix after a middle dot.
        val names = pls.map { pl ->
            if (pl.type == 3) "${pl.label} \u00B7 Stalker" else pl.label
        }
        // Preselects the current playlist, or the first one when it is not in the list.
        val currentIdx = pls.indexOfFirst { it.id == playlistId }.coerceAtLeast(0)
        // D-pad anchor for the dialog on TV.
        val plpAnchor = if (isTV) findViewById<View>(R.id.railMovies) else null
        // On TV, the dialog is anchored to the movies rail item, and the rail is opened first.
        if (isTV) updateRailFocus()
        // The callback indexes the list captured when the dialog opened, so the index matches the
        // names shown.
        DialogHelper.showChoiceDialog(
            this, "Select Playlist", names, currentIdx, plpAnchor,
            { index: Int -> selectPlaylist(pls[index], isTouch, plpAnchor) },
        )
    }

    /**
     * Opens the side rail on TV; other devices return at once. Rows and grid stop taking focus,
     * isLoadingRows is set, and the content moves right by the style's width. collapseRail
     * reverses this.
     */
    fun updateRailFocus() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTV = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature("android.software.leanback")
            || packageManager.hasSystemFeature("android.hardware.type.television")
        if (!isTV) return

        heroRow?.invoke()
        homeAdapter.setFocusEnabled(false)
        recyclerRows.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        recyclerFullGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        isLoadingRows = true
        railContainer.visibility = View.VISIBLE
        val railIds = listOf(
            R.id.activeProfile, R.id.railAnime, R.id.railHome,
            R.id.railSearch, R.id.railMovies,
            R.id.railSeries, R.id.railTv, R.id.railAccount, R.id.railSettings
        )
        // The dim overlay is shown only if a rail item already has focus when this runs.
        dimOverlay.visibility = if (railIds.any { findViewById<View>(it)?.hasFocus() == true })
            View.VISIBLE
        else View.GONE
        val contentArea = findViewById<LinearLayout>(R.id.vod_browse_content)
        val params = contentArea.layoutParams as FrameLayout.LayoutParams
        params.marginStart = dpToPx(AppearanceHelper.getStyleHeightDp(AppearanceHelper.loadAppearance(this).style).toFloat())
        contentArea.layoutParams = params
    }

    /**
     * Offers five actions for a continue-watching entry and preselects the first. The dialog is
     * anchored at the focused view, or at the rows list when nothing has focus, and CallbackLambda
     * receives the choice.
     */
    fun showResumeOptions(entry: ResumePlaybackEntity) {
        val options = listOf("Resume Playback", "Play from Beginning", "Open Details", "Remove from Continue Watching", "Cancel")
        val anchor: View = currentFocus ?: recyclerRows
        DialogHelper.showChoiceDialog(this, entry.title, options, 0, anchor, CallbackLambda(this, 1, entry))
    }

    /**
     * Each item is stored under its raw id and under ChannelHelper.parseItemId of that id as text,
     * so a lookup by either id finds it. When both are the same text, the second write stores the
     * same item again.
     */
    fun cacheMetaEntries(playlistId: Long, isSeries: Boolean, items: ArrayList<CatalogItem>) {
        items.forEach { item ->
            itemCache[buildCacheKey(playlistId, item.id, isSeries)] = item
            itemCache[buildCacheKey(playlistId, ChannelHelper.parseItemId(item.id).toString(), isSeries)] = item
        }
    }

    /** Builds an XtreamClient from a PlaylistEntity, returning null if unsupported type. */
    fun createClient(pl: PlaylistEntity): XtreamClient? {
        // Only type-0 playlists get a client, so buildRows makes no server fetches for other
        // types.
        if (pl.type != 0) return null
        val ps = PlaylistSettingsStore(this).getSettings(pl.id)
        // Trailing slashes are trimmed from the server URL, and the stored password is decrypted
        // before use.
        return XtreamClient(
            pl.serverUrl.trimEnd('/'),
            pl.username,
            SecureStringStore.decrypt(this, pl.password),
            ps.userAgent,
        )
    }


    lateinit var emptyContainer: LinearLayout

    /**
     * Key handling differs only while isRefreshing is set; otherwise every event goes to the
     * default path.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!isRefreshing) return super.dispatchKeyEvent(event)
        
        // While a row focus is still pending, the remote keys are handled here
        if (event.action == KeyEvent.ACTION_DOWN) {
            // While a row focus is pending and the rows are shown, OK, Enter and right are
            // swallowed. Up and down move between rows through the adapter, and left opens the
            // rail.
            if (homeAdapter.pendingFocusRowId != null && !gridVisible) {
                val key = event.keyCode
                when (key) {
                    KeyEvent.KEYCODE_ENTER -> return true
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // A held key reports repeatCount above 0, which is passed on as a flag.
                        homeAdapter.handleVerticalFocusRequest(-1, event.repeatCount > 0)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        homeAdapter.handleVerticalFocusRequest(1, event.repeatCount > 0)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER -> { /* Ignore OK press during refresh */ return true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        homeAdapter.invalidateRows()
                        restoreFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> return true
                }
            }
        }

        // Left, right or back while the rail is closed invalidates the rows before normal handling
        // continues.
        val keysWeTrack = listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK)
        if (!isLoadingRows && event.action == KeyEvent.ACTION_DOWN && keysWeTrack.contains(event.keyCode)) {
            homeAdapter.invalidateRows()
        }
        
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? android.app.UiModeManager
        val isTv = uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION || 
                   packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) ||
                   packageManager.hasSystemFeature("android.hardware.type.television")

        // On TV with the rail closed, left opens the rail when nothing is shown, nothing has
        // focus, or focus is outside the rows list. Inside the rows, left moves within them as
        // usual, and with the grid shown it is not handled here.
        if (isTv && !isLoadingRows) {
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                val focusedNow = currentFocus
                if (!hasContent() || focusedNow == null) {
                    restoreFocus()
                    return true
                }
                if (!gridVisible) {
                    // Home rows mode
                    var view: View? = focusedNow
                    var inRecyclerRows = false
                    // Walks up the parent chain to see whether focus is inside recyclerRows.
                    while (view != null) {
                        if (view === recyclerRows) {
                            inRecyclerRows = true
                            break
                        }
                        view = view.parent as? View
                    }
                    
                    if (!inRecyclerRows) {
                        restoreFocus()
                        return true
                    } else {
                        return super.dispatchKeyEvent(event)
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Pushes these layoutStore values into homeAdapter and tints the preview rating with the
     * accent color.
     */
    fun applyLayoutSettings() {
        val accent = AddonAppearance.accentFor(layoutStore.colorTheme)

        homeAdapter.setAccentColor(accent)
        homeAdapter.setCardWidth(layoutStore.posterCardWidthDp)
        homeAdapter.setShowTitles(layoutStore.posterLabelsEnabled)
        homeAdapter.setCardGap(layoutStore.posterCardCornerRadiusDp)
        homeAdapter.setCardsEnabled(layoutStore.rgb565Enabled)
        homeAdapter.instantScroll = layoutStore.fastHorizontalNavigationEnabled
        homeAdapter.smoothScroll = layoutStore.smoothBringIntoViewEnabled
        homeAdapter.setLandscapePosters(
            layoutStore.modernLandscapePostersEnabled,
            layoutStore.alwaysShowLandscapeClearlogo
        )
        homeAdapter.setCardDepth(
            layoutStore.cardDepthEnabled,
            layoutStore.cardDepthEdgeStrength,
            layoutStore.cardDepthSheenStrength,
            layoutStore.cardDepthEdgeCoverage
        )
        textPreviewRating.setTextColor(accent)
    }

    var isFirstLoad = false
    /**
     * Applies the phone layout of rows and grid; tablets return without changes.
     */
    fun applyGridLayout() {
        if (!isTablet(this)) {
            val columns = computeColumnCount(this, 0, 6)
            val existingLayoutManager = recyclerFullGrid.layoutManager as? androidx.recyclerview.widget.GridLayoutManager
            // An existing grid layout manager gets the new span count, unless it is a
            // TopAlignGridLayoutManager. In that case it is replaced by a plain GridLayoutManager,
            // as a missing one is.
            if (existingLayoutManager != null && existingLayoutManager !is TopAlignGridLayoutManager) {
                existingLayoutManager.spanCount = columns
            } else {
                recyclerFullGrid.layoutManager = GridLayoutManager(this, columns)
            }

            // The root and scrim views are hidden here.
            findViewById<View>(R.id.vod_browse_root)?.visibility = View.GONE
            findViewById<View>(R.id.vod_browse_scrim)?.visibility = View.GONE

            // Paddings and insets are set up only once
            if (!isFirstLoad) {
                // isFirstLoad only marks that padding has been applied; nothing in this method
                // clears it.
                isFirstLoad = true
                recyclerRows.clipToPadding = false
                recyclerRows.setPadding(
                    0, dpToPx(this, 16), 0, dpToPx(this, 96)
                )
                applyInsetPadding(true, false, recyclerRows)
                recyclerFullGrid.clipToPadding = false
                recyclerFullGrid.setPadding(
                    dpToPx(this, 12), dpToPx(this, 58), dpToPx(this, 12), dpToPx(this, 96)
                )
                applyInsetPadding(true, false, recyclerFullGrid)
            }
            
            DisplayHelper.disableTouchFocusRecursive(recyclerRows)
            DisplayHelper.disableTouchFocusRecursive(recyclerFullGrid)

            
            // When attached, the grid adapter re-measures and redraws every item.
            fullGridAdapter.recyclerView?.let {
                fullGridAdapter.updateLayoutSize(it)
                fullGridAdapter.notifyDataSetChanged()
            }
        }
    }
    lateinit var headerTitle: TextView
    lateinit var headerSubtitle: TextView
    lateinit var catalogueManager: CatalogueCache
    var isLoading = false
    var selectedCategoryId: String? = null
    var selectedCategoryName: String? = null
    var posterLoad: Disposable? = null
    var backdropLoad: Disposable? = null

    var loadJob: Job? = null
    var gridShown = false
    var started = false
    /**
     * buildRows clears pageCursor, pageItems and pageIndex before each build.
     */
    var pageCursor: PagedItems? = null
    var activePlaylistId = 0L
    var pageIndex = 0
    lateinit var previewBackdrop: ImageView
    lateinit var previewLogo: ImageView
    lateinit var previewTitle: TextView
    lateinit var previewMeta: TextView
    lateinit var previewPlot: TextView
    lateinit var previewGenres: TextView
    lateinit var previewCast: TextView
    lateinit var rowsList: RecyclerView
    lateinit var rowsAdapter: CardRowAdapter
    lateinit var rowsContainer: LinearLayout
    lateinit var gridList: RecyclerView
    lateinit var gridContainer: LinearLayout
    var currentRows: List<BrowseRow> = emptyList()

    /**
     * Movies by vodId from the last buildRows, used by its continue-watching filter.
     */
    @Volatile
    var vodsById: Map<Int, VodStream> = emptyMap()

    /**
     * Series by seriesId from buildRows, used by its continue-watching filter and by
     * buildContinueWatchingRows for names, art and next-up lookups.
     */
    @Volatile
    var seriesById: Map<Int, SeriesItem> = emptyMap()
    var pageItems: List<Any> = emptyList()

    /**
     * Builds the browse rows of one playlist for [requestedMode] ("series" or movies),
     * filling the catalogue cache from the server when it is empty, and puts the
     * continue-watching rows first. [onError] is called when a fetch or a save fails.
     */
    suspend fun buildRows(requestedMode: String, playlistId: Long, onError: () -> Unit): List<BrowseRow> {
        val rows = ArrayList<BrowseRow>()
        // No playlist, or one the active profile may not use, gives no rows at all, not even
        // continue watching.
        if (playlistId <= 0L || !ProfileRepository(this).canUsePlaylist(playlistId)) {
            return rows
        }
        // The in-memory list is tried before the database.
        val playlist = playlists.firstOrNull { it.id == playlistId }
            ?: db.playlistDao().getById(playlistId)
        // Portal playlists (type 3) are built by their own loader.
        if (playlist != null && playlist.type == 3) {
            return loadHomeRows(requestedMode, playlist, onError)
        }
        // Resets the paging state before a new build.
        pageCursor = null
        pageItems = emptyList()
        pageIndex = 0
        if (requestedMode != "series") {
            var streams: List<VodStream> = catalogueManager.loadVodStreams(playlistId) ?: emptyList()
            val cachedCategories: List<Category> = catalogueManager.getVodCategories(playlistId) ?: emptyList()
            var categories = cachedCategories
            // Categories are fetched only when none are cached. A fetch error calls onError and
            // leaves the list empty.
            if (cachedCategories.isEmpty() && playlist != null) {
                val client = createClient(playlist)
                val fetched = runCatching { client?.getVodCategories() ?: emptyList() }.getOrElse {
                    if (it is CancellationException) throw it
                    onError()
                    emptyList()
                }
                if (fetched.isNotEmpty()) {
                    catalogueManager.saveVodCategories(playlistId, fetched)
                    categories = fetched
                }
            }
            if (streams.isEmpty() && playlist != null) {
                val client = createClient(playlist)
                if (client != null) {
                    var failed = false
                    // Streams are fetched only when the cache has none, and a failing full fetch
                    // sets failed.
                    var fetched: List<VodStream> = runCatching { client.getVodStreams(null) }.getOrElse {
                        if (it is CancellationException) throw it
                        failed = true
                        emptyList()
                    }
                    // When the full list comes back empty, ask for each category on its own.
                    if (fetched.isEmpty() && categories.isNotEmpty()) {
                        // The per-category pass starts with failed cleared, so an error from the
                        // full list is forgotten if every category succeeds. Any single failing
                        // category marks the whole result as failed.
                        failed = false
                        val collected = ArrayList<VodStream>()
                        for (category in categories) {
                            collected += runCatching { client.getVodStreams(category.categoryId) }.getOrElse {
                                if (it is CancellationException) throw it
                                failed = true
                                emptyList()
                            }
                        }
                        fetched = collected
                    }
                    // A failed result is reported and not saved, even if some categories returned
                    // items.
                    if (failed) {
                        onError()
                    }
                    if (!failed && fetched.isNotEmpty()) {
                        // Each vodId is saved once, then the list is read back so the rows use the
                        // stored version.
                        if (runCatching { catalogueManager.saveVodStreams(playlistId, fetched.distinctBy { it.vodId }) }.isFailure) {
                            onError()
                        }
                        streams = catalogueManager.loadVodStreams(playlistId) ?: emptyList()
                    }
                }
            }
            // Kept for the continue-watching filter at the end.
            vodsById = streams.associateBy { it.vodId }
            // Streams whose category is unknown get a placeholder group.
            if (categories.isEmpty() && streams.isNotEmpty()) {
                // Without categories, one placeholder "Group <id>" is made per distinct category
                // id found in the streams.
                categories = streams.map { it.categoryId }.distinct().map { Category(it, "Group $it") }
            } else if (streams.isNotEmpty()) {
                // With categories, known ones keep their order, and ids seen only in streams
                // follow as placeholders.
                val byId = categories.associateBy { it.categoryId }
                categories = (categories.map { it.categoryId } + streams.map { it.categoryId })
                    .distinct()
                    .map { byId[it] ?: Category(it, "Group $it") }
            }
            val policy = ParentalControl(this).currentPolicy()
            val savedOrder = GroupOrderStore(this).getOrder("vod", playlistId)
            // Parental policy keys look like "vod:7:12" for playlist 7, category 12.
            var visible: List<Category> = categories.filter { !policy.blocks("vod:$playlistId:${it.categoryId}") }
            if (savedOrder.isNotEmpty()) {
                // Categories in the saved order come first, by position. The rest keep their
                // relative order at the end, since sortedBy is stable.
                val position = savedOrder.withIndex().associate { it.value to it.index }
                visible = visible.sortedBy { position[it.categoryId] ?: Int.MAX_VALUE }
            }
            for (category in visible) {
                val inCategory: List<VodStream> =
                    streams.filter { it.categoryId == category.categoryId }
                // Empty categories give no row.
                if (inCategory.isNotEmpty()) {
                    val cards = ArrayList<BrowseItem>()
                    cards.addAll(
                        inCategory.take(20).map { stream ->
                            val detail = MetaLookup.getCachedVodDetail(playlistId, stream.vodId, stream.name)
                            val genre = detail?.genre ?: stream.genre
                            val cast = detail?.cast ?: stream.cast
                            val director = detail?.director ?: stream.director
                            // Runtime comes from the cached detail whenever one exists, even if it
                            // is 0.
                            val runtimeSecs = if (detail != null) detail.runtimeSecs else stream.runtimeSecs
                            // Comma lists are split and trimmed, with empty parts dropped: "Drama,
                            // Crime," gives Drama and Crime. Runtime in seconds becomes minutes,
                            // so 5400 shows as "90m".
                            val preview = MetaPreview(
                                stream.vodId.toString(),
                                "movie",
                                stream.name,
                                stream.posterUrl,
                                detail?.backdropUrl ?: stream.backdropUrl,
                                detail?.logoUrl ?: stream.logoUrl,
                                detail?.synopsis ?: stream.synopsis,
                                (detail?.year ?: stream.year)?.toString(),
                                imdbRating = detail?.rating ?: stream.rating,
                                genres = genre?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                cast = cast?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                director = director?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                runtime = if (runtimeSecs > 0) "${runtimeSecs / 60}m" else null,
                            )
                            CatalogCard(preview)
                        },
                    )
                    // The See all card carries the real count here, so the grid title can show "1
                    // / N".
                    if (inCategory.size > 20) {
                        cards.add(SeeAllCategory(category.categoryId, category.categoryName, inCategory.size, false))
                    }
                    rows.add(BrowseRow("vod_cat_${category.categoryId}", category.categoryName, cards))
                }
            }
        } else {
            // Series follow the same steps as movies, using seriesId for ids and "series:" for
            // policy keys.
            var items: List<SeriesItem> = catalogueManager.loadSeries(playlistId) ?: emptyList()
            val cachedCategories: List<Category> = catalogueManager.getSeriesCategories(playlistId) ?: emptyList()
            var categories = cachedCategories
            if (cachedCategories.isEmpty() && playlist != null) {
                val client = createClient(playlist)
                val fetched = runCatching { client?.getSeriesCategories() ?: emptyList() }.getOrElse {
                    if (it is CancellationException) throw it
                    onError()
                    emptyList()
                }
                if (fetched.isNotEmpty()) {
                    catalogueManager.saveSeriesCategories(playlistId, fetched, true)
                    categories = fetched
                }
            }
            if (items.isEmpty() && playlist != null) {
                val client = createClient(playlist)
                if (client != null) {
                    var failed = false
                    var fetched: List<SeriesItem> = runCatching { client.getSeriesStreams(null) }.getOrElse {
                        if (it is CancellationException) throw it
                        failed = true
                        emptyList()
                    }
                    // When the full list comes back empty, ask for each category on its own.
                    if (fetched.isEmpty() && categories.isNotEmpty()) {
                        failed = false
                        val collected = ArrayList<SeriesItem>()
                        for (category in categories) {
                            collected += runCatching { client.getSeriesStreams(category.categoryId) }.getOrElse {
                                if (it is CancellationException) throw it
                                failed = true
                                emptyList()
                            }
                        }
                        fetched = collected
                    }
                    if (failed) {
                        onError()
                    }
                    if (!failed && fetched.isNotEmpty()) {
                        if (runCatching { catalogueManager.saveSeries(playlistId, fetched.distinctBy { it.seriesId }) }.isFailure) {
                            onError()
                        }
                        items = catalogueManager.loadSeries(playlistId) ?: emptyList()
                    }
                }
            }
            seriesById = items.associateBy { it.seriesId }
            // Series whose category is unknown get a placeholder group.
            if (categories.isEmpty() && items.isNotEmpty()) {
                categories = items.map { it.categoryId }.distinct().map { Category(it, "Group $it") }
            } else if (items.isNotEmpty()) {
                val byId = categories.associateBy { it.categoryId }
                categories = (categories.map { it.categoryId } + items.map { it.categoryId })
                    .distinct()
                    .map { byId[it] ?: Category(it, "Group $it") }
            }
            val policy = ParentalControl(this).currentPolicy()
            val savedOrder = GroupOrderStore(this).getOrder("series", playlistId)
            var visible: List<Category> = categories.filter { !policy.blocks("series:$playlistId:${it.categoryId}") }
            if (savedOrder.isNotEmpty()) {
                val position = savedOrder.withIndex().associate { it.value to it.index }
                visible = visible.sortedBy { position[it.categoryId] ?: Int.MAX_VALUE }
            }
            for (category in visible) {
                val inCategory: List<SeriesItem> =
                    items.filter { it.categoryId == category.categoryId }
                if (inCategory.isNotEmpty()) {
                    val cards = ArrayList<BrowseItem>()
                    cards.addAll(
                        inCategory.take(20).map { item ->
                            val info = MetaLookup.getCachedSeriesInfo(playlistId, item.seriesId, item.name)
                            val genre = info?.genre ?: item.genre
                            val cast = info?.cast ?: item.cast
                            val director = info?.director ?: item.director
                            // Series runtime is already in minutes, so 45 shows as "45m".
                            val runtime = if (info != null) info.runtime else item.runtime
                            val preview = MetaPreview(
                                item.seriesId.toString(),
                                "series",
                                item.name,
                                item.posterUrl,
                                info?.backdropUrl ?: item.backdropUrl,
                                info?.logoUrl ?: item.logoUrl,
                                info?.plot ?: item.plot,
                                (info?.year ?: item.year)?.toString(),
                                imdbRating = info?.rating ?: item.rating,
                                genres = genre?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                cast = cast?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                director = director?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                runtime = if (runtime > 0) "${runtime}m" else null,
                            )
                            CatalogCard(preview)
                        },
                    )
                    if (inCategory.size > 20) {
                        cards.add(SeeAllCategory(category.categoryId, category.categoryName, inCategory.size, true))
                    }
                    rows.add(BrowseRow("series_cat_${category.categoryId}", category.categoryName, cards))
                }
            }
        }
        // Movie entries that still carry episode data are cleared and written back.
        val entries = db.resumeDao().getAll().map { stored ->
            val addonId = stored.addonId
            // A "vod:" entry with a season or episode set is copied with those cleared and
            // contentType "movie", and the copy is upserted during the build.
            if (addonId != null && addonId.startsWith("vod:") &&
                (stored.season != null || stored.episodeNum != null)
            ) {
                val fixed = stored.copy(
                    season = null,
                    episodeNum = null,
                    episodeTitle = null,
                    contentType = "movie",

                )
                db.resumeDao().upsert(fixed)
                fixed
            } else {
                stored
            }
        }
        // A series entry counts when it is a series, belongs to this playlist, and has progress or
        // is an unstarted next-up entry allowed by the setting.
        val continueRows: List<BrowseRow> = if (requestedMode == "series") {
            val matching = entries.filter { entity ->
                if (!isSeriesEntity(entity)) return@filter false
                // Both zero marks a "next up" entry that has not been started yet.
                val isNextUp = entity.positionMs == 0L && entity.durationMs == 0L
                if (entity.positionMs <= 1L && entity.durationMs <= 1L && !isNextUp) return@filter false
                if (isNextUp && !layoutStore.showNextUpInCw) return@filter false
                val addonId = entity.addonId
                // Entries with the "stalker:" prefix belong to the playlist id after the prefix
                // and must still be found by ChannelHelper.findContent.
                if (addonId != null && addonId.startsWith("stalker:")) {
                    val owner = addonId.removePrefix("stalker:").substringBefore(':').toLongOrNull()
                    owner == playlistId && ChannelHelper.findContent(this, entity.contentId) != null
                } else {
                    // Other entries default to this playlist when addonId is absent.
                    // "series:12:345:2:5" belongs to playlist 12 with series 345, and
                    // "vod_series_12_345" also yields 345. The series must be present in
                    // seriesById.
                    val owner = addonId?.removePrefix("series:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                    if (owner != playlistId) return@filter false
                    val seriesId = addonId?.removePrefix("series:")?.split(":")?.getOrNull(1)?.toIntOrNull()
                        ?: entity.contentId.removePrefix("vod_series_").substringAfter('_').substringBefore(':')
                            .toIntOrNull()
                        ?: entity.contentId.removePrefix("series_").substringBefore('_').toIntOrNull()
                    seriesId != null && seriesById.containsKey(seriesId)
                }
            }
            // Only the first entry per getSeriesKey, in DAO order, goes on to
            // buildContinueWatchingRows.
            buildContinueWatchingRows(ArrayList(matching.distinctBy { getSeriesKey(it) }))
        } else {
            // A movie entry needs more than 1 ms of position or duration.
            val matching = entries.filter { entity ->
                if (!isMovieEntity(entity) || entity.positionMs <= 1L && entity.durationMs <= 1L) {
                    return@filter false
                }
                val addonId = entity.addonId
                if (addonId != null && addonId.startsWith("stalker:")) {
                    val owner = addonId.removePrefix("stalker:").substringBefore(':').toLongOrNull()
                    owner == playlistId && ChannelHelper.findContent(this, entity.contentId) != null
                } else {
                    val owner = addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                    if (owner != playlistId) return@filter false
                    // "vod:12:678" yields 678 from the text after its first colon. The contentId
                    // fallbacks read "vod_movie_12_678" as 678 and "vod_678" as 678.
                    val vodId = addonId?.removePrefix("vod:")?.substringAfter(':')?.toIntOrNull()
                        ?: entity.contentId.removePrefix("vod_movie_").substringAfter('_').toIntOrNull()
                        ?: entity.contentId.removePrefix("vod_").toIntOrNull()
                    vodId != null && vodsById.containsKey(vodId)
                }
            }
            // Watched entries are dropped, and the single row exists only when continue watching
            // is on.
            val cards = matching.map { ResumeItem(it) }.filter { !it.isWatched }
            if (layoutStore.continueWatchingEnabled && cards.isNotEmpty()) {
                listOf(BrowseRow("continue_watching", "Continue Watching", cards))
            } else {
                emptyList()
            }
        }
        if (continueRows.isNotEmpty()) {
            // Continue-watching rows go before the category rows.
            rows.addAll(0, continueRows)
        }
        return rows
    }


    lateinit var container: LinearLayout
    lateinit var descriptionView: TextView


    var selectedId: String? = null
    var imageRequest: Disposable? = null
    var isLoaded: Boolean = false
    var lastResult: Any? = null
    var pendingResult: Any? = null



    /** Builds the continue-watching rows from resume entries and next-up episodes. */
    suspend fun buildContinueWatchingRows(cwItems: ArrayList<ResumePlaybackEntity>): List<BrowseRow> {
        // Nothing is built when continue watching is off.
        if (!layoutStore.continueWatchingEnabled) return emptyList()

        val now = System.currentTimeMillis()
        val resumeItems = mutableListOf<BrowseItem>()
        val upcomingItems = mutableListOf<NextUpEpisode>()
        // Series keys, from getSeriesKey, of every entry passed in. They keep the watched-episode
        // pass from adding a second card for the same series.
        val series = mutableSetOf<String>()

        for (item in cwItems) {
            // Both values at 0 mark an unstarted next-up entry; anything else is a resume entry.
            val hasProgress = item.positionMs != 0L || item.durationMs != 0L

            series.add(getSeriesKey(item))
            if (!hasProgress) {
                // Derive the series id from addonId, or else from contentId
                val seriesId = item.addonId?.removePrefix("series:")?.split(":")?.getOrNull(1)
                    ?: item.contentId.removePrefix("vod_series_").substringAfter('_').substringBefore(':')
                // The series id comes from an addonId such as "series:12:345:2:5" (345), or else
                // from "vod_series_12_345" (345). Season and episode default to 1 when missing.
                val nextSeason = item.season ?: 1
                val nextEpisode = (item.episodeNum ?: 1)
                val tmdbId = seriesId.toIntOrNull()
                val seriesItem = tmdbId?.let { seriesById?.get(it) }
                val nextTitle = seriesItem?.name ?: item.title
                val nextPoster = item.posterUrl ?: seriesItem?.posterUrl
                val nextBackdrop = item.backgroundUrl ?: seriesItem?.backdropUrl

                // Episode ids take the form "<series>:<season>:<episode>", for example "345:2:5".
                resumeItems.add(NextUpEpisode(
                    seriesId = seriesId,
                    name = nextTitle,
                    posterUrl = nextPoster,
                    backgroundUrl = nextBackdrop,
                    season = nextSeason,
                    episode = nextEpisode,
                    episodeTitle = item.episodeTitle,
                    released = null,
                    isNewSeason = false,
                    isUpcoming = false,
                    hasAired = true,
                    lastWatchedUnix = item.updatedAtUnix,
                    logoUrl = item.logoUrl,
                    rating = item.rating ?: seriesItem?.rating,
                    meta = item.meta,
                    cast = item.cast,
                    director = item.director,
                    synopsis = item.synopsis,
                    seriesSynopsis = seriesItem?.plot,
                    episodeThumbnailUrl = item.episodeThumbnailUrl,
                    episodeId = "${seriesId}:${nextSeason}:${nextEpisode}"
                ))
            } else {
                val resumeItem = ResumeItem(item)
                // Finished entries are skipped.
                if (resumeItem.isWatched) {
                    continue
                } else {
                    resumeItems.add(resumeItem)
                }
            }
        }

        if (layoutStore.showNextUpInCw) {
            // Watched episodes are grouped by series id, giving one next-up candidate per series.
            val watchedEpisodes = db.watchedEpisodeDao().getAll().filter { it.watched }
            val episodesBySeries = watchedEpisodes.groupBy { it.seriesId }

            for ((tmdbId, episodes) in episodesBySeries) {
                // Series not in seriesById are skipped, as are ones already present under
                // "<playlist>:<id>" or "series_<id>". With playlist 12, getSeriesKey of
                // "series:12:345:2:5" is "12:345", which blocks series 345.
                val seriesItem = seriesById?.get(tmdbId) ?: continue
                if (series.contains("$playlistId:$tmdbId") || series.contains("series_$tmdbId")) continue

                // Latest watch time of the series, used as lastWatchedUnix for sorting.
                val mostRecent = episodes.maxOfOrNull { it.updatedAtUnix } ?: 0L

                // Pick the watched episode that next-up continues from
                val latest = if (layoutStore.nextUpFromFurthestEpisode) {
                    // nextUpFromFurthestEpisode picks the highest season and episode; otherwise
                    // the most recently updated episode is chosen.
                    episodes.maxWithOrNull(compareBy<WatchedEpisodeEntity>({ it.season }, { it.episodeNum }))
                } else {
                    episodes.maxWithOrNull(compareBy<WatchedEpisodeEntity> { it.updatedAtUnix })
                }

                if (latest == null) continue

                val imdbId = "tmdb:$tmdbId"
                // Episode lists come from AddonMetaCache under "tmdb:<id>", then under the bare
                // id. A series with no cached episodes is skipped.
                val meta = AddonMetaCache.get("series", imdbId) ?: AddonMetaCache.get("series", tmdbId.toString())

                // Next unwatched episode after the chosen one
                val allVideos = meta?.videos ?: emptyList()
                // Only episodes with a season above 0 count, ordered by season and then by
                // episode, or by number when episode is absent.
                val episodeVideos = allVideos.filter { it.isEpisode && (it.season ?: 0) > 0 }
                    .sortedWith(compareBy<MetaVideo>({ it.season }, { it.episode ?: it.number }))
                if (episodeVideos.isEmpty()) continue
                // Next-up is the first episode after the chosen one that is not watched yet.
                // Having watched S1E1 to S1E3, with S1E4 and S1E5 listed, gives S1E4. If the
                // chosen episode is not in the list, there is no next-up.
                val nextEp = episodeVideos.let { eps ->
                    val watchedSet = episodes.map { "${it.season}:${it.episodeNum}" }.toSet()
                    val idx = eps.indexOfLast { ep ->
                        (ep.season ?: 0) == latest.season && (ep.episode ?: ep.number ?: 0) == latest.episodeNum
                    }
                    if (idx >= 0) {
                        eps.drop(idx + 1).firstOrNull { "${it.season}:${it.episode ?: it.number ?: 0}" !in watchedSet }
                    } else {
                        null
                    }
                }

                if (nextEp == null) continue

                val metaHasReleaseDates = episodeVideos.any { !(it.released ?: it.firstAired).isNullOrBlank() }
                val releasedStr = nextEp.released ?: nextEp.firstAired
                // DateTimeParser.isDateAfter decides whether the release is still in the future,
                // and is told whether the list has any release dates at all.
                val isUnreleased = DateTimeParser.isDateAfter(releasedStr, now, metaHasReleaseDates)

                // Unaired episodes are dropped unless showUnairedNextUp is on.
                if (isUnreleased && !layoutStore.showUnairedNextUp) continue

                val nextSeason = nextEp.season ?: 1
                val nextEpNum = nextEp.episode ?: nextEp.number ?: 1
                // A new season means a higher season starting at episode 1.
                val isNewSeason = nextSeason > latest.season && nextEpNum == 1
                val isAired = !isUnreleased

                // An unaired season premiere is kept only on its release day in the system time
                // zone.
                if (isNewSeason && isUnreleased) {
                    val isSameDay = DateTimeParser.parseLocalDate(releasedStr, java.time.ZoneId.systemDefault()) == java.time.LocalDate.now()
                    if (!isSameDay) continue
                }

                val nextUp = NextUpEpisode(
                    seriesId = tmdbId.toString(),
                    name = seriesItem.name,
                    posterUrl = seriesItem.posterUrl ?: meta?.poster,
                    backgroundUrl = seriesItem.backdropUrl ?: meta?.background,
                    season = nextSeason,
                    episode = nextEpNum,
                    episodeTitle = nextEp.displayName,
                    released = releasedStr,
                    isNewSeason = isNewSeason,
                    isUpcoming = isUnreleased,
                    lastWatchedUnix = mostRecent,
                    releaseEpochMs = DateTimeParser.parseEpochMillis(releasedStr),
                    logoUrl = meta?.logo,
                    rating = seriesItem.rating ?: meta?.imdbRating,
                    synopsis = nextEp.overview ?: nextEp.description ?: seriesItem.plot,
                    seriesSynopsis = seriesItem.plot ?: meta?.description,
                    episodeThumbnailUrl = nextEp.thumbnail,
                    episodeId = "${tmdbId}:${nextSeason}:${nextEpNum}",
                    hasAired = isAired)
                // Unaired next-ups go to the upcoming list; the rest join the resume items.
                if (isUnreleased) {
                    upcomingItems.add(nextUp)
                } else {
                    resumeItems.add(nextUp)
                }
            }
        }

        // Resume items and aired next-ups are ordered by RecencyKey, and upcoming ones by release
        // time.
        val continueSorted = resumeItems.sortedWith(RecencyKey(now, 3))
        val upNextSorted = upcomingItems.sortedWith(compareBy { it.releaseEpochMs })

        val result = mutableListOf<BrowseRow>()
        // "split_upcoming" gives separate Continue Watching and Upcoming rows. Any other mode
        // gives one row, with the upcoming items after the rest.
        when (layoutStore.continueWatchingSortMode) {
            "split_upcoming" -> {
                if (continueSorted.isNotEmpty()) result.add(BrowseRow("continue_watching", "Continue Watching", continueSorted))
                if (upNextSorted.isNotEmpty()) result.add(BrowseRow("up_next", "Upcoming", upNextSorted))
            }
            else -> {
                val combined = (continueSorted + upNextSorted)
                if (combined.isNotEmpty()) result.add(BrowseRow("continue_watching", "Continue Watching", combined))
            }
        }

        return result
    }

    // Top-level tabs
    // ── Views ─────────────────────────────────────────────────────────────
    lateinit var detailsPanel:       LinearLayout

    // Browse grid

    var focusPosition    = 0   // id of the view to refocus, 0 for none


    lateinit var channelAdapter:     ChannelListAdapter

    var detailsCache:    ContentItem? = null



    // ── Focus ─────────────────────────────────────────────────────────────

    fun updateTabSelection() {
        // Marks railHome selected in movie mode and railSearch in series mode; restoreFocus uses
        // the same pair as its default focus.
        findViewById<View>(R.id.railHome).isSelected = contentType == "movies"
        findViewById<View>(R.id.railSearch).isSelected = contentType == "series"
    }


    /**
     * True when the grid is shown, or when rows exist and the empty state is not visible.
     * dispatchKeyEvent opens the rail when this is false.
     */
    fun hasContent() =
        gridVisible || (emptyState.visibility != View.VISIBLE && homeAdapter.rows.isNotEmpty())

    /** Focuses the first item of the full grid, retrying while it is not laid out yet. */
    fun focusGridItem(retries: Int) {
        if (!gridVisible || isLoadingRows) return
        (recyclerFullGrid.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(0, 0)
        val holder = recyclerFullGrid.findViewHolderForAdapterPosition(0)
        if (holder != null) { holder.itemView.requestFocus(); return }
        // Each retry waits 24 ms, so focusGridItem(5) makes up to 6 tries over about 120 ms. It
        // stops early if the grid closes or the rail opens.
        if (retries > 0) recyclerFullGrid.postDelayed(
            { focusGridItem(retries - 1) },
            24L
        )
    }

    /**
     * Opens the rail on TV, then focuses the remembered view if it is visible and focusable, or
     * else the mode's default rail item. The default is used only when no such view exists; a
     * requestFocus that returns false does not fall through to it.
     */
    fun restoreFocus() {
        updateRailFocus()
        val defaultId = if (contentType == "series") R.id.railSearch else R.id.railHome
        focusPosition.takeIf { it != 0 }
            ?.let { findViewById<View>(it) }
            ?.let { if (it.visibility == View.VISIBLE && it.isFocusable) it else null }
            ?.requestFocus()
            ?: findViewById<View>(defaultId).requestFocus()
    }

    /**
     * Closes the rail: clears isLoadingRows, hides the dim overlay and the rail, and resets the
     * rail to 56 dp and the content margin to 0. Row focus is re-enabled only when the grid is not
     * shown.
     */
    fun collapseRail() {
        isLoadingRows = false
        dimOverlay.isGone = true
        railContainer.isGone = true
        val railParams = railContainer.layoutParams
        railParams.width = dpToPx(56f)
        railContainer.layoutParams = railParams
        val contentArea = findViewById<LinearLayout>(R.id.vod_browse_content)
        val contentParams = contentArea.layoutParams as FrameLayout.LayoutParams
        contentParams.marginStart = 0
        contentArea.layoutParams = contentParams

        if (!gridVisible) {
            recyclerRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            homeAdapter.setFocusEnabled(true)
        }
    }

    /**
     * True only for type-3 playlists. It gates the portal item lookups in handleRowClick and
     * loadMetaDetails.
     */
    fun isSeriesEntity(): Boolean = currentPlaylist()?.type == 3

    // ---- members the pieces call and none declared

    var lastRailFocusId = 0
    var lastClickedRow: BrowseItem? = null

    /** Re-applies the grid and row layout after the window size changed. */
    fun updateLayout() {
        applyGridLayout()
        applyLayoutSettings()
    }

    /** Applies the add-on layout settings again, as they may have changed on another screen. */
    fun applyTheme() {
        applyLayoutSettings()
    }

    /** Rebuilds the rows of the current playlist and mode, keeping the shown rows until then. */
    fun refreshRows() {
        // A forced refresh that can keep the current selection, since hasMoreRows is left as it
        // is.
        refreshContent(true)
    }

    /**
     * Drops the shared snapshot and loads the rows again. With [requestFocus] the list restarts at
     * the top with initial focus; otherwise the current selection is kept.
     */
    fun reloadContent(requestFocus: Boolean) {
        // With the snapshot gone, refreshContent cannot show cached rows, so the next rows come
        // from loadVodBrowse.
        sessionCache = null
        hasMoreRows = !requestFocus
        refreshContent(true)
    }

    /** Makes [playlist] the browsed one for the active profile and reloads its rows. */
    fun selectPlaylist(playlist: PlaylistEntity, isTouch: Boolean, anchor: View?) {
        val profile = ProfileRepository(this).getActiveProfile()
        // Saved in "vod_prefs" under "selected_playlist_id_<profile>", the per-profile key
        // refreshContent reads first.
        getSharedPreferences("vod_prefs", MODE_PRIVATE).edit()
            .putLong("selected_playlist_id_$profile", playlist.id).apply()
        playlistId = playlist.id
        updatePlaylistSelector()
        // On TV, focus returns to the dialog's anchor.
        if (!isTouch) anchor?.requestFocus()
        if (gridVisible) exitFullGrid()
        // The rows are cleared before reloading, so the old playlist's cards are not shown in the
        // meantime.
        homeAdapter.updateRows(emptyList())
        reloadContent(true)
    }

    /** Loads the details of one title for the preview panel, replacing any earlier load. */
    fun startLoading(
        itemId: Int,
        isSeries: Boolean,
        playlistId: Long,
        name: String,
        posterUrl: String?,
        stream: VodStream?,
        series: SeriesItem?,
    ) {
        // Only the newest preview load runs; the previous one is cancelled.
        previewJob?.cancel()
        previewJob = lifecycleScope.launch {
            VodMetaUpdater(this@VodBrowseActivity, isSeries, series, posterUrl.orEmpty(), stream, null, name, null, playlistId, itemId).update()
        }
    }

    /** Starts the player on a resolved stream URL, recording the playlist the URL came from. */
    fun openPlayer(
        isSeries: Boolean,
        seriesItem: SeriesItem?,
        title: String,
        stream: VodStream?,
        url: String,
        positionMs: Long,
        index: Int,
    ) {
        // The URL is recorded against the current playlist.
        PlaybackOriginStore(this).saveOrigin(url, PlaybackAuthorisation.Origin(playlistId))
        // Without a series item or a stream, the index argument is used as the item id.
        val itemId = if (isSeries) seriesItem?.seriesId ?: index else stream?.vodId ?: index
        // Ids follow the formats the parsers in this class read: playlist 7 and movie 345 give
        // "vod_movie_7_345" and "vod:7:345".
        val intent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
            context = this,
            streamUrl = url,
            contentId = (if (isSeries) "vod_series_" else "vod_movie_") + "${playlistId}_$itemId",
            title = title,
            posterUrl = stream?.posterUrl ?: seriesItem?.posterUrl,
            backdropUrl = stream?.backdropUrl ?: seriesItem?.backdropUrl,
            mediaType = if (isSeries) "series" else "movie",
            addonId = (if (isSeries) "series:" else "vod:") + "$playlistId:$itemId",
            tmdbId = stream?.tmdbId ?: seriesItem?.tmdbId ?: 0,
        )
        // A position of 0 or below starts playback from the beginning.
        if (positionMs <= 0L) intent.putExtra("extra_addon_player_start_from_zero", true)
        startActivity(intent)
    }

    /** Dims the screen behind the profile switcher. */
    fun setProfileDim(dim: Any?) {
        dimOverlay.visibility = View.VISIBLE
    }

    fun hideProfileDim() {
        dimOverlay.visibility = View.GONE
    }
}
