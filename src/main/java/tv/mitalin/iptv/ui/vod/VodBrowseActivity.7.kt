package tv.mitalin.iptv.ui.vod

import app.addon.ui.BrowseRow
import app.addon.ui.CardRowAdapter
import browse.CatalogCard
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
import gate.SectionGate
import app.epg2.MultiActionReceiver
import app.ui.DialogHelper
import app.ui.AppearanceHelper as ThemeManager

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import coil.request.Disposable

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.ChannelSettingsStore
import tv.mitalin.iptv.data.Category2
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.StreamListResponse
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.AccountRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.util.DisplayHelper

class VodBrowseActivity : AppCompatActivity() {

    var textPreviewTitle: TextView? = null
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
    var previewRunnable: Runnable? = null
    var focusRunnable: Runnable? = null
    var rowsLoadJob: Job? = null
    var previewJob: Job? = null
    var gridLoadJob: Job? = null
    var backdropJob: Job? = null
    var pageLoadJob: Job? = null
    var refreshJob: Job? = null
    var gridItems: List<Any> = emptyList()
    val handler = Handler(Looper.getMainLooper())
    var initialized = false
    var focusOnResume = false
    var receiverRegistered = false
    var needsReload = false
    var skipNextResume = false

    @Volatile
    var vodStreamsById: Map<String, Any?> = emptyMap()

    @Volatile
    var cachedBackdrops: Map<String, Any?> = emptyMap()

    var homeSource: Library? = null
    var filteredCategories: List<Category2> = emptyList()
    var currentItemIndex = 0
    var playlistId = 0L
    var playlistFromIntent = false
    var playlists: List<PlaylistEntity> = emptyList()
    var mode: String = "movies"
    var fullGridSource: String? = null
    var isPageLoading = false
    var onResumeCallback: (() -> Unit)? = null
    val pendingLoads = ConcurrentHashMap<String, StreamListResponse>()
    val receiver = MultiActionReceiver(this)

    fun buildCategoryRows(
        client: XtreamClient,
        source: Library,
        playlistId: Long,
        isSeries: Boolean,
        maxRows: Int,
        initialPerCat: Int
    ): List<BrowseRow> {
        val gate = ParentalControl(this)
        val rows = ArrayList<BrowseRow>()
        val idPrefix = if (isSeries) "series_cat_" else "vod_cat_"

        var cats = 0
        // currentItemIndex is kept between calls, so a later call resumes at the next unread
        // category. cats counts every category tried, including skipped ones. With maxRows = 8 and
        // initialPerCat = 24, at most 24 categories are read to fill up to 8 rows.
        while (currentItemIndex < filteredCategories.size && rows.size < maxRows && cats < initialPerCat) {
            val cat = filteredCategories[currentItemIndex++]
            cats++

            // First page of each category is cached per playlist/category/type
            val cacheKey = "${buildCacheKey(playlistId, cat.id, isSeries)}:1"
            // Only successful responses are stored, so a failed page-one fetch is tried again on
            // the next build.
            var resp = pendingLoads[cacheKey]
            if (resp == null) {
                resp = runCatching { client.loadStreams(source, isSeries, cat.id, "", 1, null, null) }.getOrNull()
                if (resp != null) {
                    pendingLoads[cacheKey] = resp
                }
            }
            // A failed load still uses up its category. The index has already advanced, so that
            // category is not retried in this pass.
            if (resp == null) continue

            val items = ArrayList<CatalogItem>()
            for (it in resp.items) {
                // The parental gate filters movie items only. Series items are kept unfiltered.
                if (isSeries || gate.allows(it.category)) items.add(it)
            }
            if (items.isEmpty()) continue
            cacheMetaEntries(playlistId, isSeries, items)

            val cards = ArrayList<Any>()
            // Each row shows at most 20 cards.
            for (it in items.take(20)) {
                cards.add(CatalogCard(ChannelHelper.toMetaPreview(it, isSeries)))
            }
            // See All is added when the server reports more pages or more than 12 items passed the
            // gate. For example, 15 items with more = false show 15 cards plus See All.
            val hasSeeAll = resp.more || items.size > 12
            if (hasSeeAll) {
                cards.add(SeeAllCategory(cat.id, cat.name, -1, isSeries))
            }

            rows.add(BrowseRow(idPrefix + cat.id, cat.name, cards))
        }

        return rows
    }

    suspend fun loadHomeRows(mode: String, playlist: PlaylistEntity, onFailure: () -> Unit): List<BrowseRow> {
        // Both maps are cleared first so entries from the previous playlist or mode don't outlive
        // the reload.
        vodStreamsById = emptyMap()
        cachedBackdrops = emptyMap()
        val isSeries = mode == "series"
        val settingsMode = if (isSeries) "series" else "vod"

        val activePlaylist = ChannelHelper.apiFor(this, playlist)
        val client = XtreamClient(activePlaylist)

        // Cancellation is rethrown so a cancelled load is not reported through onFailure. Any
        // other error calls onFailure and yields no rows.
        val catalog = runCatching { client.loadCatalog(isSeries) }.getOrElse {
            if (it is CancellationException) throw it
            onFailure()
            return emptyList()
        }
        // The saved group order is applied before filtering, so rows follow the user's order.
        val orderedMedia = catalog.reorderByIds(GroupOrderStore(this).getOrder(settingsMode, playlist.id))

        val channelSettings = ChannelSettingsStore(this).getSettings(playlist.id)
        val policy = ParentalControl(this).activePolicy()
        // A category is dropped if it is hidden or blocked in channel settings, or if the policy
        // blocks it under either the "playlist:category" or "mode:playlist:category" key.
        val visibleCategories = orderedMedia.categories.filter {
            it.id !in channelSettings.hiddenGroupIds &&
                it.id !in channelSettings.blockedGroupIds &&
                !policy.blocks("${playlist.id}:${it.id}") &&
                !policy.blocks("$settingsMode:${playlist.id}:${it.id}")
        }

        homeSource = orderedMedia
        filteredCategories = visibleCategories
        // The cursor is reset so buildCategoryRows starts from the first visible category.
        currentItemIndex = 0

        val rows = buildCategoryRows(client, orderedMedia, playlist.id, isSeries, maxRows = 8, initialPerCat = 24)

        val continueWatching = ArrayList(rows)
        val entities = db.resumeDao().getAll()
        val resumeItems = entities
            .filter { entity ->
                val isWatchedSeries = isSeries && entity.positionMs == 0L && entity.durationMs == 0L && layoutStore.showNextUpInCw
                // Any position or duration above 1 ms counts as progress. A series entry with both
                // at zero counts only when next-up is shown in Continue Watching.
                val hasProgress = entity.positionMs > 1L || entity.durationMs > 1L || isWatchedSeries
                val matchesType = if (isSeries) isSeriesEntity(entity) else isMovieEntity(entity)
                // The addonId prefix limits entries to this playlist, and findContent must still
                // resolve the content.
                matchesType && hasProgress && entity.addonId?.startsWith("stalker:${playlist.id}:") == true && ChannelHelper.findContent(this, entity.contentId) != null
            }
            .let { list ->
                if (isSeries) list.distinctBy { getSeriesKey(it) } else list
            }
            .map { ResumeItem(it) }
            .filter { !it.isWatched }
        if (layoutStore.continueWatchingEnabled && resumeItems.isNotEmpty()) {
            // Continue Watching goes at index 0, above the category rows.
            continueWatching.add(0, BrowseRow("continue_watching", "Continue Watching", resumeItems))
        }
        return continueWatching
    }

    fun exitFullGrid() {
        // Grid-related jobs are cancelled before the grid state below is cleared.
        gridLoadJob?.cancel()
        previewJob?.cancel()
        pageLoadJob?.cancel()
        fullGridSource = null
        isPageLoading = false
        gridItems = emptyList()
        // Mode and focus index are captured before currentMode is nulled. Focus is restored only
        // if a grid mode was active.
        val prevMode = currentMode
        val prevHomeIndex = focusIndex
        gridVisible = false
        currentMode = null
        prevMode?.let { homeAdapter.restoreFocus(prevHomeIndex, it) }
        // Blocking descendants keeps D-pad focus out of the hidden grid.
        recyclerFullGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        fullCategoryContainer.visibility = View.GONE
        recyclerRows.visibility = View.VISIBLE
        recyclerRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        homeAdapter.setActive(true)
        homeAdapter.requestRowFocus()

        val uiMode = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        // Any of the three checks marks the device as a TV.
        val isTv = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature("android.hardware.type.television")

        // The title bar and dialog overlay are restored on non-TV devices only.
        if (!isTv) {
            (textFullCategoryTitle.parent as? View)?.visibility = View.VISIBLE
            DialogHelper.refresh(this)
            DialogHelper.setVisible(this, true)
        }
    }

    fun currentPlaylist(): PlaylistEntity? = playlists.firstOrNull { it.id == playlistId }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isLargeScreen(this)) {
            DisplayHelper.applyLayout(this, false)
            updateLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so it applies to views inflated during
        // creation.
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
        // Only a positive id is taken. A value of 0 means the extra was absent.
        if (longExtra > 0L) {
            playlistId = longExtra
            playlistFromIntent = true
        }
        // Screen setup runs only once the "vod" section gate opens.
        SectionGate.open(this, "vod") { setupScreen() }
    }

    override fun onDestroy() {
        if (receiverRegistered) {
            runCatching { unregisterReceiver(receiver) }
            receiverRegistered = false
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val stringExtra = intent.getStringExtra("extra_mode")
        val longExtra = intent.getLongExtra("extra_playlist_id", 0L)
        // A playlist change forces a full reload and takes the new mode along with it. Otherwise
        // only a mode change triggers switchMode.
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

    override fun onPause() {
        // homeAdapter is lateinit, so teardown is skipped until setup has run.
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

    override fun onResume() {
        super.onResume()
        if (initialized) {
            AddonAppearance.apply(this, 2131428379, layoutStore)
            applyTheme()
            onResumeCallback?.invoke()
            if (sidebarOpen) {
                // Keep the content offset in line with the current sidebar width
                val view = findViewById<LinearLayout>(2131428386)
                val params = view?.layoutParams as? FrameLayout.LayoutParams
                if (view != null && params != null) {
                    val margin = dpToPx(ThemeManager.sidebarWidthDp(ThemeManager.prefs(this).sidebarSize))
                    if (params.marginStart != margin) {
                        params.marginStart = margin
                        view.layoutParams = params
                    }
                }
            }
            homeAdapter.setActive(!sidebarOpen)
            // skipNextResume suppresses exactly one resume reload and also drops any pending
            // reload.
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
                lifecycleScope.launch { showAccountNotice(account) }
            }
        }
    }

    /**
     * The result is truncated toward zero. For example, 250 dp at density 1.5 gives 375 px.
     */
    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

}
