/*
 * Builds the Discover screen in code: an optional title, three filters (type, catalog, genre), a
 * one-line subtitle, and a poster grid with a loading overlay stacked over it. The layout is
 * chosen once from isLargeScreen. Large screens use wrap-content cards in a horizontal scroller
 * and pick options in a full-window Dialog. Other screens use three equal-width D-pad cards and
 * pick options in an anchored PopupWindow list. refresh() loads catalogs through fetchCatalogs,
 * settles the selected type and catalog, then reloadItems() fetches the first page through
 * fetchPage; loadNextPage() appends later pages by item offset. release() cancels both jobs and
 * closes any open popup.
 */
package app.addon.ui

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonRepository.DiscoverCatalog
import tv.mitalin.iptv.addon.AddonUrlRules
import tv.mitalin.iptv.addon.CustomPosterResolver
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Primary constructor. onTypeChanged, onCatalogChanged and onGenreChanged run after the new
 * selection is stored, the labels are updated and the reload has started. The onLoadMore parameter
 * is not about paging: it receives id, type, name and poster of each poster the grid reports as
 * focused. showTitle only toggles the title's visibility.
 */
class AddonDiscoverController(
    val context: androidx.appcompat.app.AppCompatActivity,
    val repository: AddonRepository,
    val layoutStore: AddonLayoutStore,
    private val onTypeChanged: (String?) -> Unit,
    private val onCatalogChanged: (String?) -> Unit,
    private val onGenreChanged: () -> Unit,
    showTitle: Boolean,
    private val onItemClick: (MetaPreview) -> Unit,
    private val onLoadMore: (String, String, String, String?) -> Unit,
) {

    // ─── Views ─────────────────────────────────────────────────────────────────

    val root: LinearLayout

    /**
     * Each filter keeps a card, a label and an arrow, taken from a FilterViewHolder. On large
     * screens the label is the card's only text. On phones it is the value line under a fixed
     * caption. On phones the arrow flips to the up glyph while the dropdown is open.
     */
    private val typeFilter:        LinearLayout
    private val catalogFilter:     LinearLayout
    private val genreFilter:       LinearLayout
    private val typeLabel:         TextView
    private val typeArrow:         TextView
    private val catalogLabel:      TextView
    private val catalogArrow:      TextView
    private val genreLabel:        TextView
    private val genreArrow:        TextView
    private val filterRow:         ViewGroup
    private val catalogSubtitle:   TextView
    val grid:              RecyclerView
    private val loadingOverlay:    LinearLayout
    private val loadingSpinner:    ProgressBar
    private val statusText:        TextView

    // ─── State ────────────────────────────────────────────────────────────────

    var catalogs:          List<DiscoverCatalog> = emptyList()
    /**
     * A null selectedType means no type filter, so catalogsForType() returns every catalog. A null
     * selectedCatalogKey falls back through selectedCatalog(). A null selectedGenre means all
     * genres; the "_all_" option is stored as null.
     */
    var selectedType:      String?  = null
    var selectedCatalogKey:String?  = null
    var selectedGenre:     String?  = null
    /**
     * Set true after any fetch, even one that returned nothing. refresh() therefore also checks
     * catalogs.isEmpty(), so an empty result is fetched again on the next refresh.
     */
    var catalogsLoaded  = false
    /**
     * Both jobs run on the activity's lifecycleScope. itemsJob is reassigned by loadNextPage too,
     * so reloadItems() and release() cancel an in-flight page as well as the first load.
     */
    private var catalogJob:     Job? = null
    private var itemsJob:       Job? = null
    /**
     * Paging state. nextPage stays 0 until the first page lands, which blocks loadNextPage.
     * needsLoad turns false once a processed page is empty. pageRequested stops overlapping page
     * requests. pageOffset counts raw items fetched: a first page of 100 gives skip 100, and a
     * second page of 100 gives skip 200. reachedEnd is only read here.
     */
    var nextPage        = 0
    var needsLoad       = true
    var reachedEnd      = false
    private var pageRequested   = false
    var pageOffset      = 0

    /**
     * Column (0 type, 1 catalog, 2 genre) of the phone filter that last had focus. The card focus
     * listener writes it, and requestFilterFocus reads it to return focus to the same card.
     */
    private var focusedFilter  = 0
    /**
     * The currently open phone dropdown. Its own dismiss listener clears it only if it still
     * points at that popup, so closing an older popup never forgets a newer one.
     */
    private var dropdownPopup: PopupWindow? = null

    /**
     * Read once at construction. The view tree, focus rules and picker style all depend on it, and
     * later calls only recompute the column count.
     */
    val isLargeScreen: Boolean = DisplayHelper.isNotTelevision(context)

    // ─── Grid adapter ─────────────────────────────────────────────────────────

    lateinit var gridAdapter: CatalogAdapter

    /** Where catalogs and pages come from: the add-ons, or the media servers in server mode. */
    private var fetchCatalogs: suspend () -> List<DiscoverCatalog> = { repository.discoverCatalogs() }
    /**
     * The default page fetcher turns a null repository result into an empty list, which ends
     * paging. The String argument is the genre (null for all), and the Int is the number of items
     * to skip.
     */
    private var fetchPage: suspend (DiscoverCatalog, String?, Int) -> List<MetaPreview> =
        { catalog, genre, skip -> repository.fetchDiscoverPage(catalog, genre, skip).orEmpty() }
    /**
     * onLoadingChanged fires true and false only around the first-page fetch in reloadItems, never
     * for later pages. onEmptyChanged fires when a catalog fetch returns no catalogs.
     */
    private var onLoadingChanged: (Boolean) -> Unit = {}
    private var onEmptyChanged: (() -> Unit)? = null

    /**
     * The embedded Discover of the search screen: no title, no filter callbacks; server mode passes
     * the media servers' catalogue and page fetchers.
     */
    constructor(
        onItemClick: (MetaPreview) -> Unit,
        onLoadingChanged: (Boolean) -> Unit,
        activity: androidx.appcompat.app.AppCompatActivity,
        repository: AddonRepository,
        layoutStore: AddonLayoutStore,
        isTv: Boolean,
        onEmptyChanged: (() -> Unit)?,
        fetchCatalogs: (suspend () -> List<DiscoverCatalog>)?,
        fetchPage: (suspend (DiscoverCatalog, String?, Int) -> List<MetaPreview>)?,
    ) : this(activity, repository, layoutStore, {}, {}, {}, false, onItemClick, { _, _, _, _ -> }) {
        // Runs after the primary constructor's init has built all views and the adapter. Replacing
        // the fetchers here is in time because nothing fetches until refresh() is called. A null
        // fetcher argument leaves the repository default in place.
        this.onLoadingChanged = onLoadingChanged
        this.onEmptyChanged = onEmptyChanged
        if (fetchCatalogs != null) this.fetchCatalogs = fetchCatalogs
        if (fetchPage != null) this.fetchPage = fetchPage
    }

    /**
     * Builds the tree top to bottom; the order of the addView calls on root is the on-screen
     * vertical order. The view fields are vals, so both layout branches must assign every one of
     * them here.
     */
    init {
        this.needsLoad = true
        val cs = layoutStore
        val accent = AddonAppearance.accentFor(cs.colorTheme)

        root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            clipChildren  = true
            clipToPadding = true
        }

        // Title row
        val titleView = TextView(context).apply {
            text = context.getString(R.string.discover_title)
            setTextColor(context.getColor(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isLargeScreen) 24f else 22f)
            setTypeface(typeface, Typeface.BOLD)
            visibility = if (showTitle) View.VISIBLE else View.GONE
            // The 16dp horizontal inset on large screens matches the inset of the filter scroller
            // and the subtitle.
            if (isLargeScreen) setPadding(toPx(16), 0, toPx(16), 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.bottomMargin = toPx(8) }
        }
        root.addView(titleView)

        // Filter row
        filterRow = if (isLargeScreen) {
            // Large-screen cards come from createTypeFilter and are clickable but not focusable.
            // The three holders are unpacked into the shared card, label and arrow fields that the
            // click handlers and updateFilterLabels use.
            val tFilter   = createTypeFilter("Type")
            val cFilter   = createTypeFilter("Catalog")
            val gFilter   = createTypeFilter("Genre")
            typeFilter    = tFilter.card;    typeLabel = tFilter.label;    typeArrow = tFilter.icon
            catalogFilter = cFilter.card;    catalogLabel = cFilter.label; catalogArrow = cFilter.icon
            genreFilter   = gFilter.card;    genreLabel = gFilter.label;   genreArrow = gFilter.icon

            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(typeFilter,  LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.marginEnd = toPx(8) })
                addView(catalogFilter, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { it.marginEnd = toPx(8) })
                addView(genreFilter, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ))
            }.let {
                // The scroller lets the three wrap-content cards scroll sideways instead of
                // clipping when labels grow long. With clipToPadding false, cards stay drawn
                // inside the 16dp side padding while scrolling.
                HorizontalScrollView(context).apply {
                    isHorizontalScrollBarEnabled = false
                    clipToPadding = false
                    setPadding(toPx(16), 0, toPx(16), 0)
                    addView(it)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                }
            }
        } else {
            // Three compact field-controls laid out horizontally, equal weight.
            val tFilter   = createPhoneFilter(accent, 0, "Type")
            // The column index passed to createPhoneFilter drives D-pad left and right handling
            // and the focusedFilter memory.
            val cFilter   = createPhoneFilter(accent, 1, "Catalog")
            val gFilter   = createPhoneFilter(accent, 2, "Genre")
            typeFilter    = tFilter.card;    typeLabel = tFilter.label;    typeArrow = tFilter.icon
            catalogFilter = cFilter.card;    catalogLabel = cFilter.label; catalogArrow = cFilter.icon
            genreFilter   = gFilter.card;    genreLabel = gFilter.label;   genreArrow = gFilter.icon

            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                // Width 0 with weight 1 splits the row into three equal columns, with 12dp gaps
                // after the first two.
                addView(typeFilter,   LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginEnd = toPx(12) })
                addView(catalogFilter, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).also { it.marginEnd = toPx(12) })
                addView(genreFilter,   LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
        }
        root.addView(filterRow)

        // Catalog subtitle
        catalogSubtitle = TextView(context).apply {
            setTextColor(context.getColor(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (isLargeScreen) 14f else 13.5f)
            setTypeface(typeface, Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            // Stays hidden until updateFilterLabels finds a selected catalog.
            visibility = View.GONE
            if (isLargeScreen) setPadding(toPx(16), 0, toPx(16), 0)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also {
                it.topMargin    = toPx(if (isLargeScreen) 10 else 6)
                it.bottomMargin = toPx(if (isLargeScreen) 8  else 6)
            }
        }
        root.addView(catalogSubtitle)

        // Grid container
        val gridContainer = FrameLayout(context).apply {
            // Height 0 with weight 1 gives the container whatever height the title, filters and
            // subtitle leave. The overlay is added after the grid, so it draws on top.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            )
            clipChildren  = true
            clipToPadding = false
            // Clipping to the container's bounds keeps posters that scroll through the grid's
            // padding from drawing outside this area.
            outlineProvider = ViewOutlineProvider.BOUNDS
            clipToOutline   = true
        }

        // The same count goes to the layout manager and to gridAdapter.spanCount. applyTheme and
        // updateColumns must keep the two equal.
        val columns = gridColumns()
        grid = RecyclerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            layoutManager = if (isLargeScreen) {
                GridLayoutManager(context, columns)
            } else {
                TopAlignGridLayoutManager(context, columns)
            }
            // No item animator, so replacing the whole list with submitPreviews does not animate.
            itemAnimator = null
            setItemViewCacheSize(12)
            setHasFixedSize(false)
            clipChildren    = true
            clipToPadding   = false
            outlineProvider = ViewOutlineProvider.BOUNDS
            clipToOutline   = true
            overScrollMode  = View.OVER_SCROLL_NEVER
            // On phones the grid itself can take focus, so D-pad down from a filter card has a
            // target, and FOCUS_AFTER_DESCENDANTS lets a poster take focus first. Large screens
            // instead pass the grid to DisplayHelper.disableFocusInRecyclerView below.
            isFocusable = !isLargeScreen
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            // Horizontal and top padding apply only on large screens; the 24dp bottom padding
            // always applies. With clipToPadding false, the last row can scroll clear of that
            // padding.
            setPadding(if (isLargeScreen) toPx(10) else 0, if (isLargeScreen) toPx(4) else 0, if (isLargeScreen) toPx(10) else 0, toPx(24))
            if (!isLargeScreen) {
                setOnFocusChangeListener { view, focused ->
                    if (focused) {
                        view.post { view.requestFocus() }
                    }
                }
            }
        }
        // onExitLeft moves focus to the type card. onItemFocused passes the poster's fields to the
        // constructor's onLoadMore callback. The adapter's own onLoadMore is the paging trigger
        // and calls loadNextPage.
        gridAdapter = CatalogAdapter(
            onItemClick = { item -> onItemClick(item) },
            onExitLeft  = { requestTypeFocus() },
            onItemFocused = { item -> onLoadMore(item.id, item.type, item.name, item.poster) },
            // Back from a poster returns to the filters.
            onItemKey   = { _, keyCode, event -> event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && requestFilterFocus() },
            onItemContextMenu = null,
            onLoadMore  = { loadNextPage() },
        )
        // Set before the adapter is attached, so the first bind already sees the right column
        // count.
        gridAdapter.spanCount = columns
        gridAdapter.setLayoutOptions(
            cornerRadius = cs.posterCardCornerRadiusDp,
            labels       = cs.posterLabelsEnabled,
            useRgb565    = cs.rgb565Enabled,
        )
        grid.adapter = gridAdapter
        if (isLargeScreen) DisplayHelper.disableFocusInRecyclerView(grid)
        // A second paging trigger beside the adapter's. It reacts only to downward scrolls (dy >
        // 0) that reach the bottom. Duplicate calls from the two triggers are absorbed by the
        // guards in loadNextPage.
        grid.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                if (!rv.canScrollVertically(1)) {
                    loadNextPage()
                }
            }
        })

        // Loading overlay
        loadingOverlay = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity     = Gravity.CENTER
            // The overlay has three states. It is hidden while the grid shows items. It shows
            // spinner and text while loading. It shows text alone for showStatus and the
            // empty-catalog case.
            visibility  = View.GONE
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
        }

        loadingSpinner = ProgressBar(context).apply {
            indeterminateTintList = ColorStateList.valueOf(accent)
            layoutParams = LinearLayout.LayoutParams(toPx(36), toPx(36))
                .also { it.bottomMargin = toPx(12) }
        }

        statusText = TextView(context).apply {
            setTextColor(context.getColor(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.CENTER
        }

        // Spinner above text, both centred by the overlay's gravity.
        loadingOverlay.addView(loadingSpinner)
        loadingOverlay.addView(statusText)

        gridContainer.addView(grid)
        gridContainer.addView(loadingOverlay)
        root.addView(gridContainer)

        // Type options are the distinct types in catalog order: catalogs typed movie, series,
        // movie give two options, movie then series. Picking a type clears the catalog and genre,
        // so selectedCatalog() falls back to the first catalog of the new type.
        typeFilter.setOnClickListener {
            val options = catalogs.map { it.type }.distinct().map { type -> type to formatTypeName(type) }
            showOptions(
                typeFilter, typeArrow,
                "Select type",
                options,
                selectedType,
            ) { value ->
                selectedType = value
                selectedCatalogKey = null
                selectedGenre = null
                updateFilterLabels()
                reloadItems()
                onTypeChanged(value)
            }
        }
        // Options are keyed by catalog key and labelled "addon - catalog". Only catalogs of the
        // selected type are listed, or all catalogs when no type is set. Picking a catalog clears
        // the genre, because genres come from the chosen catalog.
        catalogFilter.setOnClickListener {
            val options = catalogsForType().map { c ->
                c.key to "${c.addonName} - ${c.catalogName}"
            }
            showOptions(
                catalogFilter, catalogArrow,
                "Select catalog",
                options,
                selectedCatalog()?.key,
            ) { value ->
                selectedCatalogKey = value
                selectedGenre = null
                updateFilterLabels()
                reloadItems()
                onCatalogChanged(value)
            }
        }
        // Does nothing when there are no catalogs. "_all_" is always the first option and is
        // stored back as null. A catalog with null genres offers only that option. On phones,
        // updateFilterLabels disables this card when the catalog has no genres, so it does not
        // fire clicks.
        genreFilter.setOnClickListener {
            val catalog = selectedCatalog() ?: return@setOnClickListener
            val options = mutableListOf<Pair<String, String>>()
            options += "_all_" to "All genres"
            catalog.genres?.forEach { genre -> options += genre to genre }
            showOptions(
                genreFilter, genreArrow,
                "Select genre",
                options,
                selectedGenre ?: "_all_",
            ) { value ->
                selectedGenre = value.takeIf { it != "_all_" }
                updateFilterLabels()
                reloadItems()
                onGenreChanged()
            }
        }
    }

    // ─── Column count ─────────────────────────────────────────────────────────

    fun gridColumns(): Int = if (isLargeScreen) DisplayHelper.computeColumnCount(context) else 6

    // ─── Theme ────────────────────────────────────────────────────────────────

    fun applyTheme() {
        // Re-reads the layout store. It repaints the phone card backgrounds in their current focus
        // state and changes the span count only when it differs. It reapplies the poster options,
        // starts ResumeIdsLoader, and refreshes the labels. refresh() calls this first.
        val cs = layoutStore
        val accent = AddonAppearance.accentFor(cs.colorTheme)
        loadingSpinner.indeterminateTintList = ColorStateList.valueOf(accent)
        if (!isLargeScreen) {
            typeFilter.background = createCardBackground(accent, typeFilter.hasFocus())
            catalogFilter.background = createCardBackground(accent, catalogFilter.hasFocus())
            genreFilter.background = createCardBackground(accent, genreFilter.hasFocus())
        }
        val cols = gridColumns()
        // Unlike updateColumns, this path neither recomputes span width nor redraws the items. The
        // safe cast updates the layout manager only when it is a GridLayoutManager.
        if (gridAdapter.spanCount != cols) {
            gridAdapter.spanCount = cols
            (grid.layoutManager as? GridLayoutManager)?.spanCount = cols
        }
        gridAdapter.setLayoutOptions(
            cornerRadius = cs.posterCardCornerRadiusDp,
            labels       = cs.posterLabelsEnabled,
            useRgb565    = cs.rgb565Enabled,
        )
        // Runs on the IO dispatcher inside the activity's lifecycleScope, so the call does not
        // block the main thread.
        context.lifecycleScope.launch(Dispatchers.IO) { ResumeIdsLoader(this@AddonDiscoverController).run() }
        updateFilterLabels()
    }

    // ─── Focus ────────────────────────────────────────────────────────────────

    fun requestFilterFocus(): Boolean = if (!isLargeScreen && root.visibility == View.VISIBLE) {
        val first = when (focusedFilter) {
            1 -> catalogFilter
            2 -> genreFilter.takeIf { it.isEnabled } ?: catalogFilter
            else -> typeFilter
        }
        first.requestFocus()
    } else {
        false
    }

    /**
     * The adapter's onExitLeft target; it returns false on large screens or when hidden.
     */
    fun requestTypeFocus(): Boolean = if (!isLargeScreen && root.visibility == View.VISIBLE) {
        typeFilter.requestFocus()
    } else {
        false
    }

    // ─── Back handling ────────────────────────────────────────────────────────

    fun handleBack(): Boolean {
        // An open phone dropdown takes priority: BACK closes it and is consumed.
        dropdownPopup?.takeIf { it.isShowing }?.let {
            dropdownPopup?.dismiss()
            return true
        }

        // Walks up the parent chain from the focused view. If the grid is an ancestor, BACK sends
        // focus to the filters and is consumed even if that focus request fails. Otherwise false
        // is returned so the host handles BACK.
        if (isLargeScreen || root.visibility != View.VISIBLE) return false
        var current = context.currentFocus ?: return false
        val gridRecyclerView = grid
        while (true) {
            if (current === gridRecyclerView) {
                gridAdapter.bumpGeneration()
                requestFilterFocus()
                return true
            }
            current = (current.parent as? View) ?: return false
        }
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    fun release() {
        // Closes the popup, cancels the catalog and item jobs, then calls bumpGeneration on the
        // adapter. Views and state are left as they are.
        dropdownPopup?.dismiss()
        catalogJob?.cancel()
        itemsJob?.cancel()
        gridAdapter.bumpGeneration()
    }

    /**
     * Three cases. A catalog fetch already running makes this a no-op apart from the theme.
     * Catalogs that are missing or empty trigger a fresh fetch that ends in reloadItems. Loaded
     * catalogs only reload when the grid is empty and no item job is active.
     */
    fun refresh() {
        applyTheme()
        val inFlight = catalogJob
        if (inFlight?.isActive == true) return
        if (!catalogsLoaded || catalogs.isEmpty()) {
            catalogJob?.cancel()
            grid.visibility = View.INVISIBLE
            loadingOverlay.visibility = View.VISIBLE
            loadingSpinner.visibility = View.VISIBLE
            statusText.text = "Loading catalog…"
            // lifecycleScope runs on the main thread, so the views below can be touched directly
            // after the suspending fetch returns.
            catalogJob = context.lifecycleScope.launch {
                val manifests = fetchCatalogs()
                catalogs = manifests
                catalogsLoaded = true

                // onEmptyChanged fires before the overlay switches to a text-only message with the
                // spinner hidden.
                if (manifests.isEmpty()) {
                    onEmptyChanged?.invoke()
                    grid.visibility = View.GONE
                    loadingOverlay.visibility = View.VISIBLE
                    loadingSpinner.visibility = View.GONE
                    statusText.text = "No discoverable addon catalogs."
                    updateFilterLabels()
                    return@launch
                }

                // A type chosen earlier is kept; otherwise the first catalog's type is used.
                // Suppose the type is series and the stored key is not among the series catalogs:
                // the first series catalog's key is used. If no catalog has the type, the key
                // becomes null and selectedCatalog() falls back to the first catalog overall.
                val typeResolved = selectedType ?: manifests.first().type
                val catalogResolved = manifests
                    .filter { it.type == typeResolved }
                    .find { it.key == selectedCatalogKey }
                    ?.key
                    ?: manifests.firstOrNull { it.type == typeResolved }?.key

                selectedType = typeResolved
                selectedCatalogKey = catalogResolved
                updateFilterLabels()
                reloadItems()
            }
            return
        }

        // Catalogs are already loaded here, so only an empty grid with no running item job is
        // refilled.
        val hasEmptyGrid = gridAdapter.items.isEmpty()
        if (hasEmptyGrid && itemsJob?.isActive != true) {
            reloadItems()
        }
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    fun formatTypeName(t: String): String {
        // Matching uses the trimmed, lowercased text. Unmatched types keep their original text
        // with the first character title-cased: "documentary" becomes "Documentary", and an empty
        // string stays empty.
        return when (t.trim().lowercase()) {

            "movie", "movies" -> context.getString(R.string.type_movies)
            "series" -> context.getString(R.string.type_series)
            "tv" -> "TV"
            "anime" -> "Anime"
            "channel", "channels" -> "Channels"

            else -> t.replaceFirstChar { c ->
                if (c.isLowerCase()) {
                    c.titlecase()
                } else {
                    c.toString()
                }
            }
        }
    }

    /**
     * Returns every catalog when no type is selected, and an empty list when none match.
     */
    fun catalogsForType(): List<DiscoverCatalog> {
        val type = selectedType ?: return catalogs
        return catalogs.filter { it.type == type }
    }

    /**
     * Fallback chain: the exact key, then the first catalog of the selected type, then the first
     * catalog at all. The result is null only when catalogs is empty.
     */
    fun selectedCatalog(): DiscoverCatalog? =
        catalogs.firstOrNull { it.key == selectedCatalogKey }
            ?: catalogsForType().firstOrNull()
            ?: catalogs.firstOrNull()

    /**
     * Derives every label from the current state. The genre card is disabled, dimmed to 0.45 and,
     * on phones, made unfocusable when the selected catalog has no genres. In that case its label
     * shows the default even if selectedGenre still holds a value.
     */
    fun updateFilterLabels() {
        val selected = selectedCatalog()
        val type = selectedType?.let(::formatTypeName) ?: "Type"
        val addonCatalog = selected?.catalogName ?: "Catalog"
        val genreEnabled = selected?.genres?.isNotEmpty() == true
        val defaultGenre = if (isLargeScreen) "All genres" else "Default"
        val genre = if (!genreEnabled) defaultGenre else selectedGenre ?: defaultGenre

        typeLabel.text = type
        catalogLabel.text = addonCatalog
        genreLabel.text = genre
        genreFilter.isEnabled = genreEnabled
        genreFilter.isFocusable = !isLargeScreen && genreEnabled
        genreFilter.alpha = if (genreEnabled) 1f else 0.45f

        if (selected != null) {
            // For addon "A", type "anime" and genre "Action" with the type suffix on: phones show
            // "A • Anime • Action", while large screens show "A - Anime" and never append the
            // genre.
            val separator = if (isLargeScreen) " - " else " • "
            var subtitle = if (layoutStore.catalogTypeSuffixEnabled) {
                "${selected.addonName}$separator${formatTypeName(selected.type)}"
            } else {
                selected.addonName
            }
            if (!selectedGenre.isNullOrBlank() && !isLargeScreen) subtitle = "$subtitle • $selectedGenre"
            catalogSubtitle.text = subtitle
            catalogSubtitle.visibility = View.VISIBLE
        } else {
            catalogSubtitle.visibility = View.GONE
        }
    }

    /**
     * With catalogs present, selectedCatalog() is never null, so the status message appears only
     * when catalogs is empty. Otherwise the paging state is reset, the grid is cleared and hidden
     * behind the spinner, and the first page fetch starts.
     */
    fun reloadItems() {
        val catalog = selectedCatalog()
        if (catalog == null) {
            showStatus("No catalog selected")
            return
        }
        // Cancels any earlier first-page or next-page job before the counters are reset.
        itemsJob?.cancel()
        nextPage    = 0
        needsLoad   = true
        pageRequested = false
        pageOffset  = 0
        gridAdapter.bumpGeneration()
        gridAdapter.submitPreviews(emptyList())
        grid.visibility = View.INVISIBLE
        loadingOverlay.visibility = View.VISIBLE
        loadingSpinner.visibility = View.VISIBLE
        statusText.text = "Loading catalog…"

        // The genre and catalog are captured now, so a later filter change (which starts its own
        // reload) does not alter this request.
        val genre = selectedGenre
        itemsJob = context.lifecycleScope.launch {
            // Pins the key to the catalog actually used, so a fallback choice stays selected for
            // labels and later pages.
            selectedCatalogKey = catalog.key
            onLoadingChanged(true)
            val page = fetchPage(catalog, genre, 0)
            // Stremio pages by item offset: the next page skips every item fetched so far.
            pageOffset = page.size
            // The offset above counts raw items, because items dropped here still take up
            // positions on the server. For example, 100 fetched items with 3 duplicates show 97
            // posters but record an offset of 100.
            val items = processPreviews(page)
            onLoadingChanged(false)
            gridAdapter.submitPreviews(items)
            nextPage = 1
            // An empty processed page ends paging, including a page whose items were all filtered
            // out.
            needsLoad = items.isNotEmpty()
            // The overlay is hidden even when no items came back, so an empty grid is shown
            // without a message.
            loadingOverlay.visibility = View.GONE
            grid.visibility = View.VISIBLE
        }
    }

    /**
     * Returns quietly when there is no catalog, paging has ended, a page is already in flight, or
     * the first page has not arrived yet.
     */
    fun loadNextPage() {
        val catalog = selectedCatalog() ?: return
        if (!needsLoad || reachedEnd || pageRequested) return
        // Further pages are only requested once the first page has loaded.
        val pageIndex = nextPage
        if (pageIndex <= 0) return
        val genre = selectedGenre

        // Set before the job starts and cleared when it completes. If reloadItems cancels the job,
        // it resets this flag itself.
        pageRequested = true
        itemsJob = context.lifecycleScope.launch {
            val page = fetchPage(catalog, genre, pageOffset)
            pageOffset += page.size
            val previews = processPreviews(page)
            // Appends to the adapter's current items. The duplicate check in processPreviews works
            // per page only, so an item repeated on a later page is shown again.
            gridAdapter.submitPreviews(gridAdapter.getCatalogItems() + previews)
            // Uses the index captured at launch, so this is the page after the one just requested.
            nextPage = pageIndex + 1
            needsLoad = previews.isNotEmpty()
            pageRequested = false
        }
    }

    // Drops blank and duplicate entries, hides unreleased titles when enabled
    // and applies the custom poster pattern.
    private fun processPreviews(previews: List<MetaPreview>): ArrayList<MetaPreview> {
        // Filters one page at a time; the seen set starts empty on every call.
        val hideUnreleased = layoutStore.hideUnreleasedContent
        val posterPattern = layoutStore.customPosterUrlPattern
        val seen = HashSet<String>()
        val result = ArrayList<MetaPreview>(previews.size)
        for (preview in previews) {
            // The dedupe key joins type and id, so the same id listed under two types is kept
            // twice.
            if (preview.id.isBlank() || preview.name.isBlank() || !seen.add(preview.type + "_" + preview.id)) continue
            if (hideUnreleased) {
                val released = preview.released?.trim() ?: ""
                // A timestamp is cut to its first ten characters and parsed as yyyy-MM-dd. Shorter
                // or unparseable values fall through to the year check.
                val releaseDate = if (released.length >= 10) {
                    runCatching { LocalDate.parse(released.substring(0, 10)) }.getOrNull()
                } else {
                    null
                }
                val unreleased = if (releaseDate != null) {
                    releaseDate.isAfter(LocalDate.now())
                } else {
                    // The year comes from the first four characters of year, or else of
                    // releaseInfo. Only a year later than the current one counts as unreleased,
                    // and items with no usable date or year are kept.
                    val year = preview.year?.trim()?.take(4)?.toIntOrNull()
                        ?: preview.releaseInfo?.trim()?.take(4)?.toIntOrNull()
                    year != null && year > LocalDate.now().year
                }
                if (unreleased) continue
            }
            // A blank pattern leaves posters unchanged. Rotating poster URLs are also left alone.
            // The id is passed to the resolver only when it starts with "tt", otherwise null. A
            // null result from the resolver keeps the original poster.
            val poster = if (!posterPattern.isBlank()) {
                val rotating = preview.poster?.let { AddonUrlRules.isRotatingPosterUrl(it) } == true
                if (!rotating) {
                    val imdbId = preview.id.takeIf { it.startsWith("tt") }
                    CustomPosterResolver.resolve(posterPattern, imdbId, preview.type, preview.name) ?: preview.poster
                } else {
                    preview.poster
                }
            } else {
                preview.poster
            }
            // Copies only when the poster changed; otherwise the original instance is reused.
            result += if (poster != preview.poster) preview.copy(poster = poster) else preview
        }
        return result
    }

    /**
     * Unlike applyTheme, this always sets the count and, when the adapter is attached to a
     * RecyclerView, recomputes span width and redraws every item.
     */
    fun updateColumns() {
        val cols = gridColumns()
        gridAdapter.spanCount = cols
        (grid.layoutManager as? GridLayoutManager)?.spanCount = cols
        gridAdapter.recyclerView?.let {
            gridAdapter.computeSpanWidth(it)
            gridAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A text-only state: the spinner is hidden and the grid stays invisible until the next
     * successful load.
     */
    fun showStatus(msg: String) {
        grid.visibility = View.INVISIBLE
        loadingOverlay.visibility = View.VISIBLE
        loadingSpinner.visibility = View.GONE

        statusText.text = msg
    }

    // ─── View helpers ─────────────────────────────────────────────────────────

    fun toPx(dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /**
     * Builds a large-screen filter card: label plus arrow on a fixed rounded background. The card
     * is clickable but not focusable. The text argument is only the initial label;
     * updateFilterLabels replaces it.
     */
    private fun createTypeFilter(text: String): FilterViewHolder {
        val label = TextView(context).apply {
            this.text = text
            setTextColor(context.getColor(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val arrow = TextView(context).apply {
            this.text = "▾"
            setTextColor(context.getColor(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.marginStart = toPx(6) }
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = toPx(10).toFloat()
                setColor(Color.parseColor("#181C24"))
                setStroke(toPx(1), Color.parseColor("#2E3544"))
            }
            setPadding(toPx(12), toPx(8), toPx(12), toPx(8))
            isClickable = true
            isFocusable = false
            addView(label)
            addView(arrow)
        }
        return FilterViewHolder(card, label, arrow)
    }

    /**
     * Builds a phone filter card: a fixed caption above a value line showing "-" until
     * updateFilterLabels runs. The value view is returned as the holder's label, so updates
     * replace the value and never the caption.
     */
    private fun createPhoneFilter(accent: Int, column: Int, title: String): FilterViewHolder {
        val labelView = TextView(context).apply {
            text = title
            setTextColor(context.getColor(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            maxLines = 1
        }
        val valueView = TextView(context).apply {
            text = "-"
            setTextColor(context.getColor(R.color.text_primary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setTypeface(typeface, Typeface.BOLD)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val iconView = TextView(context).apply {
            text = "▾"
            setTextColor(context.getColor(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.marginStart = toPx(8) }
        }
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = toPx(2) }
            addView(valueView)
            addView(iconView)
        }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = true
            isFocusableInTouchMode = false
            isClickable = true
            setPadding(toPx(16), toPx(10), toPx(16), toPx(10))
            background = createCardBackground(accent, false)
            addView(labelView)
            addView(container)
            // Records this card's column for requestFilterFocus and swaps in the matching focused
            // or unfocused background.
            setOnFocusChangeListener { view, hasFocus ->
                if (hasFocus) focusedFilter = column
                view.background = createCardBackground(accent, hasFocus)
            }
            // Only key-down events are handled. Returning false hands the key back to default
            // focus search. Left from the genre card (column 2) goes to the type card when genre
            // is disabled, and to the catalog card when it is enabled. Right from the catalog card
            // (column 1) with genre disabled is not handled.
            setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        when {
                            column == 0 -> false
                            column == 2 && !genreFilter.isEnabled -> {
                                typeFilter.requestFocus()
                                true
                            }
                            else -> {
                                val prev = if (column == 1) typeFilter else {
                                    if (genreFilter.isEnabled) catalogFilter else typeFilter
                                }
                                prev.requestFocus()
                                true
                            }
                        }
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        when {
                            column == 2 -> false
                            column == 1 && !genreFilter.isEnabled -> false
                            else -> {
                                val next = if (column == 0) catalogFilter else {
                                    if (genreFilter.isEnabled) genreFilter else catalogFilter
                                }
                                next.requestFocus()
                                true
                            }
                        }
                    }
                    // Down always moves focus to the grid and consumes the key.
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        grid.requestFocus()
                        true
                    }
                    else -> false
                }
            }
        }
        return FilterViewHolder(card, valueView, iconView)
    }

    /**
     * Focused cards get a 2dp stroke in the accent colour; unfocused cards get a 1dp stroke in a
     * fixed colour. The corner radius is 14dp in both states.
     */
    private fun createCardBackground(accent: Int, focused: Boolean) = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = toPx(14).toFloat()
        setColor(Color.parseColor(if (focused) "#232834" else "#181B22"))
        setStroke(toPx(if (focused) 2 else 1), if (focused) accent else Color.parseColor("#2D3340"))
    }

    private fun showOptions(
        anchor:          LinearLayout,
        icon:            TextView,
        title:           String,
        options:         List<Pair<String, String>>,
        selectedValue:   String?,
        onSelected:      (String) -> Unit,
        ) {
        // Options are (value, label) pairs, and selectedValue is matched against the value. Large
        // screens use a dialog and return early; other screens use an anchored popup.
        val cs = layoutStore
        if (isLargeScreen) {
            val accent = AddonAppearance.accentFor(cs.colorTheme)
            // The dialog fills the window over a translucent background. Tapping the padded frame
            // closes it. The card is clickable, so taps on the card do not reach the frame.
            val dlg = Dialog(context).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                setCancelable(true)
                setCanceledOnTouchOutside(true)
            }
            val frame = FrameLayout(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(toPx(20), toPx(48), toPx(20), toPx(48))
                setOnClickListener { dlg.dismiss() }
            }
            // Medium and larger screens cap the dialog at 440dp or 85% of the screen width.
            val dialogWidth = if (DisplayHelper.isMediumOrLarger(context)) {
                // At density 2, 440dp is 880px; on a 1000px-wide screen the 85% cap is 850px, so
                // the card is 850px wide.
                val fixedPx = toPx(440)
                val maxPx   = (DisplayHelper.getScreenWidth(context) * 0.85f).toInt()
                fixedPx.coerceAtMost(maxPx)
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                isClickable = true
                setPadding(toPx(18), toPx(18), toPx(18), toPx(14))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = toPx(18).toFloat()
                    setColor(Color.parseColor("#181C24"))
                    setStroke(toPx(1), Color.parseColor("#2F3646"))
                }
                layoutParams = FrameLayout.LayoutParams(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            }
            val titleView = TextView(context).apply {
                text = title
                setTextColor(context.getColor(R.color.text_primary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(toPx(4), 0, toPx(4), toPx(12))
            }
            card.addView(titleView)
            val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            // Each row is focusable for D-pad use. The selected row gets a filled background, bold
            // text and a check mark.
            options.forEach { (value, label) ->
                val isSelected = value == selectedValue
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    isClickable = true
                    isFocusable = true
                    isFocusableInTouchMode = false
                    setPadding(toPx(12), toPx(12), toPx(12), toPx(12))
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = toPx(10).toFloat()
                        setColor(if (isSelected) Color.parseColor("#242B38") else Color.TRANSPARENT)
                    }
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.bottomMargin = toPx(4) }
                    // The dialog is dismissed before onSelected runs. Picking the current value
                    // still calls onSelected, which triggers a reload.
                    setOnClickListener { dlg.dismiss(); onSelected(value) }
                }
                val textView = TextView(context).apply {
                    text = label
                    setTextColor(if (isSelected) context.getColor(R.color.text_primary) else context.getColor(R.color.text_secondary))
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
                val check = TextView(context).apply {
                    text = if (isSelected) "✓" else ""
                    setTextColor(accent)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    setTypeface(null, Typeface.BOLD)
                }
                row.addView(textView)
                row.addView(check)
                list.addView(row)
            }
            val scrollView = ScrollView(context).apply {
                isVerticalScrollBarEnabled = false
                addView(list)
                // More than 8 options cap the list at 60% of screen height; with 20 options on a
                // 1080px-tall screen that is 648px. Shorter lists wrap their content.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    if (options.size > 8)
                        (DisplayHelper.getScreenHeight(context) * 0.60f).toInt()
                    else
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                )
            }
            card.addView(scrollView)
            frame.addView(card)
            dlg.setContentView(frame)
            dlg.window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#88000000")))
            dlg.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dlg.show()
            // Scroll to the currently selected option so it's visible on open.
            val selectedIndex = options.indexOfFirst { it.first == selectedValue }
            if (selectedIndex >= 0) {
                val row = list.getChildAt(selectedIndex)
                if (row != null) {
                    // A laid-out list scrolls at once; otherwise a one-shot layout listener waits.
                    // The target centres the row: top 600, height 48 and viewport 400 give 600 +
                    // 24 - 200 = 424, and negative values clamp to 0.
                    if (scrollView.isLaidOut && !scrollView.isLayoutRequested) {
                        val target = row.top + (row.height / 2) - (scrollView.height / 2)
                        scrollView.scrollTo(0, target.coerceAtLeast(0))
                    } else {
                        scrollView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or_: Int, ob: Int) {
                                scrollView.removeOnLayoutChangeListener(this)
                                val target = row.top + (row.height / 2) - (scrollView.height / 2)
                                scrollView.scrollTo(0, target.coerceAtLeast(0))
                            }
                        })
                    }
                }
            }

            // Stops here so the phone popup path below never runs on large screens.
            return
        }

        // Closes any open dropdown first; its dismiss listener restores that popup's own arrow.
        dropdownPopup?.dismiss()
        val accent = AddonAppearance.accentFor(cs.colorTheme)
        icon.text = "▴"
        // Matches the anchor's width, or uses 260dp if the anchor has not been measured yet.
        val popupWidth = anchor.width.takeIf { it > 0 } ?: toPx(260)
        val maxVisibleRows = 7
        val rowHeight = toPx(42)

        val popupContent = FrameLayout(context).apply {
            setPadding(toPx(6), toPx(6), toPx(6), toPx(6))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = toPx(14).toFloat()
                setColor(Color.parseColor("#1C2029"))
                setStroke(toPx(1), Color.parseColor("#353C4B"))
            }
        }

        val popupLayoutManager = CentreScrollLinearLayoutManager(context, 0, 8)

        val popupList = RecyclerView(context).apply {
            layoutManager = popupLayoutManager
            itemAnimator = null
            isFocusable = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        // The holder is created before the popup exists so it can be handed to the adapter; it is
        // filled once the PopupWindow is built.
        val popupRef = kotlin.jvm.internal.Ref.ObjectRef<Any?>()
        // Falls back to row 0 when nothing matches, unlike the dialog path, which then skips
        // scrolling.
        val selectedIndex = options.indexOfFirst { it.first == selectedValue }.takeIf { it >= 0 } ?: 0

        val popupAdapter = SelectorAdapter(
            items       = ArrayList(options),
            views       = DialogViews(context),
            selectedKey = selectedValue.orEmpty(),
            color       = accent,
            ref         = popupRef,
            onSelected  = onSelected,
            )
        popupList.adapter = popupAdapter

        // Lists longer than 7 rows are capped at 7 rows of 42dp plus 16dp. At density 2 that is 84
        // × 7 + 32 = 620px.
        val listHeight = if (options.size > maxVisibleRows)
            rowHeight * maxVisibleRows + toPx(16)
        else
            ViewGroup.LayoutParams.WRAP_CONTENT
        popupContent.addView(popupList, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, listHeight,
        ))

        // A focusable popup takes D-pad and key input while open, and touches outside it dismiss
        // it.
        val popupWindow = PopupWindow(
            popupContent, popupWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            isOutsideTouchable = true
            elevation = toPx(16).toFloat()
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Restores the down arrow and forgets the popup only if it is still the current one.
            // Focus returns to the anchor card, or is cleared when the anchor refuses it.
            setOnDismissListener {
                icon.text = "▾"
                if (dropdownPopup === this) dropdownPopup = null
                if (!anchor.requestFocus()) anchor.clearFocus()
            }
        }
        popupRef.element = popupWindow    // resolve the circular reference
        dropdownPopup = popupWindow
        // Opens 6dp below the anchor card.
        popupWindow.showAsDropDown(anchor, 0, toPx(6))

        // The selected row's view holder exists only after a layout that follows the scroll. A
        // laid-out list is therefore centred at once and focuses the row on the next layout.
        // Otherwise the list waits for its first layout to centre, then for a second to focus. If
        // the holder is still missing, no row gets focus.
        if (popupList.isLaidOut && !popupList.isLayoutRequested) {
            popupLayoutManager.scrollToCentre(selectedIndex)
            // After centring, move focus to the selected row so it is
            // pre-highlighted when the popup opens.
            val selForFocus = selectedIndex
            popupList.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, l: Int, t: Int, r: Int, b: Int,
                    oldL: Int, oldT: Int, oldR: Int, oldB: Int,
                ) {
                    v.removeOnLayoutChangeListener(this)
                    popupList.findViewHolderForAdapterPosition(selForFocus)
                        ?.itemView?.requestFocus()
                }
            })
        } else {
            popupList.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or_: Int, ob: Int) {
                    popupList.removeOnLayoutChangeListener(this)
                    popupLayoutManager.scrollToCentre(selectedIndex)
                    popupList.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(v2: View, l2: Int, t2: Int, r2: Int, b2: Int, ol2: Int, ot2: Int, or2: Int, ob2: Int) {
                            popupList.removeOnLayoutChangeListener(this)
                            popupList.findViewHolderForAdapterPosition(selectedIndex)
                                ?.itemView
                                ?.requestFocus()
                        }
                    })
                }
            })
        }
    }
}

/** The discover view under the name its helpers and the search screens use. */
typealias DiscoverFilterBar = AddonDiscoverController
