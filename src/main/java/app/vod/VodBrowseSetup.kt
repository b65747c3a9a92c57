/*
 * Runs one of several VodBrowseActivity actions, chosen by the caseIndex given at construction, so
 * a single class can serve as many different no-argument callbacks. Case 2 performs the full
 * screen setup: it inflates the layout, creates the data sources, registers the refresh receiver,
 * binds the view fields, configures both RecyclerViews and their adapters, snapshots and wires the
 * side rail, then starts loading content. The other cases are short actions on the same activity,
 * such as restoring focus, leaving the full grid, switching mode or opening other screens. Case 2
 * itself creates instances with indexes 0 and 1 and hands them to the adapters.
 */
package app.vod

import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.addon.ui.BackPressHandler
import app.addon.ui.CardRowAdapter
import app.addon.ui.FocusChangeHandler
import app.addon.ui.FocusDispatcher
import app.addon.ui.KeyEventListener
import app.addon.ui.ScrollListener
import app.remote.ActionDispatcher

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import tv.mitalin.iptv.ui.vod.VodLibraryActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity
import tv.mitalin.iptv.util.DisplayHelper

class VodBrowseSetup(private val activity: VodBrowseActivity, private val caseIndex: Int) : () -> Unit {

    /**
     * Any index outside 0 to 9 falls to the else branch, which calls heroRow. heroRow is assigned
     * during case 2, and if it is still null the ?.invoke skips the call.
     */
    override fun invoke() {
        when (caseIndex) {
            // Indexes 0 and 1 do the same thing. Case 2 passes index 0 to the row adapter and
            // index 1 to the grid adapter.
            0 -> activity.restoreFocus()
            1 -> activity.restoreFocus()
            2 -> {
                // Skips the whole setup when the activity is finishing or destroyed, so no views
                // or receivers are attached to a screen that is going away.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // isRefreshing is raised before any view work starts. isLoading is set only at
                    // the end, right before refreshContent.
                    activity.isRefreshing = true
                    // setContentView must come first, because every findViewById below reads from
                    // this layout and AddonAppearance.apply is given root_container from it.
                    activity.setContentView(R.layout.activity_vod_browse)
                    activity.db = AppDatabase.getInstance(activity)
                    activity.catalogueManager = CatalogueCache(activity)
                    val store = AddonLayoutStore(activity)
                    // The same store instance is kept on the activity, passed to AddonAppearance
                    // here and passed to homeAdapter.bindLayout below.
                    activity.layoutStore = store
                    AddonAppearance.apply(activity, R.id.root_container, store)

                    // Register receiver for playlist refresh completion
                    if (!activity.receiverRegistered) {
                        // The receiverRegistered flag stops a second registration if case 2 runs
                        // again on the same activity. RECEIVER_NOT_EXPORTED limits delivery to
                        // broadcasts sent from within this app.
                        val filter = IntentFilter("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE")
                        ContextCompat.registerReceiver(activity, activity.backHandler, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                        activity.receiverRegistered = true
                    }

                    // These fields are assigned only here, so any code that reads them depends on
                    // case 2 having run.
                    activity.imageBackdrop = activity.findViewById(R.id.imageBackdrop)
                    activity.textHeader = activity.findViewById(R.id.textHeader)
                    activity.backdropView = activity.findViewById(R.id.backdropView)
                    activity.textPreviewRating = activity.findViewById(R.id.textPreviewRating)
                    activity.textPreviewMeta = activity.findViewById(R.id.textPreviewMeta)
                    activity.genreView = activity.findViewById(R.id.genreView)
                    activity.castText = activity.findViewById(R.id.castText)
                    activity.directorText = activity.findViewById(R.id.directorText)
                    activity.descriptionView = activity.findViewById(R.id.descriptionView)
                    activity.recyclerRows = activity.findViewById(R.id.recyclerRows)
                    activity.emptyContainer = activity.findViewById(R.id.emptyContainer)
                    activity.synopsisText = activity.findViewById(R.id.synopsisText)
                    activity.headerText = activity.findViewById(R.id.headerText)
                    activity.recyclerFullGrid = activity.findViewById(R.id.recyclerFullGrid)
                    activity.emptyState = activity.findViewById(R.id.emptyState)

                    activity.dimOverlay = activity.findViewById(R.id.dimOverlay)
                    activity.railContainer = activity.findViewById(R.id.railContainer)
                    activity.textPreviewTitle = activity.findViewById(R.id.textPreviewTitle)
                    activity.imagePreviewLogo = activity.findViewById(R.id.imagePreviewLogo)
                    activity.textPreviewCast = activity.findViewById(R.id.textPreviewCast)
                    activity.textPreviewDirector = activity.findViewById(R.id.textPreviewDirector)
                    activity.textPreviewSynopsis = activity.findViewById(R.id.textPreviewSynopsis)
                    activity.fullCategoryContainer = activity.findViewById(R.id.fullCategoryContainer)
                    activity.textFullCategoryTitle = activity.findViewById(R.id.textFullCategoryTitle)
                    activity.textFullCategoryCount = activity.findViewById(R.id.textFullCategoryCount)
                    activity.textEmptyTitle = activity.findViewById(R.id.textEmptyTitle)
                    activity.textEmptyMessage = activity.findViewById(R.id.textEmptyMessage)
                    activity.buttonPlaylistSelector = activity.findViewById(R.id.buttonPlaylistSelector)
                    activity.loadingIndicator = activity.findViewById(R.id.loadingIndicator)

                    val rowsLayoutManager = TopAlignLinearLayoutManager(0, activity, true)
                    activity.recyclerRows.layoutManager = rowsLayoutManager
                    // Removing the item animator stops row updates from running change animations.
                    // A cache of 6 off-screen rows lets rows scrolled back into view skip
                    // rebinding.
                    activity.recyclerRows.itemAnimator = null
                    activity.recyclerRows.setItemViewCacheSize(6)
                    activity.recyclerRows.setHasFixedSize(false)
                    activity.recyclerRows.isFocusable = true

                    activity.homeAdapter = CardRowAdapter(
                        VodBrowseCallback(activity, 0),
                        VodBrowseCallback(activity, 1),
                        VodBrowseSetup(activity, 0),
                        VodBrowseCallback(activity, 2)
                    )
                    activity.recyclerRows.addOnScrollListener(ScrollListener(9, activity))
                    // The adapter is attached to recyclerRows only after bindLayout and
                    // applyLayoutSettings have run.
                    activity.homeAdapter.bindLayout(activity, activity.layoutStore)
                    activity.applyLayoutSettings()
                    activity.recyclerRows.adapter = activity.homeAdapter

                    activity.fullGridAdapter = VodGridAdapter(
                        VodBrowseCallback(activity, 3),
                        ActionDispatcher(10, activity),
                        VodBrowseSetup(activity, 1),
                        VodBrowseCallback(activity, 4)
                    )

                    // A touch device in portrait gets 3 columns. Every other case, including a
                    // touch device in landscape or a non-touch device, gets 6.
                    val fullGridSpanCount =
                        if (DisplayHelper.isTouchDevice(activity) && DisplayHelper.isPortrait(activity)) 3 else 6
                    activity.recyclerFullGrid.layoutManager = TopAlignGridLayoutManager(activity, fullGridSpanCount)
                    // Unlike recyclerRows, which passes false, the grid tells RecyclerView that
                    // adapter changes do not alter its own size.
                    activity.recyclerFullGrid.setHasFixedSize(true)
                    activity.recyclerFullGrid.setItemViewCacheSize(12)
                    activity.recyclerFullGrid.itemAnimator = null
                    activity.recyclerFullGrid.adapter = activity.fullGridAdapter
                    activity.recyclerFullGrid.onFocusChangeListener = FocusChangeHandler(5, activity)

                    // The order of these nine ids matters: it is the order used to build
                    // labelSnapshots and attach listeners, and FocusDispatcher receives the list
                    // as given.
                    val tabIds = buildList {
                        add(R.id.railHome)
                        add(R.id.railSearch)
                        add(R.id.railMovies)
                        add(R.id.railSeries)
                        add(R.id.railTv)
                        add(R.id.railSettings)
                        add(R.id.railAnime)
                        add(R.id.railAccount)
                        add(R.id.activeProfile)
                    }
                    // Settings and Account are hidden when the active parental policy denies
                    // settings access. Their click listeners below are still attached through ?.
                    // calls.
                    val canOpenMenus = ParentalControl(activity).activePolicy().canAccessSettings

                    activity.findViewById<View>(R.id.railSettings)?.visibility =
                        if (canOpenMenus) View.VISIBLE else View.GONE
                    activity.findViewById<View>(R.id.railAccount)?.visibility =
                        if (canOpenMenus) View.VISIBLE else View.GONE

                    val railAccountLabel = activity.findViewById<TextView>(R.id.activeProfile)
                    ProfileAvatars.bindLabel(activity, railAccountLabel, true)

                    // Snapshot each rail label's text and layout so it can be restored later
                    val labelSnapshots: LinkedHashMap<Int, RailStyle> = LinkedHashMap()
                    // LinkedHashMap keeps entries in tabIds order. Each snapshot records text,
                    // gravity, drawable padding, the four paddings, layout width and layout
                    // gravity before any focus styling changes them.
                    for (tabId in tabIds) {
                        val label = activity.findViewById<TextView>(tabId)
                        // Pointing nextFocusLeftId at the label's own id makes a left key press
                        // stay on the same tab.
                        label.nextFocusLeftId = tabId
                        val text: CharSequence = label.text
                        val gravity = label.gravity
                        val compoundDrawablePadding = label.compoundDrawablePadding
                        val paddingStart = label.paddingStart
                        val paddingEnd = label.paddingEnd
                        val paddingTop = label.paddingTop
                        val paddingBottom = label.paddingBottom
                        val width = label.layoutParams.width
                        // When the label's layout params are not LinearLayout.LayoutParams, -1 is
                        // stored as the layout gravity.
                        val layoutGravity = (label.layoutParams as? LinearLayout.LayoutParams)?.gravity ?: -1
                        labelSnapshots[tabId] = RailStyle(
                            text, gravity, compoundDrawablePadding, paddingStart, paddingEnd,
                            paddingTop, paddingBottom, width, layoutGravity
                        )
                    }

                    // Focuses the last rail item recorded in lastRailFocusId. If no view has that
                    // id, the account label takes focus instead. The else branch of invoke runs
                    // this lambda.
                    activity.heroRow = { (activity.findViewById<View>(activity.lastRailFocusId) ?: railAccountLabel).requestFocus() }

                    val keyListener = KeyEventListener(10, activity)
                    // All nine tabs share this one key listener and this one focus listener
                    // instance.
                    val focusListener = FocusDispatcher(activity, tabIds, labelSnapshots, 7)
                    for (tabId in tabIds) {
                        val tab = activity.findViewById<View>(tabId)
                        tab.setOnKeyListener(keyListener)
                        tab.onFocusChangeListener = focusListener
                    }

                    // The handler indexes do not follow rail order: Home is 4, Search 5, Movies 6,
                    // Series 7, Tv 8, Settings 0, Account 1, Anime 2 and the profile label 3.
                    val railClickListener = VodBrowseClickHandler(activity, 4)
                    activity.findViewById<View>(R.id.railHome).setOnClickListener(railClickListener)
                    activity.findViewById<View>(R.id.railSearch).setOnClickListener(VodBrowseClickHandler(activity, 5))
                    activity.findViewById<View>(R.id.railMovies).setOnClickListener(VodBrowseClickHandler(activity, 6))
                    activity.findViewById<View>(R.id.railSeries).setOnClickListener(VodBrowseClickHandler(activity, 7))
                    activity.findViewById<View>(R.id.railTv).setOnClickListener(VodBrowseClickHandler(activity, 8))
                    activity.findViewById<View>(R.id.railSettings)?.setOnClickListener(VodBrowseClickHandler(activity, 0))
                    activity.findViewById<View>(R.id.railAccount)?.setOnClickListener(VodBrowseClickHandler(activity, 1))
                    activity.findViewById<View>(R.id.railAnime).setOnClickListener(VodBrowseClickHandler(activity, 2))
                    railAccountLabel.setOnClickListener(VodBrowseClickHandler(activity, 3))
                    // Tab selection is updated and the rail collapsed only after every rail view
                    // has its snapshot and listeners.
                    activity.updateTabSelection()
                    activity.collapseRail()
                    // Passing the activity as lifecycle owner ties the back callback to the
                    // activity's lifecycle.
                    activity.onBackPressedDispatcher.addCallback(activity, BackPressHandler(13, activity))
                    // On touch devices the grid layout is applied, focus is turned off inside both
                    // RecyclerViews, and then showNonTvPrompt runs.
                    if (DisplayHelper.isTouchDevice(activity)) {
                        activity.applyGridLayout()
                        DisplayHelper.disableFocusInRecyclerView(activity.recyclerRows)
                        DisplayHelper.disableFocusInRecyclerView(activity.recyclerFullGrid)
                        activity.showNonTvPrompt()
                    }

                    activity.isLoading = true
                    // The content load starts with isLoading already true.
                    activity.refreshContent(false)
                }
            }
            3 -> activity.exitFullGrid()
            4 -> {
                // Leaves the full grid if it is showing. Otherwise it jumps the home rows back to
                // the first position.
                if (activity.gridVisible) {
                    activity.exitFullGrid()
                } else {
                    activity.recyclerRows.scrollToPosition(0)
                }
            }
            5 -> {
                if (activity.gridVisible) {
                    activity.exitFullGrid()
                }
                // Toggles between "movies" and "series". Any contentType other than "movies"
                // switches to "movies".
                activity.switchMode(if (activity.contentType == "movies") "series" else "movies")
                activity.showNonTvPrompt()
            }
            6 -> {
                // The current playlistId is passed to the search screen under
                // vod_search_playlist_id.
                val intent = Intent(activity, VodSearchActivity::class.java)
                    .putExtra("vod_search_playlist_id", activity.playlistId)
                activity.startActivity(intent)
            }
            7 -> activity.startActivity(Intent(activity, VodLibraryActivity::class.java))
            8 -> activity.showPlaylistPicker()
            // recreate destroys the activity and builds it again, so its creation path runs once
            // more.
            9 -> activity.recreate()
            else -> activity.heroRow?.invoke()
        }
    }
}
