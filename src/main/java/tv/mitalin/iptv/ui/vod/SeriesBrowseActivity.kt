/*
 * Series browse screen whose left list holds My List, an optional Continue Watching row, one row
 * per Stalker playlist and a header per Xtream playlist, which opens to show that playlist's
 * series groups. The companion builds those rows, drawing group names from the catalogue cache or,
 * when missing, from the server, and writing fetched names back to the cache. Activity fields keep
 * the selected group, each group's last poster position, the expanded headers and the focus
 * target, and they outlive every rebuild. Poster loads cancel the previous job and carry a fresh
 * token. Poster focus reaches the details panel only after a 150 ms pause. All setup runs only
 * after the parental gate lets the user through.
 */
package tv.mitalin.iptv.ui.vod

import app.dialog.ParentalGate
import app.home.channels.CategoryAdapter
import app.host.HostActivity
import app.kotlin.SupportUtils
import app.server.ui.ServerRailCellStyle
import app.ui.AppearanceHelper
import app.vod.ActivePlaylistsLoader
import app.vod.ContentItem
import app.vod.SeriesBrowseLambda
import app.vod.SeriesBrowseRunnable
import app.vod.SeriesGroupsLoader
import app.vod.ShowItem
import app.vod.VodGridAdapter
import app.vod.loadCategoryPosters

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Full-screen Series browse screen with one extra level of navigation:
 * Headers (playlists) → Groups (series categories) → Posters.
 *
 * The group rows are built from the cached series and categories where
 * available; if a playlist has no cached categories, the loader fetches
 * them on demand from the server.
 */
class SeriesBrowseActivity : HostActivity() {

    companion object {
        /**
         * Lower bound for a valid adapter position; negative results of indexOfCategory are
         * dropped by comparing against it.
         */
        const val ZERO_INDEX = 0

        /**
         * Rows come out in a fixed order: My List, then Continue Watching, then each playlist in
         * loader order. As side effects it replaces pendingList and may add one expanded header,
         * so the caller sees the changed state after it returns.
         */
        suspend fun loadSeriesGroups(
            activity: SeriesBrowseActivity,
        ): List<Category> {
            val playlists = withContext(Dispatchers.IO) {
                ActivePlaylistsLoader(activity).load()
            }
            // Playlist type 3 is a Stalker portal, type 0 an Xtream account.
            activity.pendingList = playlists.filter { it.type == 3 }.map { it.id }
            // The default header is chosen once per activity. It is the primary Xtream playlist,
            // else the first Xtream one. Example: [type 3 id 5, type 0 id 7, type 0 id 9 primary]
            // expands HEADER_SERIES_9. With no Xtream playlist the flag stays false, so a later
            // rebuild can still choose.
            if (!activity.hasDefaultSelection && playlists.isNotEmpty()) {
                val hasXtream = playlists.any { it.type == 0 }
                if (hasXtream) {
                    activity.hasDefaultSelection = true
                    val primary = playlists.firstOrNull { it.type == 0 && it.isPrimary }
                        ?: playlists.first { it.type == 0 }
                    activity.expandedHeaders.add("HEADER_SERIES_${primary.id}")
                }
            }
            val result = mutableListOf<Category>()
            result += Category(activity.myListId, activity.getString(R.string.my_list))
            // The Continue Watching row exists only while the add-on layout setting enables it.
            if (AddonLayoutStore(activity).continueWatchingEnabled) {
                result += Category(activity.continueId, activity.getString(R.string.continue_watching))
            }
            for (playlist in playlists) {
                // Stalker playlists get a single row with no header or groups; continue skips the
                // Xtream handling below.
                if (playlist.type == 3) {
                    result += Category(
                        categoryId = "STALKER_SERIES_${playlist.id}",
                        categoryName = "${playlist.label} · Stalker",
                        playlistId = playlist.id,
                    )
                    continue
                }
                // Playlist types other than 0 and 3 add no rows at all.
                if (playlist.type != 0) continue
                val headerId = "HEADER_SERIES_${playlist.id}"
                val isExpanded = headerId in activity.expandedHeaders
                val arrow = if (isExpanded) "▼" else "▶"
                // Header rows carry playlistId -2L instead of a real id. The arrow in the name
                // mirrors whether expandedHeaders contains the header.
                result += Category(
                    categoryId = headerId,
                    categoryName = "${playlist.label} $arrow",
                    playlistId = -2L,
                    isHeader = true,
                    isExpanded = isExpanded,
                )
                // Only expanded headers load their groups, so a collapsed playlist costs no cache
                // read and no network call.
                if (isExpanded) {
                    val cache = CatalogueCache(activity)
                    val cachedGroups = withContext(Dispatchers.IO) { loadGroupCategories(activity, playlist, cache) }
                    for (group in cachedGroups) {
                        // The row id joins playlist and group ids, so the same group id under two
                        // playlists stays distinct; playlist 7 group "12" gives "SERIES_7_12". The
                        // raw id is kept in originalCategoryId, and the four leading spaces indent
                        // the name under its header.
                        result += Category(
                            categoryId = "SERIES_${playlist.id}_${group.categoryId}",
                            categoryName = "    ${group.categoryName}",
                            playlistId = playlist.id,
                            originalCategoryId = group.categoryId,
                        )
                    }
                }
            }
            return result
        }

        /**
         * With no cached series, the stored category list is returned as it is. With cached
         * series, only groups that really hold series are listed, named from stored or freshly
         * fetched categories, and any id without a name falls back to "Group <id>".
         */
        suspend fun loadGroupCategories(
            activity: SeriesBrowseActivity,
            playlist: PlaylistEntity,
            cache: CatalogueCache,
        ): List<Category> {
            val cached = cache.loadSeries(playlist.id)
            val apiCats = withContext(Dispatchers.IO) {
                cache.getSeriesCategories(playlist.id)
            }
            // Empty or missing series cache: stored categories win; otherwise the server is asked.
            // A failed call counts as empty, and only a non-empty result is saved.
            if (cached.isNullOrEmpty()) {
                if (!apiCats.isNullOrEmpty()) return apiCats
                // createPortalConfig gives null for any playlist not of type 0, which yields no
                // groups.
                val client = activity.createPortalConfig(playlist) ?: return emptyList()
                val freshCats = runCatching { client.getSeriesCategories() }.getOrDefault(emptyList())
                if (freshCats.isNotEmpty()) {
                    withContext(Dispatchers.IO) { cache.saveSeriesCategories(playlist.id, freshCats) }
                }
                return freshCats
            }
            // Groups follow the order in which their ids first appear among the series. Cached ids
            // ["3","3","8"] give ["3","8"], and if only "3" has a stored name the second becomes
            // "Group 8".
            val ids = cached.map { it.categoryId }.distinct()
            if (!apiCats.isNullOrEmpty()) {
                val nameById = apiCats.associateBy { it.categoryId }
                return ids.map { id -> nameById[id] ?: Category(id, "Group $id") }
            }
            val client = activity.createPortalConfig(playlist)
                ?: return ids.map { id -> Category(id, "Group $id") }
            // A throwing or empty fetch falls back to generic labels and saves nothing; a good
            // fetch is saved before the names are mapped.
            val fetched = runCatching { client.getSeriesCategories() }.getOrNull()
            if (fetched.isNullOrEmpty()) return ids.map { id -> Category(id, "Group $id") }
            withContext(Dispatchers.IO) { cache.saveSeriesCategories(playlist.id, fetched) }
            val nameById = fetched.associateBy { it.categoryId }
            return ids.map { id -> nameById[id] ?: Category(id, "Group $id") }
        }

        /**
         * Keeps only entries of kind series or vod_series whose series is still in that playlist's
         * cache; anything else is skipped without notice. The result follows the order getAll
         * returns.
         */
        suspend fun loadMyListSeries(
            activity: SeriesBrowseActivity,
            db: AppDatabase,
        ): List<ShowItem> {
            val entries = db.myListDao().getAll()
            if (entries.isEmpty()) return emptyList()
            val cache = CatalogueCache(activity)
            val shows = mutableListOf<ShowItem>()
            for (entry in entries) {
                if (entry.kind != "series" && entry.kind != "vod_series") continue
                // The cache is read again for each entry; entries that share a playlist reuse
                // nothing.
                val series = cache.loadSeries(entry.playlistId) ?: continue
                val show = series.firstOrNull { it.seriesId == entry.itemId } ?: continue
                shows.add(ShowItem(show, entry.playlistId))
            }
            return shows
        }

        /** Back from the groups: focus returns to the rail entry focused last. */
        @JvmStatic
        fun restoreFocus(activity: SeriesBrowseActivity) = activity.restoreFocus()

        /** Builds the groups list again (a playlist header opened or closed). */
        @JvmStatic
        fun loadMoreGroups(activity: SeriesBrowseActivity) {
            // Launched on lifecycleScope, so the rebuild is cancelled if the activity is
            // destroyed.
            activity.lifecycleScope.launch { SeriesGroupsLoader(activity).run() }
        }

        /**
         * Example: rating 7, 5400 s, plot "Drama" give h=1, m=30 and "7  •  1h 30m  •  Drama".
         * 2700 s gives "45m". A zero duration or a blank plot is left out, and with nothing left
         * the result is "".
         */
        fun buildMetaLine(
            rating: Int?,
            durationSec: Int,
            plot: String?,
        ): String = buildList {
            rating?.let { add(it.toString()) }
            if (durationSec > 0) {
                val h = durationSec / 3600
                val m = (durationSec % 3600) / 60
                add(if (h > 0) "${h}h ${m}m" else "${m}m")
            }
            plot?.takeIf { it.isNotBlank() }?.let { add(it) }
        }.joinToString("  •  ")

        /**
         * TV mode copies each configured style onto its text view. Other modes clear the text and
         * use start/center alignment, 12 dp side padding and full width. In both modes the
         * vertical padding comes from the style, and ids without a style are left untouched.
         */
        fun applyOverlayLayout(
            insetView: LinearLayout,
            textViewIds: List<Int>,
            activity: SeriesBrowseActivity,
            cfg: Map<Int, ServerRailCellStyle>,
            isTv: Boolean,
        ) {
            insetView.findViewById<TextView>(R.id.sidebar_header)?.apply {
                text = activity.getString(R.string.app_name)
                visibility = if (isTv) View.VISIBLE else View.GONE
            }
            for (id in textViewIds) {
                val tv = activity.findViewById<TextView>(id)
                val c = cfg[id] ?: continue
                val pb = c.paddingBottom
                val ph = c.paddingTop
                if (isTv) {
                    tv.text = c.text
                    tv.gravity = c.gravity
                    tv.compoundDrawablePadding = c.drawablePadding
                    tv.setPaddingRelative(c.paddingStart, ph, c.paddingEnd, pb)
                    val lp = tv.layoutParams
                    lp.width = c.width
                    // A layoutGravity of -1 leaves the view's current gravity unchanged.
                    if (lp is LinearLayout.LayoutParams && c.layoutGravity != -1) lp.gravity = c.layoutGravity
                    tv.layoutParams = lp
                } else {
                    tv.text = ""
                    tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    tv.compoundDrawablePadding = 0
                    val pad = activity.dpToPx(12f)
                    tv.setPaddingRelative(pad, ph, pad, pb)
                    val lp = tv.layoutParams
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                    if (lp is LinearLayout.LayoutParams) lp.gravity = Gravity.CENTER
                    tv.layoutParams = lp
                }
            }
        }
    }

    /**
     * Each loadPosters call cancels this job.
     */
    var categoryLoaderJob: Job? = null
    /**
     * Each loadPosters call increments it and passes the new value to loadCategoryPosters.
     */
    var categoryLoaderToken = 0
    var backdropJob: Job? = null
    var isTvMode = false
    var tvLayoutApplied = false
    /**
     * Invoked on every onResume and not cleared there.
     */
    var pendingAction: (() -> Unit)? = null
    var pendingCategoryId: String? = null
    var pendingFocus = false
    lateinit var recyclerCategories: RecyclerView
    lateinit var recyclerPosters: RecyclerView
    lateinit var categoryAdapter: CategoryAdapter
    lateinit var posterAdapter: VodGridAdapter
    var selectedCategory: Category? = null
    var hasDefaultSelection = false
    lateinit var textTitle: TextView
    lateinit var textRating: TextView
    lateinit var textMeta: TextView
    lateinit var textCast: TextView
    lateinit var textDirector: TextView
    lateinit var textSynopsis: TextView
    lateinit var imageBackdrop: ImageView
    var backdropUrl: String? = null
    var ratingVisible = false
    lateinit var textGroupCount: TextView
    lateinit var textGroupName: TextView
    lateinit var textEmpty: TextView
    var selectedCategoryIndex = 0
    var lastPosterIndex = 0
    var categoriesShown = true
    /**
     * Ids of open playlist headers. Membership decides the arrow and whether groups load in
     * loadSeriesGroups, and insertion order is kept.
     */
    val expandedHeaders = LinkedHashSet<String>()
    /**
     * Category id to the zero-based position of its last focused poster; written by onItemFocused
     * and restoreSelection.
     */
    val posterCache = LinkedHashMap<String, Int>()
    val mainHandler = Handler(Looper.getMainLooper())
    val focusRunnable = Runnable { restoreFocus() }
    /**
     * Sentinel row ids that cannot collide with the "SERIES_", "HEADER_SERIES_" or
     * "STALKER_SERIES_" ids built above.
     */
    val continueId = "__continue__"
    val myListId = "__mylist__"
    /**
     * View id restoreFocus tries first before falling back to navShows.
     */
    var focusViewId = R.id.navShows
    var pendingList: Any = emptyList<Long>()
    /** The poster focused last, shown in the details panel once focus rests on it. */
    var pendingEntry: ContentItem? = null
    var detailsJob: Job? = null
    private val detailsRunnable: Runnable = SeriesBrowseRunnable(this, 0)
    var postersFocused = false
    var posterCount = 0
    /**
     * One-based position shown in the "n/total" counter.
     */
    var posterPosition = 1
    var spareCount = 0
    /** The groups list row of the selected group, where focus goes back from the rail. */
    val keptNodePositions: List<Int>
        get() = listOfNotNull(selectedCategory?.let { categoryAdapter.indexOfCategory(it.categoryId) }?.takeIf { it >= ZERO_INDEX })
    val seriesCatAdapter = CategorySelection()

    /** The selection of the groups list. */
    inner class CategorySelection {
        // Falls back to row 0 when there is no kept position.
        fun getSelectedPos(): Int = keptNodePositions.firstOrNull() ?: ZERO_INDEX
    }

    /**
     * Falls back to navShows when the stored view is missing, not visible or not focusable.
     */
    fun restoreFocus() {
        val v = findViewById<View>(focusViewId)
            ?.takeIf { it.visibility == View.VISIBLE && it.isFocusable }
            ?: findViewById<View>(R.id.navShows)
        v.requestFocus()
    }

    /**
     * The backdrop URL wins, then the poster URL, which keeps the current image as placeholder
     * until it loads. With neither, the image is cleared and backdropUrl reset, so a later load of
     * the same URL is not skipped.
     */
    fun setBackdrop(backdropUrl: String?, posterUrl: String?) {
        when {
            !backdropUrl.isNullOrBlank() -> loadBackdrop(backdropUrl, null)
            !posterUrl.isNullOrBlank() -> loadBackdrop(posterUrl) {
                placeholder(imageBackdrop.drawable)
            }
            else -> { this.backdropUrl = null; imageBackdrop.setImageDrawable(null) }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isTelevision(this)) {
            DisplayHelper.applyContentInsets(this, false)
            // The isInitialized checks cover a configuration change arriving before the views have
            // been bound.
            if (isTvMode && ::recyclerPosters.isInitialized && ::recyclerCategories.isInitialized) applyTvLayout()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        if (DisplayHelper.isTelevision(this)) {
            DisplayHelper.applyContentInsets(this, false)
        }
        // Screen setup runs only inside the gate's callback, so a denied check leaves the activity
        // without views.
        ParentalGate.checkAccess(this, "series") { SeriesBrowseLambda(this, savedInstanceState).invoke() }
    }

    override fun onDestroy() {
        // The details callback is removed in every mode; the backdrop job and the focus callback
        // only in TV mode.
        mainHandler.removeCallbacks(detailsRunnable)
        if (!isTvMode) {
            super.onDestroy()
            return
        }
        backdropJob?.cancel(null)
        mainHandler.removeCallbacks(focusRunnable)
        super.onDestroy()
    }

    fun applyTvLayout() {
        if (!DisplayHelper.isTelevision(this)) return
        // Rail width is 220 dp on medium or larger screens, else 135 dp.
        val screenWidth = DisplayHelper.dpToPx(this, if (DisplayHelper.isMediumOrLarger(this)) 220 else 135)
        findViewById<View>(R.id.separator)?.visibility = View.GONE
        findViewById<View>(R.id.top_bar)?.visibility = View.GONE
        val sidebar = findViewById<LinearLayout>(R.id.sidebar)
        (sidebar?.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart = 0
        recyclerCategories.layoutParams = (recyclerCategories.layoutParams as? LinearLayout.LayoutParams)
            ?.apply { width = screenWidth }
            ?: recyclerCategories.layoutParams
        val reservedWidth = DisplayHelper.dpToPx(this, if (DisplayHelper.isMediumOrLarger(this)) 220 else 135)
        // Posters get the screen width minus the rail, but at least 200 dp. Example: 1920 px at
        // density 2 leaves 1920 − 440 = 1480 px.
        val posterWidth = (DisplayHelper.getScreenWidth(this) - reservedWidth).coerceAtLeast(DisplayHelper.dpToPx(this, 200))
        val columnCount = DisplayHelper.computeColumnCount(this, posterWidth, 2)
        val posterLayout = recyclerPosters.layoutManager as? GridLayoutManager
        // An existing plain grid manager only gets its span changed. A TopAlignGridLayoutManager,
        // or a missing manager, is replaced by a new GridLayoutManager.
        if (posterLayout != null && posterLayout !is TopAlignGridLayoutManager) {
            posterLayout.spanCount = columnCount
        } else {
            recyclerPosters.layoutManager = GridLayoutManager(this, columnCount)
        }
        // Paddings, focus rules and the action bar are set once per activity; width and column
        // count are recomputed on every call.
        if (!tvLayoutApplied) {
            tvLayoutApplied = true
            recyclerCategories.setPadding(recyclerCategories.paddingLeft, DisplayHelper.dpToPx(this, 56), recyclerCategories.paddingRight, DisplayHelper.dpToPx(this, 20))
            recyclerPosters.clipToPadding = false
            recyclerPosters.setPadding(DisplayHelper.dpToPx(this, 12), DisplayHelper.dpToPx(this, 12), DisplayHelper.dpToPx(this, 12), DisplayHelper.dpToPx(this, 24))
            if (sidebar != null) DisplayHelper.applyInsetPadding(true, true, sidebar)
            DisplayHelper.disableTouchFocusRecursive(findViewById(android.R.id.content))
            DisplayHelper.disableFocusInRecyclerView(recyclerPosters)
            DisplayHelper.disableFocusInRecyclerView(recyclerCategories)
            DisplayHelper.createActionBar(6, null, this)
        }
        // Every poster is rebound so the new cell size takes effect.
        posterAdapter.recyclerView?.let { rows ->
            posterAdapter.updateLayoutSize(rows)
            posterAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The sidebar's start margin equals the style height in dp while the groups list shows, else
     * 0. Layout params are reassigned only when the margin changes, which avoids a needless
     * relayout.
     */
    fun applyWindowInsets() {
        val appearance = AppearanceHelper.loadAppearance(this)
        AppearanceHelper.refreshActivityStyle(this)
        val sidebar = findViewById<LinearLayout>(R.id.sidebar)
        val lp = sidebar.layoutParams as? FrameLayout.LayoutParams
        val s = appearance.style
        val margin = if (categoriesShown) dpToPx(AppearanceHelper.getStyleHeightDp(s).toFloat()) else 0
        if (lp != null && lp.marginStart != margin) {
            lp.marginStart = margin
            sidebar.layoutParams = lp
        }
        AppearanceHelper.setViewBackgroundRes(recyclerCategories, AppearanceHelper.getStyleSelectorRes(s))
        categoryAdapter.setStyle(s)
    }

    fun dpToPx(dp: Float): Int = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    fun createPortalConfig(playlist: PlaylistEntity): XtreamClient? {
        if (playlist.type != 0) return null
        val ss = PlaylistSettingsStore(this).getSettings(playlist.id)
        return XtreamClient(
            playlist.serverUrl.trimEnd('/'),
            playlist.username,
            SecureStringStore.decrypt(this, playlist.password),
            ss.userAgent,
        )
    }

    override fun onResume() {
        super.onResume()
        // In TV mode the add-on appearance and rating color are applied again on every resume.
        if (isTvMode) {
            val layoutStore = AddonLayoutStore(this)
            AddonAppearance.apply(this, android.R.id.content, layoutStore)
            textRating.setTextColor(AddonAppearance.accentFor(layoutStore.colorTheme))
            val uiModeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
            // Insets are applied when the UI mode is television, or otherwise when the device
            // reports the leanback or television feature.
            if (uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)) applyWindowInsets()
            } else applyWindowInsets()
        }
        pendingAction?.invoke()
    }

    /**
     * Loads the posters of [category]. A focused group ([isPaging]) waits a moment so fast paging
     * loads only the group it stops on, and [animate] (another group than before) scrolls the
     * grid back to its start; a clicked group moves focus into the posters.
     */
    fun loadPosters(category: Category, isPaging: Boolean, animate: Boolean) {
        // Cancelling first and then incrementing the token ties only the newest call to the
        // current token.
        categoryLoaderJob?.cancel(null)
        val token = ++categoryLoaderToken
        selectedCategory = category
        categoryLoaderJob = lifecycleScope.launch {
            loadCategoryPosters(isPaging, token, this@SeriesBrowseActivity, category, animate, category.categoryId)
        }
    }

    /** Shows the focused poster's details once focus rests on it, and its place in the group. */
    fun onItemFocused(item: ContentItem, position: Int) {
        // position is zero-based while the counter is one-based: position 4 of 20 shows "5/20".
        pendingEntry = item
        selectedCategory?.let { posterCache[it.categoryId] = position }
        posterPosition = position + 1
        setGroupCount("$posterPosition/$posterCount")
        // Each focus change drops the pending details callback, so only a poster that keeps focus
        // for 150 ms fills the panel.
        mainHandler.removeCallbacks(detailsRunnable)
        mainHandler.postDelayed(detailsRunnable, 150L)
    }

    /** An empty group shows its placeholder instead of the grid. */
    fun setEmptyVisible(empty: Boolean) {
        textEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps the grid's space in the layout.
        recyclerPosters.visibility = if (empty) View.INVISIBLE else View.VISIBLE
    }

    fun loadBackdrop(model: String?, configure: (ImageRequest.Builder.() -> Unit)?) {
        // A repeated model is ignored, including null after null, so refocusing the same poster
        // does not reload its image.
        if (model == backdropUrl) return

        backdropUrl = model

        if (model == null) {
            imageBackdrop.setImageDrawable(null)
            return
        }

        val loader = Coil.imageLoader(imageBackdrop.context)
        val builder = ImageRequest.Builder(imageBackdrop.context)
            .data(model)
            .target(imageBackdrop)
        // configure runs after the 400 ms crossfade is set, so it can override it.
        builder.crossfade(400)
        configure?.invoke(builder)

        loader.enqueue(builder.build())
    }

    /**
     * Does nothing if the state is unchanged; it uses the same margin rule as applyWindowInsets.
     */
    fun setCategoriesVisible(show: Boolean) { if (categoriesShown == show) return; categoriesShown = show; recyclerCategories.visibility = if (show) View.VISIBLE else View.GONE; findViewById<View>(R.id.separator).visibility = if (show) View.VISIBLE else View.GONE; val sidebar = findViewById<LinearLayout>(R.id.sidebar); val lp = sidebar.layoutParams as FrameLayout.LayoutParams; val heightDp = AppearanceHelper.getStyleHeightDp(AppearanceHelper.loadAppearance(this).style); lp.marginStart = if (show) dpToPx(heightDp.toFloat()) else 0; sidebar.layoutParams = lp }

    /**
     * "7.456" shows "7.5" with the default locale's decimal mark. Text that is not numeric, or
     * ratingVisible false, hides the view.
     */
    fun setRating(rating: String?) { val value = rating?.toDoubleOrNull(); val text = if (value != null) String.format("%.1f", value) else ""; textRating.text = text; textRating.visibility = if (!ratingVisible || text.isBlank()) View.GONE else View.VISIBLE }

    /**
     * Skips setText when the text is already shown.
     */
    fun setGroupCount(text: String) { if (textGroupCount.text.toString() != text) textGroupCount.text = text }

    /**
     * Saves the current poster position, then focuses pendingCategoryId's row, else the selected
     * group's row, else row 0. The focus request is posted so it runs after the list lays out.
     */
    fun restoreSelection() { selectedCategory?.let { posterCache[it.categoryId] = posterAdapter.selectedPosition }; setCategoriesVisible(true); val pos = (pendingCategoryId?.let(categoryAdapter::indexOfCategory)?.takeIf { it >= ZERO_INDEX } ?: selectedCategory?.let { categoryAdapter.indexOfCategory(it.categoryId) }?.takeIf { it >= ZERO_INDEX } ?: 0); recyclerCategories.post { recyclerCategories.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() } }

    /**
     * Positions of 0 or less go to the first poster. An unbound holder is scrolled to, then
     * focused on the next frame.
     */
    fun focusPoster(pos: Int) { if (pos <= ZERO_INDEX) { focusFirstPoster(); return }; val vh = recyclerPosters.findViewHolderForAdapterPosition(pos); if (vh != null) vh.itemView.requestFocus() else { recyclerPosters.scrollToPosition(pos); recyclerPosters.post { recyclerPosters.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() } } }

    fun focusFirstPoster() { recyclerPosters.scrollToPosition(0); val vh = recyclerPosters.findViewHolderForAdapterPosition(0); if (vh != null) vh.itemView.requestFocus() else recyclerPosters.post { recyclerPosters.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() } }

    /**
     * The Stalker opener gets the title first; only if it declines does PlayerActivity start with
     * the stream URL, title, content id and poster.
     */
    fun playResume(item: ResumePlaybackEntity) { if (SupportUtils.openStalkerTitle(this, item.contentId, false)) return; val intent = Intent(this, PlayerActivity::class.java); intent.putExtra("extra_stream_url", item.streamUrl); intent.putExtra("extra_channel_name", item.title); intent.putExtra("extra_content_id", item.contentId); intent.putExtra("extra_content_poster_url", item.posterUrl); startActivity(intent) }
}
