/*
 * Runs one of several actions on an AddonsBrowseActivity, chosen by caseId, so that one object can
 * serve as a click, menu or posted callback. Case 8 builds the whole screen: layout, stores,
 * context menu, both lists, sidebar rail, back handling, and on non-TV devices a floating bar.
 * After that it sets initialized and does the first load if the activity is already resumed. The
 * other cases are small steps that rely on fields case 8 has set: opening the sidebar, paging or
 * restoring the category grid, starting search or library, recreating, reloading, closing the grid
 * and the stored back action.
 */
package app.addon.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import app.ui.DialogHelper
import app.ui.NavigationTarget
import app.ui.UpdateBanner
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.ProfileAvatars
import app.server.ui.ServerRailCellStyle
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Each instance is fixed to one activity and one caseId at construction. invoke uses the activity
 * as receiver, so bare names in the branches are the activity's members.
 */
class AddonsBrowseAction(
    private val activity: AddonsBrowseActivity,
    private val caseId: Int,
) : () -> Unit {

    // Deferred screen setup; always runs the setup branch.
    constructor(activity: AddonsBrowseActivity, savedInstanceState: Bundle?) : this(activity, 8)

    override fun invoke() {
        with(activity) {
            when (caseId) {
                // Cases 0 and 1 do the same thing: they open the sidebar rail.
                0 -> {
                    showSidebar()
                }
                1 -> {
                    showSidebar()
                }
                2 -> {
                    // Loads the next page of the open category. When categoryRowKey is null, no
                    // category row is open and nothing happens.
                    categoryRowKey?.let { loadCategoryPage(it) }
                }
                3 -> {
                    // With the category grid open this returns to it; otherwise the home rows jump
                    // back to the first row. The floating bar's onCatalogs below does the same.
                    if (categoryOpen) {
                        restoreCategoryGrid()
                    } else {
                        recyclerRows.scrollToPosition(0)
                    }
                }
                4 -> {
                    startActivity(Intent(this, AddonSearchActivity::class.java))
                }
                5 -> {
                    startActivity(Intent(this, AddonLibraryActivity::class.java))
                }
                6 -> {
                    // Recreating the activity runs the whole setup again, which reapplies layout
                    // and appearance settings.
                    recreate()
                }
                7 -> {
                    // Reloads the rows and asks for a sync from the provider, as the mark-watched
                    // menu action does.
                    reloadRowsWithDefaults(syncFromProvider = true)
                }
                8 -> {
                    // Setup is deferred, so by the time it runs the activity may already be
                    // closing. In that case no layout or listener is attached.
                    if (isFinishing || isDestroyed) return

                    // Set on every device, including the non-TV path further down.
                    leanbackMode = true
                    setContentView(R.layout.activity_addon_browse)
                    // The banner is attached only when the layout contains update_banner_root.
                    // Both of its callbacks do nothing.
                    findViewById<ViewGroup>(R.id.update_banner_root)?.let { UpdateBanner(this, it, onVisibilityChanged = {}, {}) }
                    // The repository gets its own AddonStore, and store on the next line is a
                    // second, separate instance.
                    repository = AddonRepository(AddonStore(this))
                    store = AddonStore(this)
                    // layout must be set before bindLayout, accentFor and setLayoutOptions below
                    // read it.
                    val layoutStore = AddonLayoutStore(this)
                    layout = layoutStore
                    AddonAppearance.apply(this, R.id.addons_browse_root, layoutStore)

                    // Built before the adapters because their context-menu callbacks call
                    // contentMenu. Those calls use ?. so a null menu is skipped rather than
                    // thrown.
                    contentMenu = ContentMenuBuilder(
                        context = this,
                        lifecycleOwner = this,
                        onInfo = { preview -> openPreviewDetail(preview) },
                        onPlay = { preview -> AddonsBrowseHandler(this, 8).invoke(preview) },
                        onWatchlist = { entity -> openResumeDetail(entity) },
                        onMarkWatched = { reloadRowsWithDefaults(syncFromProvider = true) },
                        onRemove = { entity -> openResumeDetail(entity) },
                        onShare = { entity -> playResume(entity, false, false) },
                        onDelete = { contentId -> homeAdapter.removeContent(contentId) },
                    )

                    // The menu lambdas above read fields such as homeAdapter when they are called,
                    // not when they are built. So those fields may be assigned from here on.
                    recyclerRows = findViewById(R.id.recycler_rows)
                    textCategoryGridHeader = findViewById(R.id.text_category_grid_header)
                    recyclerCategoryGrid = findViewById(R.id.recycler_category_grid)
                    imageBackdrop = findViewById(R.id.image_backdrop)
                    emptyState = findViewById(R.id.text_empty)
                    textEmptyTitle = findViewById(R.id.text_empty_title)
                    textEmptySubtitle = findViewById(R.id.text_empty_subtitle)
                    textPreviewSubtitle = findViewById(R.id.text_preview_subtitle)
                    textPreviewRuntime = findViewById(R.id.text_preview_runtime)
                    textPreviewTitle = findViewById(R.id.text_preview_title)
                    imagePreviewLogo = findViewById(R.id.image_preview_logo)
                    textPreviewRating = findViewById(R.id.text_preview_rating)
                    textPreviewMeta = findViewById(R.id.text_preview_meta)
                    textPreviewCast = findViewById(R.id.text_preview_cast)
                    textPreviewDirector = findViewById(R.id.text_preview_director)
                    textPreviewSynopsis = findViewById(R.id.text_preview_synopsis)

                    recyclerRows.layoutManager = TopAlignLinearLayoutManager(0, this, true)
                    // With no item animator, row updates appear at once instead of being animated.
                    recyclerRows.itemAnimator = null
                    // Only two off-screen rows are cached before their views are recycled.
                    recyclerRows.setItemViewCacheSize(2)
                    recyclerRows.setHasFixedSize(false)
                    // DPAD/keyboard focus: allow focusable for keyboard navigation
                    recyclerRows.isFocusable = true

                    // Click, focus and row-selected events each create a new AddonsBrowseHandler
                    // with their own case id. Focus and row-selected events are dropped once the
                    // activity is finishing or destroyed.
                    homeAdapter = CardRowAdapter(
                        onCardClicked = { item -> AddonsBrowseHandler(this, 13).invoke(item) },
                        onCardFocused = { item ->
                            if (!isFinishing && !isDestroyed) {
                                AddonsBrowseHandler(this, 2).invoke(item)
                            }
                        },
                        onExitLeft = {
                            showSidebar()
                        },
                        // A long press opens the card's menu.
                        onRowSelected = { item ->
                            if (!isFinishing && !isDestroyed) {
                                AddonsBrowseHandler(this, 3).invoke(item)
                            }
                        },
                    )
                    homeAdapter.bindLayout(this, layout)
                    recyclerRows.adapter = homeAdapter
                    // One accent colour, taken from the layout's colour theme, tints both the
                    // cards and the preview rating text.
                    val themeAccent = AddonAppearance.accentFor(layout.colorTheme)
                    homeAdapter.setAccentColor(themeAccent)
                    textPreviewRating.setTextColor(themeAccent)

                    // Three grid columns on non-TV devices in portrait, six otherwise.
                    val gridCols = if (DisplayHelper.isNotTelevision(this) && DisplayHelper.isPortrait(this)) 3 else 6

                    // The adapter's spanCount is set to the same gridCols further down, so the
                    // manager and the adapter agree on the column count.
                    recyclerCategoryGrid.layoutManager = TopAlignGridLayoutManager(this, gridCols)
                    recyclerCategoryGrid.itemAnimator = null
                    // Twelve cached views are two rows at six columns, or four rows at three.
                    recyclerCategoryGrid.setItemViewCacheSize(12)
                    recyclerCategoryGrid.setHasFixedSize(false)
                    // DPAD/keyboard focus: allow focusable for keyboard navigation
                    recyclerCategoryGrid.isFocusable = true
                    // The grid itself takes focus, not its child cards. FocusChangeHandler(0,
                    // this) reacts to that focus.
                    recyclerCategoryGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    recyclerCategoryGrid.setOnFocusChangeListener(FocusChangeHandler(0, this))
                    categoryGridAdapter = CatalogAdapter(
                        onItemClick = { preview -> openPreviewDetail(preview) },
                        onExitLeft = { showSidebar() },
                        onItemFocused = { preview -> AddonsBrowseHandler(this, 6).invoke(preview) },
                        onItemKey = null,
                        onItemContextMenu = { preview, _ ->
                            if (!isFinishing && !isDestroyed) {
                                contentMenu?.showPreviewMenu(preview)
                            }
                        },
                        onLoadMore = { categoryRowKey?.let { loadCategoryPage(it) } },
                    )
                    categoryGridAdapter.spanCount = gridCols
                    // Corner radius, poster labels and the RGB 565 option all come from the layout
                    // store.
                    categoryGridAdapter.setLayoutOptions(
                        layout.posterCardCornerRadiusDp,
                        layout.posterLabelsEnabled,
                        layout.rgb565Enabled,
                    )
                    recyclerCategoryGrid.adapter = categoryGridAdapter

                    // Setup sidebar navigation
                    val sidebar = findViewById<android.widget.LinearLayout>(R.id.addons_sidebar_panel)
                    val sidebarHotZone = findViewById<View>(R.id.sidebar_hot_zone)
                    // Every id here must exist in the layout as a TextView. The loops below
                    // dereference each one without a null check, and the key and focus listeners
                    // are attached to all of them.
                    val sidebarItemIds = listOf(
                        R.id.icon_browse,
                        R.id.icon_library,
                        R.id.icon_search,
                        R.id.addons_nav_discover,
                        R.id.addons_rail_settings,
                        R.id.addons_nav_home,
                        R.id.addons_nav_settings,
                        R.id.icon_account,
                    )
                    val iconSettings = findViewById<TextView>(R.id.icon_account)
                    // The profile label is bound before the snapshot below, so the saved text for
                    // the account icon already includes it.
                    ProfileAvatars.bindLabel(this, iconSettings, true)
                    // A LinkedHashMap keeps the entries in the same order as sidebarItemIds.
                    val sidebarOriginalLayouts = LinkedHashMap<Int, ServerRailCellStyle>()
                    for (id in sidebarItemIds) sidebarOriginalLayouts[id] = run {
                        val view = findViewById<TextView>(id)
                        // Each rail item's left-focus target is itself, so DPAD left keeps focus
                        // on the item instead of moving it away.
                        view.nextFocusLeftId = id
                        // The snapshot records each item's text, gravity, padding, width and
                        // layout gravity as inflated. layoutGravity is -1 when the item's params
                        // are not LinearLayout params.
                        ServerRailCellStyle(
                            text = view.text,
                            gravity = view.gravity,
                            drawablePadding = view.compoundDrawablePadding,
                            paddingStart = view.paddingStart,
                            paddingEnd = view.paddingEnd,
                            paddingTop = view.paddingTop,
                            paddingBottom = view.paddingBottom,
                            width = view.layoutParams.width,
                            layoutGravity = (view.layoutParams as? android.widget.LinearLayout.LayoutParams)?.gravity ?: -1,
                        )
                    }

                    val sidebarFocusListener = RailFocusListener(
                        this,
                        sidebar,
                        sidebarItemIds,
                        sidebarHotZone,
                        sidebarOriginalLayouts,
                        0,
                    )

                    // Clears the account icon's text and drawable padding, then reports to the
                    // rail focus listener that the icon lost focus. Case 11 runs this.
                    backPressAction = {
                        val icon = iconSettings
                        icon.text = ""
                        icon.compoundDrawablePadding = 0
                        sidebarFocusListener.onFocusChange(icon, false)
                    }

                    // Mark the browse entry as the current page
                    val iconBrowse = findViewById<View>(R.id.icon_browse)
                    // Marks Browse as the current page in the rail.
                    iconBrowse?.isSelected = true

                    // One key listener instance is shared by all eight rail items.
                    val sidebarKeyListener = KeyEventListener(2, this)

                    for (id in sidebarItemIds) {
                        val item = findViewById<View>(id)
                        item.setOnKeyListener(sidebarKeyListener)
                        item.setOnFocusChangeListener(sidebarFocusListener)
                    }

                    // Each rail button gets an ActionClickListener with its own case id.
                    // addons_nav_settings is looked up as nullable, so a layout without it simply
                    // gets no listener there.
                    findViewById<View>(R.id.icon_browse).setOnClickListener(ActionClickListener(this, 6))
                    findViewById<View>(R.id.icon_library).setOnClickListener(ActionClickListener(this, 1))
                    findViewById<View>(R.id.icon_search).setOnClickListener(ActionClickListener(this, 7))
                    findViewById<View>(R.id.addons_nav_discover).setOnClickListener(ActionClickListener(this, 0))
                    findViewById<View>(R.id.addons_rail_settings).setOnClickListener(ActionClickListener(this, 2))
                    findViewById<View?>(R.id.addons_nav_settings)?.setOnClickListener(ActionClickListener(this, 3))
                    findViewById<View>(R.id.addons_nav_home).setOnClickListener(ActionClickListener(this, 4))
                    iconSettings.setOnClickListener(ActionClickListener(this, 5))

                    // The rail starts collapsed.
                    hideSidebar()

                    // Registered with the activity as lifecycle owner, so the callback is removed
                    // when the activity is destroyed.
                    onBackPressedDispatcher.addCallback(this, BackPressHandler(2, this))

                    // Non-TV mode: no DPAD focus in the lists, floating action bar instead
                    if (DisplayHelper.isNotTelevision(this)) {
                        // On phones and tablets the grid span is updated here, and DPAD focus is
                        // turned off in both lists.
                        updateGridSpan()
                        DisplayHelper.disableFocusInRecyclerView(recyclerRows)
                        DisplayHelper.disableFocusInRecyclerView(recyclerCategoryGrid)
                        // Show floating bottom action bar for mobile
                        DialogHelper.showFloatingBar(this,
                            NavigationTarget.ADDONS, "home",
                            onCatalogs = {
                                if (categoryOpen) {
                                    restoreCategoryGrid()
                                } else {
                                    recyclerRows.scrollToPosition(0)
                                }
                            },
                            onSearch = { startActivity(Intent(this, AddonSearchActivity::class.java)) },
                            onSettings = { startActivity(Intent(this, AddonLibraryActivity::class.java)) },
                            onAddonsAction = { recreate() },
                        )
                    }

                    // Observe focus changes across the whole window
                    window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(FocusChangeListener(this, 2))

                    // From here on the lifecycle methods of the activity do their work.
                    initialized = true

                    // If the activity reached RESUMED before initialized was set, the resume-time
                    // work has not run yet. So it is done once here: card focus follows the
                    // sidebar state and the rows load with defaults.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        homeAdapter.setFocusEnabled(!sidebarOpen)
                        reloadRowsWithDefaults()
                    }
                }
                9 -> {
                    // Cases 9 and 10 do the same thing: they close the category grid.
                    closeCategoryGrid()
                }
                10 -> {
                    closeCategoryGrid()
                }
                11 -> {
                    // backPressAction is null until case 8 has run, and then this does nothing.
                    backPressAction?.invoke()
                }
                else -> {
                    // Any other caseId runs FocusRunnable(this, 7) on the UI thread. It runs at
                    // once if the call is already on that thread, and is posted otherwise.
                    runOnUiThread(FocusRunnable(this, 7))
                }
            }
        }
    }
}
