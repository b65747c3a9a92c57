/*
 * Runs one of several screen actions on a ServersBrowseActivity, chosen by the index fixed at
 * construction, so each instance can be handed out as a plain no-argument callback. Action 6
 * builds the whole screen. It sets the content view, creates the store, repository and layout
 * settings, looks up views and adds a breadcrumb and, off TV, a horizontal scroll row. It then
 * wires the adapters, rail buttons and bars, many of whose callbacks are further instances of this
 * class. The other actions read or change fields on the activity that action 6 assigns, so they
 * rely on it having run first.
 */
package app.server.browse

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.CardRowAdapter
import app.addon.ui.CatalogAdapter
import app.addon.ui.ContentMenuBuilder
import app.addon.ui.FocusChangeListener
import app.addon.ui.RailFocusListener
import app.server.ui.ServerRailCellStyle
import app.tracking.DispatchLambda
import app.ui.DialogHelper
import app.ui.NavigationTarget
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.server.ServerStore
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Callable action bound to one activity. The index picks the branch in invoke. Indices 0 to 11
 * have their own branches, and every other value, including the 12 used as the home rows' exit
 * callback, falls to the else branch.
 */
class ServersBrowseLambda(
    private val activity: ServersBrowseActivity,
    private val index: Int,
) : () -> Unit {
    /**
     * Runs the branch for the stored index against the activity. Each branch returns Unit, so the
     * result carries no information.
     */
    override fun invoke() {
        when (index) {
            // Opens the add-on library with the server-mode extra set to true.
            0 -> {
                val activity = activity
                activity.startActivity(
                    Intent(activity, AddonLibraryActivity::class.java)
                        .putExtra("extra_server_mode", true),
                )
                return Unit
            }
            1 -> {
                val activity = activity
                // The list comes from the repository created in action 6. With no enabled servers
                // no dialog appears and nothing changes.
                val servers = activity.repo.enabledServers()
                if (servers.isEmpty()) return Unit
                // Builds the choice labels with "All Servers" first, followed by each enabled
                // server's name in repository order.
                val names = arrayListOf("All Servers") + servers.map { it.name }
                // Position 0 is "All Servers", so a matching server sits one further on
                val index = activity.selectedServerId?.let { current ->
                    servers.indexOfFirst { it.id == current }.let { if (it < 0) 0 else it + 1 }
                } ?: 0
                // Worked example: with servers [A, B] and selectedServerId equal to B's id,
                // indexOfFirst gives 1, so 2 is preselected, which is "B" in names. An unknown id
                // gives -1, which maps to 0, and a null id also gives 0. The chosen row is handed
                // to DispatchLambda with code 22 and the same server list.
                DialogHelper.showChoiceDialog(activity, "Select Server", names, index, null, DispatchLambda(activity, 22, servers))
                return Unit
            }
            2 -> {
                // Tears the activity down and builds it again, which runs its creation path anew.
                activity.recreate()
                return Unit
            }
            3 -> {
                val activity = activity
                // Both fields are cleared before the redraw so that renderCategoryGrid and
                // updateCategoryHeader see the empty state.
                activity.categoryItems = emptyList()
                activity.categoryTitle = ""
                activity.renderCategoryGrid()
                activity.updateCategoryHeader()
                return Unit
            }
            4 -> {
                val activity = activity
                // Acts as a back step. An open category is closed; otherwise the row rail jumps to
                // its first row.
                if (activity.openCategory != null) activity.closeCategory() else {
                    activity.recyclerRows.scrollToPosition(0)
                }
                return Unit
            }
            5 -> {
                val activity = activity
                // Opens add-on search with the server-mode extra, mirroring action 0.
                activity.startActivity(
                    Intent(activity, AddonSearchActivity::class.java)
                        .putExtra("extra_server_mode", true),
                )
                return Unit
            }
            6 -> {
                val activity = activity
                // When the activity is already finishing or destroyed, setup is skipped entirely
                // and nothing is inflated or registered.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.uiInitialized = true
                    // The layout must be inflated before any of the findViewById calls below, or
                    // they would find nothing.
                    activity.setContentView(R.layout.activity_series_browse)

                    activity.store = ServerStore(activity)
                    // The repository is built on the store just created, so the store assignment
                    // has to come first.
                    activity.repo = ServerRepository(activity, activity.store)
                    activity.layout = AddonLayoutStore(activity)
                    // Applies the stored appearance settings to the root view, using the layout
                    // store created on the line above.
                    AddonAppearance.apply(activity, R.id.series_root, activity.layout)

                    // Caches the screen's views in activity fields; later actions and methods use
                    // these fields rather than looking the views up again.
                    activity.categoryList = activity.findViewById(R.id.series_category_list)
                    activity.centerLoading = activity.findViewById(R.id.series_center_loading)
                    activity.logoIcon = activity.findViewById(R.id.series_logo_icon_top_left)
                    activity.searchIcon = activity.findViewById(R.id.series_search_icon)
                    activity.navHome = activity.findViewById(R.id.series_nav_home)
                    activity.navMovies = activity.findViewById(R.id.series_nav_movies)
                    activity.navSeries = activity.findViewById(R.id.series_nav_series)
                    activity.navFavorites = activity.findViewById(R.id.series_nav_favorites)
                    activity.navHistory = activity.findViewById(R.id.series_nav_history)
                    activity.navSettings = activity.findViewById(R.id.series_nav_settings)
                    activity.recyclerRows = activity.findViewById(R.id.series_category_rail)
                    activity.loadingBar = activity.findViewById(R.id.series_loading_bar)
                    activity.loadingText = activity.findViewById(R.id.series_loading_text)

                    // The breadcrumb is only added when the content column exists in the inflated
                    // layout.
                    val contentColumn = activity.findViewById<LinearLayout?>(R.id.series_content_column)
                    if (contentColumn != null) {
                        val uiModeMgr = activity.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
                        val pm = activity.packageManager
                        // Counts as TV if any one check passes: the UI mode is television, or the
                        // device reports the leanback feature or the television hardware feature.
                        val isTv = uiModeMgr?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                                pm.hasSystemFeature("android.hardware.type.television")
                        // Density converts the dp sizes below to pixels, for example 8dp at
                        // density 2.0 gives a 16px corner radius.
                        val density = activity.resources.displayMetrics.density
                        val selectedBg = GradientDrawable().apply {
                            setColor(Color.parseColor("#2A1B12"))
                            cornerRadius = (8f * density)
                            setStroke((1.5f * density).toInt(), Color.parseColor("#E09F3E"))
                        }
                        val focusedBg = GradientDrawable().apply {
                            setColor(Color.parseColor("#3F2715"))
                            cornerRadius = (8f * density)
                            setStroke((2f * density).toInt(), Color.parseColor("#FFD166"))
                        }
                        // A StateListDrawable uses the first state set that matches. Focused and
                        // pressed both get the brighter drawable, and the empty set matches
                        // anything, so it must stay last as the fallback.
                        val bg = StateListDrawable().apply {
                            addState(intArrayOf(android.R.attr.state_focused), focusedBg)
                            addState(intArrayOf(android.R.attr.state_pressed), focusedBg)
                            addState(intArrayOf(), selectedBg)
                        }
                        // The breadcrumb starts hidden (GONE) and gets its own key listener (code
                        // 0). Its text size is 14 on TV and 13 elsewhere.
                        val breadcrumb = TextView(activity).apply {
                            id = View.generateViewId()
                            setTextColor(android.graphics.Color.WHITE)
                            textSize = if (isTv) 14f else 13f
                            setPadding(activity.dp(16f), activity.dp(10f), activity.dp(16f), activity.dp(10f))
                            gravity = android.view.Gravity.CENTER_VERTICAL
                            maxLines = 2
                            background = bg
                            visibility = View.GONE
                            setOnKeyListener(ServersBrowseKeyListener(activity, 0))
                        }
                        // Side margins are 48dp on TV and 16dp elsewhere, with an 8dp bottom
                        // margin.
                        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            setMarginStart(activity.dp(if (isTv) 48f else 16f))
                            setMarginEnd(activity.dp(if (isTv) 48f else 16f))
                            bottomMargin = activity.dp(8f)
                        }
                        // Puts the breadcrumb right after the column's first child when there are
                        // at least two children, otherwise at the end. For example 0 children
                        // gives index 0, 1 child gives 1 and 3 children gives 1.
                        val insertIndex = if (contentColumn.childCount > 1) 1 else contentColumn.childCount
                        contentColumn.addView(breadcrumb, insertIndex, lp)
                        activity.breadcrumb = breadcrumb
                    }

                    // Horizontal scroll row, added on non-TV devices only
                    val uiModeMgr = activity.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
                    val pm = activity.packageManager
                    // Runs the same three-way TV check again, because the earlier result is scoped
                    // inside the breadcrumb block.
                    val isTvDevice = uiModeMgr?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                            pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            pm.hasSystemFeature("android.hardware.type.television")
                    if (!isTvDevice) {
                        val contentColumn = activity.findViewById<LinearLayout?>(R.id.series_content_column)
                        if (contentColumn != null) {
                            // The row starts hidden and cannot take focus itself, and clipping is
                            // off so its children can draw past the padding.
                            val scrollView = android.widget.HorizontalScrollView(activity).apply {
                                isHorizontalScrollBarEnabled = false
                                isFillViewport = false
                                clipToPadding = false
                                clipChildren = false
                                background = null
                                isFocusable = false
                                isFocusableInTouchMode = false
                                visibility = View.GONE
                                setPadding(activity.dp(12f), activity.dp(8f), activity.dp(12f), activity.dp(4f))
                            }
                            val rowLayout = LinearLayout(activity).apply {
                                orientation = LinearLayout.HORIZONTAL
                                gravity = android.view.Gravity.CENTER_VERTICAL
                                clipToPadding = false
                                clipChildren = false
                                // The inner row lets its children take focus before the row itself
                                // does.
                                descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
                            }
                            scrollView.addView(rowLayout, android.view.ViewGroup.LayoutParams(
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                            ))
                            val lp = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            // The scroll row goes just before the rail's parent container. This
                            // index is read after the breadcrumb insert, so it already counts that
                            // shift. If the parent is not a direct child of the column (index -1),
                            // the row is appended instead.
                            val railIndex = contentColumn.indexOfChild(activity.recyclerRows.parent as? View)
                            contentColumn.addView(scrollView, if (railIndex >= 0) railIndex else contentColumn.childCount, lp)
                            activity.scrollRow = scrollView
                            activity.scrollRowLayout = rowLayout
                        }
                    }

                    activity.episodeSection = activity.findViewById(R.id.series_episode_section)
                    activity.episodeTitle = activity.findViewById(R.id.series_episode_title)
                    activity.recyclerCategoryGrid = activity.findViewById(R.id.series_episode_grid)

                    activity.intent?.getStringExtra("extra_server_section")

                    // Builds the content menu. One of its callbacks is action 3 of this class,
                    // which clears the category grid and header.
                    activity.contentMenu = ContentMenuBuilder(
                        activity,
                        activity,
                        BrowseCallbacks(activity, 0),
                        BrowseCallbacks(activity, 1),
                        BrowseCallbacks(activity, 2),
                        ServersBrowseLambda(activity, 3),
                        BrowseCallbacks(activity, 3),
                        BrowseCallbacks(activity, 4),
                        BrowseCallbacks(activity, 5),
                    )

                    // Left exit from the home rows runs action 11 (focus the nav rail), and row
                    // exit runs the else branch (load more rows).
                    activity.homeAdapter = CardRowAdapter(
                        onCardClicked = BrowseCallbacks(activity, 9),
                        onCardFocused = BrowseCallbacks(activity, 10),
                        onExitLeft = ServersBrowseLambda(activity, 11),
                        onRowSelected = { activity.closeSideNav() },
                        onRowExit = ServersBrowseLambda(activity, 12),
                    )
                    activity.homeAdapter.bindLayout(activity, activity.layout)
                    // The home rows scroll horizontally. Item animations are off, and up to six
                    // off-screen row views are cached.
                    activity.recyclerRows.layoutManager = TopAlignLinearLayoutManager(RecyclerView.HORIZONTAL, activity, true)
                    activity.recyclerRows.adapter = activity.homeAdapter
                    activity.recyclerRows.itemAnimator = null
                    activity.recyclerRows.setItemViewCacheSize(6)
                    activity.recyclerRows.setHasFixedSize(false)
                    activity.recyclerRows.isFocusable = true

                    // The poster grid uses 3 columns on non-TV devices held in portrait and 6
                    // columns otherwise.
                    val posterGridSpanCount = if (DisplayHelper.isNotTelevision(activity) && DisplayHelper.isPortrait(activity)) 3 else 6
                    // Left exit runs action 8 (focus the nav rail), and load-more runs action 9. A
                    // context-menu request passes only the preview to callback 7 and drops the
                    // second argument.
                    activity.categoryGridAdapter = CatalogAdapter(
                        onItemClick = BrowseCallbacks(activity, 6),
                        onExitLeft = ServersBrowseLambda(activity, 8),
                        onItemFocused = MetaPreviewSelectListener(activity),
                        onItemKey = null,
                        onItemContextMenu = { preview, _ -> BrowseCallbacks(activity, 7)(preview) },
                        onLoadMore = ServersBrowseLambda(activity, 9),
                    ).apply {
                        spanCount = posterGridSpanCount
                        setLayoutOptions(
                            activity.layout.posterCardCornerRadiusDp,
                            activity.layout.posterLabelsEnabled,
                            activity.layout.rgb565Enabled,
                        )
                    }
                    // The layout manager gets the same span count as the adapter, so the two agree
                    // on the column count.
                    val gridLayoutManager = TopAlignGridLayoutManager(activity, posterGridSpanCount)
                    activity.recyclerCategoryGrid.layoutManager = gridLayoutManager
                    activity.recyclerCategoryGrid.adapter = activity.categoryGridAdapter
                    activity.recyclerCategoryGrid.itemAnimator = null
                    activity.recyclerCategoryGrid.setHasFixedSize(false)
                    activity.recyclerCategoryGrid.isFocusable = true
                    // The grid itself can take focus, but its children cannot, because descendant
                    // focus is blocked.
                    activity.recyclerCategoryGrid.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS

                    // ── Navigation rail ─────────────
                    val categoryList = activity.findViewById<LinearLayout>(R.id.series_category_list)
                    val railView = activity.findViewById<View>(R.id.series_side_rail)
                    // Lists the rail buttons in order, with the profile badge last; ids missing
                    // from the layout are skipped below.
                    val railIds = buildList<Int> {
                        add(R.id.series_rail_home)
                        add(R.id.series_rail_movies)
                        add(R.id.series_rail_series)
                        add(R.id.series_rail_live)
                        add(R.id.series_rail_favorites)
                        add(R.id.series_rail_history)
                        add(R.id.series_rail_settings)
                        add(R.id.series_rail_requests)
                        add(R.id.series_profile_badge_icon)
                    }
                    val profileLabel = activity.findViewById<TextView>(R.id.series_profile_badge_icon)
                    ProfileAvatars.bindLabel(activity, profileLabel, true)
                    // The LinkedHashMap keeps railIds order. For each present button it records
                    // its text, gravity, drawable padding, paddings, width and layout gravity,
                    // with -1 when its params are not LinearLayout params. Both RailFocusListener
                    // instances receive this map.
                    val railButtonFx = LinkedHashMap<Int, ServerRailCellStyle>()
                    for (id in railIds) {
                        val button = activity.findViewById<TextView?>(id) ?: continue
                        // Left presses stay on the rail button itself
                        button.nextFocusLeftId = id
                        railButtonFx[id] = ServerRailCellStyle(
                            button.text,
                            button.gravity,
                            button.compoundDrawablePadding,
                            button.paddingStart,
                            button.paddingEnd,
                            button.paddingTop,
                            button.paddingBottom,
                            button.layoutParams.width,
                            (button.layoutParams as? LinearLayout.LayoutParams)?.gravity ?: -1,
                        )
                    }
                    // Stores a callback that reports a focus loss on the category list to its own
                    // RailFocusListener instance. Action 10 runs this callback.
                    activity.showFavoritesAction = RailFocusListener(activity, categoryList, railIds, railView, railButtonFx, 2).let { rail -> { rail.onFocusChange(categoryList, false) } }
                    // Home starts out marked as the selected rail entry.
                    activity.findViewById<View?>(R.id.series_rail_home)?.isSelected = true
                    val onRailButtonKey = ServersBrowseKeyListener(activity, 1)
                    // One key listener and one focus listener are shared by every rail button that
                    // is present.
                    val railFocusChangeListener = RailFocusListener(activity, categoryList, railIds, railView, railButtonFx, 2)
                    for (id in railIds) {
                        val button = activity.findViewById<View?>(id) ?: continue
                        button.setOnKeyListener(onRailButtonKey)
                        button.onFocusChangeListener = railFocusChangeListener
                    }
                    // Click codes 1 to 4 go to home, movies, series and live.
                    activity.findViewById<View?>(R.id.series_rail_home)?.setOnClickListener(ServersBrowseClickListener(activity, 1))
                    activity.findViewById<View?>(R.id.series_rail_movies)?.setOnClickListener(ServersBrowseClickListener(activity, 2))
                    activity.findViewById<View?>(R.id.series_rail_series)?.setOnClickListener(ServersBrowseClickListener(activity, 3))
                    activity.findViewById<View?>(R.id.series_rail_live)?.setOnClickListener(ServersBrowseClickListener(activity, 4))

                    // Favorites, history and requests are hidden when the active profile's policy
                    // denies settings access, although their click listeners are still attached
                    // below. The settings button itself stays visible.
                    val profilePolicy = ParentalControl(activity).activePolicy()
                    val showSettings = profilePolicy.canAccessSettings
                    activity.findViewById<View?>(R.id.series_rail_favorites)?.visibility = if (showSettings) View.VISIBLE else View.GONE
                    activity.findViewById<View?>(R.id.series_rail_history)?.visibility = if (showSettings) View.VISIBLE else View.GONE
                    activity.findViewById<View?>(R.id.series_rail_requests)?.visibility = if (showSettings) View.VISIBLE else View.GONE
                    activity.findViewById<View?>(R.id.series_rail_favorites)?.setOnClickListener(ServersBrowseClickListener(activity, 5))
                    activity.findViewById<View?>(R.id.series_rail_history)?.setOnClickListener(ServersBrowseClickListener(activity, 6))
                    activity.findViewById<View?>(R.id.series_rail_requests)?.setOnClickListener(ServersBrowseClickListener(activity, 7))
                    activity.findViewById<View?>(R.id.series_rail_settings)?.setOnClickListener(ServersBrowseClickListener(activity, 8))
                    // The profile badge uses click code 0, and its label was bound from the
                    // profile avatars earlier.
                    profileLabel?.setOnClickListener(ServersBrowseClickListener(activity, 0))
                    // Both calls come after every view field and adapter above is assigned.
                    activity.bindHeader()
                    activity.applyLayoutSettings()

                    // Off TV, the mobile layout is set up, focus is turned off inside both
                    // recyclers, and the floating bar is shown with actions from this class as its
                    // handlers.
                    val shouldShowFloatingBar = DisplayHelper.isNotTelevision(activity)
                    if (shouldShowFloatingBar) {
                        activity.setupMobileLayout()
                        DisplayHelper.disableFocusInRecyclerView(activity.recyclerRows)
                        DisplayHelper.disableFocusInRecyclerView(activity.recyclerCategoryGrid)
                        DialogHelper.showFloatingBar(
                            activity = activity,
                            currentTab = NavigationTarget.SERVERS,
                            subTab = "home",
                            onSearch = ServersBrowseLambda(activity, 4),
                            onMovies = ServersBrowseLambda(activity, 5),
                            onSeries = ServersBrowseLambda(activity, 0),
                            onSettings = ServersBrowseLambda(activity, 1),
                            onProfile = ServersBrowseLambda(activity, 2),
                        )
                    }

                    // Content loading starts only after both adapters are attached, so loaded data
                    // has somewhere to go.
                    activity.loadContent()

                    // The listener is stored on the activity and attached to the decor view's
                    // tree, so it sees focus changes across the whole window.
                    val globalFocusListener = FocusChangeListener(activity, 3)
                    activity.globalFocusListener = globalFocusListener
                    activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener(globalFocusListener)
                }
                return Unit
            }
            7 -> {
                // Used as a plain close-category callback.
                activity.closeCategory()
                return Unit
            }
            8 -> {
                // Called when focus leaves the poster grid to the left.
                activity.focusNavRail()
                return Unit
            }
            9 -> {
                // Fetches the next page of the open category, on the grid adapter's load-more
                // request.
                activity.loadMoreCategoryItems()
                return Unit
            }
            10 -> {
                // Does nothing while showFavoritesAction is null, which is the case until action 6
                // has assigned it.
                activity.showFavoritesAction?.invoke()
                return Unit
            }
            11 -> {
                // Called when focus leaves the home rows to the left.
                activity.focusNavRail()
                return Unit
            }
            else -> {
                // Reached by index 12, the home rows' exit callback, and by any other index with
                // no branch of its own.
                activity.loadMoreRows()
                return Unit
            }
        }
    }
}
