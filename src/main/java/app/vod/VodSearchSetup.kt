/*
 * Builds the VOD search screen for the hosting activity in one suspend pass: it loads playlists
 * off the main thread, picks the active playlist, inflates the layout and stores the views and
 * card-row adapter on the activity, then wires text, key, focus and back handling. On
 * non-television devices it moves the search field into a top row with a back arrow. Playlist tabs
 * appear only when there are two or more playlists. The listeners and activity helpers read the
 * views that load assigns, so load must finish wiring before they fire; it ends by either showing
 * discover content or searching the text already in the field.
 */
package app.vod

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.addon.ui.CardRowAdapter
import app.cast.FourSlotClickHandler
import app.ui.LayoutFactory
import app.server.browse.NavigationKeyListener
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.loadPlaylists
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.ui.vod.VodSearchActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Keeps only the activity and its saved state, which load uses to restore the selected playlist
 * after recreation.
 */
class VodSearchSetup(
    private val activity: VodSearchActivity,
    private val savedInstanceState: Bundle?,
) {

    /**
     * Only the playlist load runs on Dispatchers.IO; withContext then returns to the caller's
     * dispatcher, which must be the main thread because every later step touches views.
     */
    suspend fun load() {
        val searchService = activity.searchService
        activity.playlists = withContext(Dispatchers.IO) { searchService.loadPlaylists(true) }

        val prefs = activity.getSharedPreferences("vod_prefs", Context.MODE_PRIVATE)
        val activeProfile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            .getString("active_profile", "Default") ?: "Default"
        // The saved playlist is stored per profile, so profile "Default" reads
        // selected_playlist_id_Default; 0 comes back when nothing was saved.
        val savedPlaylistId = prefs.getLong("selected_playlist_id_$activeProfile", 0L)
        // Priority is saved instance state, then the intent extra, then the per-profile
        // preference. When a saved state exists its value wins even if the key is absent, because
        // Bundle.getLong returns 0 rather than null.
        val initialId = savedInstanceState?.getLong("vod_search_playlist_id")
            ?: activity.intent.getLongExtra("vod_search_playlist_id", savedPlaylistId)
        // After recreation a restored 0 leaves playlistId null, which the tab row below matches to
        // the all-playlists tab. Otherwise an id with no matching playlist falls back to the first
        // one, e.g. id 7 with playlists 3 and 5 gives 3, or null when none loaded.
        activity.playlistId = if (savedInstanceState != null && initialId == 0L) null
            else activity.playlists.find { it.id == initialId }?.id
                ?: activity.playlists.firstOrNull()?.id
        activity.tvMode = true

        activity.setContentView(R.layout.sv_vod_search)

        // The layout store is created before AddonAppearance.apply, which receives it along with
        // the content root.
        activity.layout = AddonLayoutStore(activity)
        AddonAppearance.apply(activity, android.R.id.content, activity.layout)

        activity.searchInput = activity.findViewById(R.id.searchInput)
        activity.clearIcon = activity.findViewById(R.id.clearIcon)
        activity.clearIcon?.setOnClickListener { activity.searchInput.setText("") }
        activity.textStatus = activity.findViewById(R.id.textStatus)
        activity.recycler = activity.findViewById(R.id.recycler)
        activity.discoverContainer = activity.findViewById(R.id.discoverContainer)
        // Clipping to padding and to the bounds outline keeps discover content from drawing
        // outside its container.
        activity.discoverContainer.clipChildren = true
        activity.discoverContainer.clipToPadding = true
        activity.discoverContainer.outlineProvider = ViewOutlineProvider.BOUNDS
        activity.discoverContainer.clipToOutline = true

        activity.recycler.layoutManager = TopAlignLinearLayoutManager(0, activity, true)
        activity.recycler.itemAnimator = null
        // Fixed size is off, so changes to the adapter's content may change the recycler's own
        // size.
        activity.recycler.setHasFixedSize(false)
        activity.recycler.isFocusable = true
        // Only card clicks and row exit carry behaviour here; the focus, exit-left and
        // row-selected callbacks do nothing.
        activity.homeAdapter = CardRowAdapter(
            onCardClicked = SearchResultHandler(activity, 2),
            onCardFocused = { },
            onExitLeft = { },
            onRowSelected = { },
            onRowExit = SearchScrollAction(activity, 1),
        )
        activity.initDiscover()
        activity.applyLayoutSettings()
        // The adapter is built first and attached only after initDiscover and applyLayoutSettings
        // have run.
        activity.recycler.adapter = activity.homeAdapter

        // Phone and tablet branch: insets are applied, the content root's padding is cleared,
        // touch focus is turned off, and the first child gets 10dp top padding plus inset-based
        // bottom padding.
        if (DisplayHelper.isNotTelevision(activity)) {
            DisplayHelper.applyContentInsets(activity, true)
            val content = activity.findViewById<ViewGroup>(android.R.id.content)
            content?.setPadding(0, 0, 0, 0)
            DisplayHelper.disableTouchFocusRecursive(content)
            DisplayHelper.disableFocusInRecyclerView(activity.recycler)
            val root = content?.getChildAt(0) as? LinearLayout
            if (root != null) {
                root.setPadding(0, DisplayHelper.dpToPx(activity, 10), 0, 0)
                DisplayHelper.applyInsetPadding(applyTop = false, applyBottom = true, targetView = root)
                val searchBar: ViewGroup? = activity.findViewById(R.id.searchBar)
                // The tag check keeps the rearrangement from running twice on the same root, so a
                // second load does not add another top row. It proceeds only when the search bar
                // or the field is a direct child of the root.
                if (root.findViewWithTag<View>("mobile_search_top_row") == null &&
                    (activity.searchInput.parent === root || searchBar?.parent === root)
                ) {
                    // The index of whichever view is taken out is kept so the new row takes its
                    // place; the search bar is chosen when both are direct children.
                    val targetIndex = root.indexOfChild(if (searchBar?.parent === root) searchBar else activity.searchInput)
                    root.removeView(if (searchBar?.parent === root) searchBar else activity.searchInput)

                    (activity.searchInput.parent as? ViewGroup)?.removeView(activity.searchInput)
                    (activity.clearIcon?.parent as? ViewGroup)?.removeView(activity.clearIcon)

                    val topRow = LinearLayout(activity).apply {
                        tag = "mobile_search_top_row"
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(DisplayHelper.dpToPx(activity, 10), 0, DisplayHelper.dpToPx(activity, 16), 0)
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                    }
                    val backRowIcon = TextView(activity).apply {
                        tag = "mobile_search_back"
                        text = "←"
                        textSize = 20f
                        typeface = Typeface.DEFAULT_BOLD
                        setTextColor(Color.WHITE)
                        gravity = Gravity.CENTER
                        setPadding(DisplayHelper.dpToPx(activity, 6), DisplayHelper.dpToPx(activity, 4), DisplayHelper.dpToPx(activity, 14), DisplayHelper.dpToPx(activity, 4))
                        isFocusable = true
                        // It takes D-pad focus but not touch focus, so a tap fires the click
                        // straight away without first focusing it.
                        isFocusableInTouchMode = false
                        isClickable = true
                        setOnClickListener { activity.finish() }
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                    }
                    topRow.addView(backRowIcon)
                    // Width 0 with weight 1 makes the field fill the space left between the back
                    // arrow and the clear icon.
                    topRow.addView(
                        activity.searchInput,
                        LinearLayout.LayoutParams(
                            0,
                            DisplayHelper.dpToPx(activity, 44),
                            1f,
                        ),
                    )
                    activity.clearIcon?.apply {
                        // The 10dp padding on each side of a 44dp square leaves a 24dp area for
                        // the icon.
                        isFocusable = false
                        val pad = DisplayHelper.dpToPx(activity, 10)
                        setPadding(pad, pad, pad, pad)
                        layoutParams = LinearLayout.LayoutParams(
                            DisplayHelper.dpToPx(activity, 44),
                            DisplayHelper.dpToPx(activity, 44),
                        ).apply {
                            marginStart = DisplayHelper.dpToPx(activity, 8)
                        }
                        topRow.addView(this)
                    }
                    // A negative index, returned by indexOfChild for a missing view, puts the row
                    // at the top.
                    root.addView(topRow, if (targetIndex < 0) 0 else targetIndex)
                }
            }
            // Mobile sizing: 16sp text, 16dp side padding on the field and status text, and extra
            // bottom padding on the results.
            activity.searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            activity.searchInput.setPadding(DisplayHelper.dpToPx(activity, 16), 0, DisplayHelper.dpToPx(activity, 16), 0)
            activity.textStatus.setPadding(DisplayHelper.dpToPx(activity, 16), 0, DisplayHelper.dpToPx(activity, 16), 0)
            activity.recycler.setPadding(
                DisplayHelper.dpToPx(activity, 10),
                0,
                DisplayHelper.dpToPx(activity, 10),
                DisplayHelper.dpToPx(activity, 24),
            )
            (activity.discoverContainer.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.topMargin = DisplayHelper.dpToPx(activity, 12)
                activity.discoverContainer.layoutParams = it
            }
        }
        activity.onBackPressedDispatcher.addCallback(
            activity,
            object : androidx.activity.OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back closes the screen when discover content is showing and otherwise
                    // returns from results to discover, so leaving from results takes two presses.
                    if (activity.discoverContainer.visibility == View.VISIBLE) {
                        activity.finish()
                    } else {
                        activity.resetToDiscover()
                    }
                }
            },
        )

        activity.searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Every edit, including clearing the text, goes to scheduleSearch as
                // non-immediate; a null Editable becomes an empty string.
                activity.scheduleSearch(s?.toString().orEmpty(), false)
            }
        })
        // The field or icon that gains focus is where Up from the results returns (preferredFocus).
        // Leaving the field makes the clear icon unfocusable again. Leaving the icon gives the
        // field back touch and key focus.
        activity.searchInput.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) activity.preferredFocus = view
            if (!hasFocus) {
                // Nothing in this file makes the icon focusable again, so after the field loses
                // focus the icon stays out of D-pad focus until other code changes it.
                activity.clearIcon?.isFocusable = false
            }
        }
        activity.clearIcon?.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) activity.preferredFocus = view
            if (!hasFocus) {
                activity.searchInput.isFocusable = true
                activity.searchInput.isFocusableInTouchMode = true
            }
        }
        activity.searchInput.setOnEditorActionListener { _, actionId, event ->
            val isEnter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            // The search action or Enter runs the query at once, while blank text returns to
            // discover; returning true consumes the event.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnter) {
                val query = activity.searchInput.text?.toString().orEmpty()
                if (query.isBlank()) {
                    activity.resetToDiscover()
                } else {
                    activity.scheduleSearch(query, immediate = true)
                }
                true
            } else {
                false
            }
        }
        // Down, center or Enter moves focus to the first result row. The focus request is posted
        // so it runs after pending layout; if position 0 has no view holder yet, the list scrolls
        // there and retries in a second post. With no results the key goes to handleBack, whose
        // return value decides whether it is consumed.
        activity.searchInput.setOnKeyListener { _, keyCode, event ->
            if (event?.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (activity.homeAdapter.itemCount > 0) {
                    activity.recycler.post {
                        val target = activity.recycler.findViewHolderForAdapterPosition(0)?.itemView
                        if (target == null) {
                            activity.recycler.scrollToPosition(0)
                            activity.recycler.post { activity.recycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
                        } else {
                            target.requestFocus()
                        }
                    }
                    true
                } else {
                    activity.handleBack()
                }
            } else {
                false
            }
        }
        // Same handling as the field, so these keys on the clear icon also reach the first result
        // or fall through to handleBack.
        activity.clearIcon?.setOnKeyListener { _, keyCode, event ->
            if (event?.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (activity.homeAdapter.itemCount > 0) {
                    activity.recycler.post {
                        val target = activity.recycler.findViewHolderForAdapterPosition(0)?.itemView
                        if (target == null) {
                            activity.recycler.scrollToPosition(0)
                            activity.recycler.post { activity.recycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
                        } else {
                            target.requestFocus()
                        }
                    }
                    true
                } else {
                    activity.handleBack()
                }
            } else {
                false
            }
        }
        // The field takes focus first; when voice search is preferred it opens in a post, so it
        // runs only after this setup pass has finished.
        activity.searchInput.requestFocus()
        if (AppearanceSettings(activity).preferences.getBoolean("prefer_voice_search", false)) {
            activity.searchInput.post {
                activity.openVoiceSearch()
            }
        }

        val playlistRowNew = activity.findViewById<LinearLayout>(R.id.playlistRow)
        val playlistScroll = activity.findViewById<HorizontalScrollView>(R.id.playlistScroll)
        // With fewer than two playlists the whole strip is hidden and no all-playlists tab is
        // created.
        if (activity.playlists.size < 2) {
            playlistScroll.visibility = View.GONE
        } else {
            playlistRowNew.removeAllViews()
            // One tab per playlist plus a last all-playlists tab with a null id, so playlists A
            // and B give A, B and All at indexes 0 to 2.
            val tabs = activity.playlists.map { it.id to it.label } +
                (null to activity.getString(R.string.vod_all_playlists))
            // TV and leanback devices get D-pad focus handling on the playlist tabs
            val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            // Any one of the three checks marks the device as a television.
            val isTelevision = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            tabs.forEachIndexed { index, pair ->
                val playlistId = pair.first
                val label = pair.second
                val btn = Button(activity).apply {
                    text = label
                    isAllCaps = false
                    setBackgroundResource(R.drawable.bg_playlist_tab)
                    setTextColor(ContextCompat.getColor(context, R.color.playlist_tab_text))
                    val hp = LayoutFactory.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 14).toInt()
                    setPadding(hp, 0, hp, 0)
                    val height = LayoutFactory.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 42).toInt()
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        height,
                    ).apply {
                        marginEnd = LayoutFactory.applyDimension(context, TypedValue.COMPLEX_UNIT_DIP, 8).toInt()
                    }
                    // The selected tab is the one whose id equals playlistId, so the all tab is
                    // selected when playlistId is null.
                    isSelected = playlistId == activity.playlistId
                    isActivated = isSelected
                    if (isTelevision) {
                        // Any tab claims leanbackFocus while it is empty and a selected tab always
                        // overrides it, so with a fresh activity and tabs A, B, All where B is
                        // selected it ends on B.
                        if (isSelected || activity.leanbackFocus == null) activity.leanbackFocus = this
                        onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
                            if (hasFocus) {
                                // Focusing a tab scrolls the strip so that tab starts 14dp from
                                // the visible left edge.
                                playlistScroll.smoothScrollTo(v.left - LayoutFactory.applyDimension(activity, TypedValue.COMPLEX_UNIT_DIP, 14).toInt(), 0)
                            }
                        }
                        setOnKeyListener(NavigationKeyListener(activity, playlistRowNew, index, 4))
                    }
                    setOnClickListener(FourSlotClickHandler(activity, playlistId, playlistRowNew, this, 14))
                }
                playlistRowNew.addView(btn)
            }
        }

        // Text already in the field when setup ends is searched; blank text shows discover
        // instead.
        val queryValue = activity.searchInput.text?.toString().orEmpty()
        if (queryValue.isBlank()) {
            activity.resetToDiscover()
        } else {
            activity.scheduleSearch(queryValue, immediate = false)
        }
        // load suspends while playlists load, so card focus is enabled here only if the activity
        // has already reached RESUMED when setup finishes.
        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            activity.homeAdapter.setFocusEnabled(true)
        }
    }
}
