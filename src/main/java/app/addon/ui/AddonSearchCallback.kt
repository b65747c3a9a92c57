/*
 * Sets up and drives the addon search and discover screen through one callback class whose caseId
 * picks the action. Case 4, reached through the Bundle constructor, inflates the layout, fills the
 * activity's view and repository fields, and builds the results adapter and the DiscoverFilterBar.
 * Cases 0 to 3 are small actions that this setup passes to those components as callbacks. The
 * discover-mode intent extra, read into searchDisabled, chooses between a search mode with a text
 * field and a discover mode that shows only the filter bar. On non-television displays the views
 * are re-padded and the search field moves into a top row with a back arrow.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.server.ServerRepository
import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.util.DisplayHelper
import app.ui.DialogHelper

// Callbacks of the addon search screen, chosen by caseId; case 4 builds the screen.
internal class AddonSearchCallback(
    private val activity: AddonSearchActivity,
    private val caseId: Int
) : Lambda<Unit>(0), () -> Unit {

    /**
     * The bundle is ignored; this constructor always selects case 4, the full screen setup.
     */
    constructor(activity: AddonSearchActivity, bundle: Bundle?) : this(activity, 4)

    /**
     * Case 0 is the adapter's onRowExit, case 1 the discover back bar's click, case 2 the
     * ContentMenuBuilder callback, and case 3 the filter bar's onEmptyChanged; all are created
     * inside case 4.
     */
    override fun invoke() {
        when (caseId) {
            0 -> {
                // Scrolls the results back to the first row with no offset, then hands focus back
                // to the search field.
                val recycler = activity.recycler
                (recycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                activity.searchInput.requestFocus()
            }
            1 -> {
                activity.finish()
            }
            2 -> {
                // Uses a safe call because discoverController stays null until case 4 assigns it
                // at the end of building the filter bar.
                activity.discoverController?.applyTheme()
            }
            3 -> {
                activity.searchInput.requestFocus()
            }
            else -> { val activity = this.activity
                    // Skips the whole setup when the activity is already finishing or destroyed,
                    // so no views are inflated or listeners attached.
                    if (activity.isFinishing || activity.isDestroyed) return
                    activity.tvMode = true
                    // Must run before any findViewById below, since every view field is looked up
                    // in this inflated layout.
                    activity.setContentView(R.layout.activity_addon_search)
                    // The layout store is created first because AddonAppearance.apply and the
                    // DiscoverFilterBar both read activity.layout.
                    activity.layout = AddonLayoutStore(activity)
                    AddonAppearance.apply(activity, android.R.id.content, activity.layout)
                    activity.repository = AddonRepository(AddonStore(activity))
                    // A missing intent or missing extra gives false, so the default is non-server
                    // search mode.
                    activity.serverMode = activity.intent?.getBooleanExtra("extra_server_mode", false) ?: false
                    activity.searchDisabled = activity.intent?.getBooleanExtra("extra_discover_mode", false) ?: false
                    // Both item callbacks open the detail screen for the chosen item, and case 2
                    // re-applies the filter bar theme.
                    activity.sourceLoader = ContentMenuBuilder(activity, activity, { AddonSearchActivity.openDetail(activity, it) }, { AddonSearchActivity.openDetail(activity, it) }, { }, AddonSearchCallback(activity, 2), null, null, null)
                    activity.searchInput = activity.findViewById(R.id.edit_search)
                    activity.posterImage = activity.findViewById(R.id.poster_image)
                    // Tapping the poster image starts voice search.
                    activity.posterImage.setOnClickListener { activity.startVoiceSearch() }
                    activity.recycler = activity.findViewById(R.id.recycler_results)
                    activity.discoverContainer = activity.findViewById(R.id.discover_container)
                    // Clipping to the bounds outline keeps the filter bar's content from drawing
                    // outside the container.
                    activity.discoverContainer.clipChildren = true
                    activity.discoverContainer.clipToPadding = true
                    activity.discoverContainer.outlineProvider = ViewOutlineProvider.BOUNDS
                    activity.discoverContainer.clipToOutline = true
                    activity.textStatus = activity.findViewById(R.id.text_search_status)
                    activity.recycler.layoutManager = TopAlignLinearLayoutManager(0, activity, true)
                    // A null item animator turns off RecyclerView's default add, remove and change
                    // animations.
                    activity.recycler.itemAnimator = null
                    activity.recycler.setHasFixedSize(false)
                    activity.recycler.isFocusable = true
                    // Only clicks on CatalogItem cards open a detail screen; other item types fail
                    // the cast and are ignored.
                    activity.homeAdapter = CardRowAdapter(
                        onCardClicked = { item -> (item as? CatalogItem)?.let { AddonSearchActivity.openDetail(activity, it.preview) } },
                        onCardFocused = { },
                        onExitLeft = { },
                        onRowSelected = { },
                        onRowExit = AddonSearchCallback(activity, 0),
                    )
                    activity.applyLayoutSettings()
                    activity.recycler.adapter = activity.homeAdapter
                    // Without server mode there is no ServerRepository, so fetchCatalogs and
                    // fetchPage are passed as null to the filter bar.
                    val serverRepository = if (activity.serverMode) ServerRepository(activity) else null
                    val addonRepository = activity.repository
                    val onItemClick: ((MetaPreview) -> Unit) = { item -> AddonSearchActivity.openDetail(activity, item) }
                    val onLoading: ((Boolean) -> Unit) = { }
                    // Only search mode gets an empty-result callback, and case 3 refocuses the
                    // search field.
                    val onEmpty = if (activity.searchDisabled) null else AddonSearchCallback(activity, 3)
                    // In search mode this is always true; in discover mode it is true on a
                    // television UI mode or when the leanback or television feature is
                    // present.
                    val isTvDevice = if (activity.searchDisabled) {
                        val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
                        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) true
                        else {
                            val packageManager = activity.packageManager
                            packageManager.hasSystemFeature("android.software.leanback") || packageManager.hasSystemFeature("android.hardware.type.television")
                        }
                    } else true
                    // The server repository methods are passed as bound references, so the filter
                    // bar calls them on that one instance.
                    val controller = DiscoverFilterBar(onItemClick = onItemClick, onLoadingChanged = onLoading, activity = activity, repository = addonRepository, layoutStore = activity.layout, isTv = isTvDevice, onEmptyChanged = onEmpty, fetchCatalogs = serverRepository?.let { it::discoverCatalogs }, fetchPage = serverRepository?.let { it::fetchDiscoverPage })
                    activity.discoverController = controller
                    activity.discoverContainer.addView(controller.root)
                    // Everything in this block applies only on non-television displays.
                    if (DisplayHelper.isNotTelevision(activity)) {
                        DisplayHelper.applyContentInsets(activity, true)
                        val root = activity.findViewById<ViewGroup>(android.R.id.content)
                        // Clears the content root's padding before touch focus is disabled across
                        // its whole view tree.
                        root?.setPadding(0, 0, 0, 0)
                        DisplayHelper.disableTouchFocusRecursive(root)
                        DisplayHelper.disableFocusInRecyclerView(activity.recycler)
                        val mobileContentContainer = root?.getChildAt(0) as? LinearLayout
                        if (mobileContentContainer != null) {
                            // Top padding is 58dp in discover mode and 10dp in search mode.
                            mobileContentContainer.setPadding(0, DisplayHelper.dpToPx(activity, if (activity.searchDisabled) 58 else 10), 0, 0)
                            DisplayHelper.applyInsetPadding(applyTop = true, applyBottom = true, targetView = mobileContentContainer)
                            val originalSearchRow = activity.findViewById<ViewGroup>(R.id.search_row)
                            // On phones the search field and its button move into a top row with a back arrow
                            if (!activity.searchDisabled && mobileContentContainer.findViewWithTag<View>("mobile_search_top_row") == null) {
                                // The anchor is search_row when it is a direct child of the
                                // container, otherwise the search field; if neither is a direct
                                // child it is null and nothing is moved.
                                val insertionAnchor = if (activity.searchInput.parent === mobileContentContainer || originalSearchRow?.parent === mobileContentContainer) originalSearchRow?.let { if (it.parent === mobileContentContainer) it else activity.searchInput } ?: activity.searchInput else null
                                if (insertionAnchor != null) {
                                    // The index is read before removal so the new row can take the
                                    // anchor's place.
                                    val insertIndex = mobileContentContainer.indexOfChild(insertionAnchor)
                                    mobileContentContainer.removeView(insertionAnchor)
                                    (activity.searchInput.parent as? ViewGroup)?.removeView(activity.searchInput)
                                    (activity.posterImage?.parent as? ViewGroup)?.removeView(activity.posterImage)
                                    val topRow = LinearLayout(activity).apply {
                                        tag = "mobile_search_top_row"
                                        orientation = LinearLayout.HORIZONTAL
                                        gravity = Gravity.CENTER_VERTICAL
                                        setPadding(DisplayHelper.dpToPx(activity, 10), 0, DisplayHelper.dpToPx(activity, 16), 0)
                                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                    }
                                    val backButton = TextView(activity).apply {
                                        tag = "mobile_search_back"
                                        text = "←"
                                        textSize = 20.0f
                                        setTypeface(Typeface.DEFAULT_BOLD)
                                        setTextColor(-1)
                                        gravity = Gravity.CENTER
                                        setPadding(DisplayHelper.dpToPx(activity, 6), DisplayHelper.dpToPx(activity, 4), DisplayHelper.dpToPx(activity, 14), DisplayHelper.dpToPx(activity, 4))
                                        isFocusable = true
                                        // The back arrow can take D-pad focus but not focus from
                                        // touch.
                                        isFocusableInTouchMode = false
                                        isClickable = true
                                        setOnClickListener { activity.finish() }
                                    }
                                    topRow.addView(backButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                                    // Zero width with weight 1 lets the search field fill the
                                    // space left beside the arrow and the poster.
                                    topRow.addView(activity.searchInput, LinearLayout.LayoutParams(0, DisplayHelper.dpToPx(activity, 44), 1.0f))
                                    activity.posterImage?.let { poster ->
                                        poster.isFocusable = false
                                        val pad = DisplayHelper.dpToPx(activity, 10)
                                        poster.setPadding(pad, pad, pad, pad)
                                        topRow.addView(poster, LinearLayout.LayoutParams(DisplayHelper.dpToPx(activity, 44), DisplayHelper.dpToPx(activity, 44)).apply {
                                            marginStart = DisplayHelper.dpToPx(activity, 8)
                                        })
                                    }
                                    // If the anchor index was -1, the row goes to the top of the
                                    // container.
                                    mobileContentContainer.addView(topRow, if (insertIndex >= 0) insertIndex else 0)
                                }
                            }
                        }
                        // Phone sizing: 16sp text and 16dp side padding on the search field and
                        // status text.
                        activity.searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
                        activity.searchInput.setPadding(DisplayHelper.dpToPx(activity, 16), 0, DisplayHelper.dpToPx(activity, 16), 0)
                        activity.textStatus.setPadding(DisplayHelper.dpToPx(activity, 16), 0, DisplayHelper.dpToPx(activity, 16), 0)
                        activity.recycler.setPadding(DisplayHelper.dpToPx(activity, 10), 0, DisplayHelper.dpToPx(activity, 10), DisplayHelper.dpToPx(activity, 24))
                        val discoverContainerParams = activity.discoverContainer.layoutParams as? LinearLayout.LayoutParams
                        if (discoverContainerParams != null) {
                            discoverContainerParams.topMargin = DisplayHelper.dpToPx(activity, 12)
                            // Assigning the layout params back makes the 12dp top margin take
                            // effect.
                            activity.discoverContainer.layoutParams = discoverContainerParams
                        }
                        if (activity.searchDisabled) {
                            // Discover mode gets a centered title bar whose back action runs case
                            // 1 and closes the screen.
                            DialogHelper.addTopBackBar(activity = activity, titleText = activity.getString(R.string.addon_discover_title), onBackClick = AddonSearchCallback(activity, 1), centerTitle = true)
                        }
                    }
                    // Back always closes the screen; the callback is tied to the activity's
                    // lifecycle.
                    activity.onBackPressedDispatcher.addCallback(activity, object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() {
                            activity.finish()
                        }
                    })
                    // Discover mode hides every search view and shows only the filter bar
                    // container.
                    if (activity.searchDisabled) {
                        activity.findViewById<View>(R.id.search_row)?.visibility = View.GONE
                        activity.searchInput.visibility = View.GONE
                        activity.posterImage?.visibility = View.GONE
                        activity.textStatus.visibility = View.GONE
                        activity.recycler.visibility = View.GONE
                        (activity.discoverContainer.layoutParams as? LinearLayout.LayoutParams)?.topMargin = 0
                        activity.discoverContainer.visibility = View.VISIBLE
                        activity.discoverController?.refresh()
                        // Posted so the filter focus request runs after the container's pending
                        // layout work on the main thread.
                        activity.discoverContainer.post { activity.discoverController?.requestFilterFocus() }
                    } else {
                        activity.searchInput.addTextChangedListener(object : TextWatcher {
                            // Every text change queues a search.
                            override fun afterTextChanged(editable: Editable?) { activity.queueSearch() }
                            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}
                            override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}
                        })
                        // The editor action calls queueSearch with 0 and returns true, consuming
                        // the action.
                        activity.searchInput.setOnEditorActionListener { _, _, _ -> activity.queueSearch(0); true }
                        // Only the key-down of D-pad down is handled, moving focus to the first
                        // result card; all other keys pass through.
                        activity.searchInput.setOnKeyListener { _, keyCode, event ->
                            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                activity.focusFirstCard()
                                true
                            } else false
                        }
                        // D-pad down on the poster returns focus to the search field.
                        activity.posterImage?.setOnKeyListener { _, keyCode, event ->
                            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                activity.searchInput.requestFocus()
                                true
                            } else false
                        }
                        activity.searchInput.requestFocus()
                        if (AppearanceSettings(activity).preferences.getBoolean("prefer_voice_search", false)) {
                            // Posted so voice search starts after the focus request and the rest
                            // of the setup.
                            activity.searchInput.post { activity.startVoiceSearch() }
                        }
                        // In search mode the discover content is still shown, before any query is
                        // typed.
                        activity.showDiscover()
                    }
                    // Lifecycle states are ordered, so this enables card focus only when the
                    // activity is already resumed.
                    if (activity.lifecycle.currentState >= Lifecycle.State.RESUMED) activity.homeAdapter.setFocusEnabled(true)
            }
        }
    }
}
