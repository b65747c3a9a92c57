/*
 * Shows the saved add-on library titles as a grid with media-type, genre and sort filters, and its
 * companion stores the sort and genre choices in preferences. The full list lives in cached.
 * applyFilters runs it through LibraryQuery and pushes only the changed rows into the adapter with
 * DiffUtil, and restoreFocus moves the grid back to the last remembered title. Loading runs as one
 * cancellable job started from observeLibrary, and a TraktSyncCache listener is held only between
 * onStart and onStop. onCreate passes the rest of setup to ParentalGate as a callback, and
 * resume-time loading and selectionHeld handling run only in TV mode.
 */
package tv.mitalin.iptv.ui.addon

import app.addon.ui.AddonLibraryAdapter
import app.addon.ui.AddonLibraryClickListener
import app.addon.ui.AddonLibraryListLoader
import app.addon.ui.AddonLibraryAccountSync
import app.addon.ui.AddonLibrarySetupLambda
import app.addon.ui.ItemDiffCallback
import app.addon.ui.LibraryScrollTask
import app.host.HostActivity
import app.dialog.ParentalGate
import androidx.core.view.ViewCompat
import app.tracking.TraktSync
import app.tracking.TraktSyncCache
import app.ui.AppearanceHelper as ThemeManager

import android.app.UiModeManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.LibraryQuery
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.util.DisplayHelper

class AddonLibraryActivity : HostActivity() {

    companion object {
        /**
         * Fallback grid position used when no focus is remembered, or after a filter change clears
         * it.
         */
        private const val DEFAULT_INDEX = 0

        /** Keeps the chosen sort (an index of LibraryQuery.sortLabels) in the library's view prefs. */
        fun saveSortMode(prefs: SharedPreferences, sortMode: Int) {
            prefs.edit().putInt("sort", sortMode).apply()
        }

        /** Keeps the chosen genre in the library's view prefs; null forgets it. */
        fun saveGenre(prefs: SharedPreferences, genre: String?) {
            if (genre == null) prefs.edit().remove("genre").apply() else prefs.edit().putString("genre", genre).apply()
        }

        /** True for series-like content types. */
        fun isSeriesLike(type: String) =
            type.lowercase() in setOf("series", "tv", "anime")
    }

    /**
     * Read from the launch intent in onCreate, and picks the ParentalGate section ("servers" or
     * "addons") that guards this screen.
     */
    var serverMode = false
    /**
     * Keeps onStart from adding the Trakt listener twice and onStop from removing it when it was
     * never added.
     */
    var listenerRegistered = false
    /**
     * When false, dispatchKeyEvent, onPause and onResume skip their TV-only work.
     */
    var isTvMode = false

    lateinit var recycler: RecyclerView
    lateinit var textEmpty: TextView
    lateinit var buttonAll: TextView
    lateinit var buttonMovies: TextView
    lateinit var buttonSeries: TextView
    lateinit var buttonSort: TextView
    lateinit var buttonGenre: TextView
    lateinit var adapter: AddonLibraryAdapter

    /**
     * The full unfiltered library. applyFilters always filters from this, never from
     * adapter.items, so switching back to a wider filter brings hidden titles back.
     */
    var cached: List<AddonLibraryEntity> = emptyList()
    /** The saved titles the filters choose from. */
    val entries: List<AddonLibraryEntity> get() = cached
    /**
     * setFilter highlights a button only for "all", "movie" or "series".
     */
    var mediaFilter = "all"
    var sortMode = 0
    var genre: String? = null

    /**
     * Kept so observeLibrary can cancel a load that is still running before it starts another, so
     * only one load runs at a time.
     */
    var loadJob: Job? = null
    // Cleared by any key press other than D-pad down, and on pause.
    var selectionHeld = false

    var pendingRestore = false
    // The grid content id we last confirmed the user was pointing at.
    var focusedContentId: String? = null
    /**
     * Used by restoreFocus when focusedContentId is null or no longer in the list, and clamped
     * into range there.
     */
    var focusedIndex = DEFAULT_INDEX

    var headerView: View? = null
    // Guards the one-time root padding in applyTvLayout().
    var paddingApplied = false

    /**
     * Outside TV mode every key passes straight through. In TV mode only key-down events are
     * checked, and every event still reaches the default dispatch, so this never consumes a key.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!isTvMode) return super.dispatchKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
            selectionHeld = false
        }
        return super.dispatchKeyEvent(event)
    }

    /** Adapts the screen to touch devices: back arrow, compact filter buttons and grid span. */
    fun applyTvLayout() {
        // Returns at once on a television, so everything below changes the screen only on other
        // devices.
        if (DisplayHelper.isTelevision(this)) return
        DisplayHelper.applyContentInsets(this, true)
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return
        // Clears the content frame's padding; the inner root below gets padding and insets
        // instead.
        content.setPadding(0, 0, 0, 0)
        DisplayHelper.disableTouchFocusRecursive(content)
        DisplayHelper.disableFocusInRecyclerView(recycler)
        val wide = DisplayHelper.isWideLayout(this)
        val filterRow = buttonAll.parent as? LinearLayout
        if (filterRow != null) {
            // Spacers in the filter row are visible only on wide layouts and set to GONE
            // otherwise, so on narrow screens the buttons sit close together.
            findViewById<View>(R.id.library_wide_spacer)?.visibility = if (wide) View.VISIBLE else View.GONE
            for (index in 0 until filterRow.childCount) {
                val child = filterRow.getChildAt(index)
                if (child is Space) child.visibility = if (wide) View.VISIBLE else View.GONE
            }
            // The tag check adds the back arrow only once, because this method runs again on every
            // non-TV configuration change.
            if (filterRow.findViewWithTag<View>("mobile_lib_back") == null) {
                val density = resources.displayMetrics.density
                val back = TextView(this)
                back.tag = "mobile_lib_back"
                back.text = "\u2190"
                back.textSize = 20f
                back.typeface = Typeface.DEFAULT_BOLD
                back.setTextColor(Color.WHITE)
                back.gravity = Gravity.CENTER
                val vertical = (4 * density).toInt()
                back.setPadding((6 * density).toInt(), vertical, (14 * density).toInt(), vertical)
                back.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                back.isFocusable = true
                // Focusable for D-pad use but not focusable in touch mode, so one tap fires the
                // click instead of first taking focus.
                back.isFocusableInTouchMode = false
                back.isClickable = true
                back.setOnClickListener(AddonLibraryClickListener(this, 0))
                // Index 0 puts the arrow before every filter button.
                filterRow.addView(back, 0)
            }
        }
        val density = resources.displayMetrics.density
        for (button in listOf(buttonAll, buttonMovies, buttonSeries)) {
            button.minWidth = 0
            val params = button.layoutParams as? LinearLayout.LayoutParams
            if (params != null) {
                // Sizes are dp scaled by density. For example, at density 2.0 each button is 76 px
                // tall with a 12 px start margin and 24 px side padding.
                params.height = (38 * density).toInt()
                params.marginStart = (6 * density).toInt()
                button.layoutParams = params
            }
            val horizontal = (12 * density).toInt()
            button.setPadding(horizontal, 0, horizontal, 0)
        }
        // The root is the first child of the content frame's first child. If the layout has no
        // such view, both the padding and the insets request are skipped.
        val root = (content.getChildAt(0) as? ViewGroup)?.getChildAt(0)
        // Padded only on the first call; later calls only request insets again.
        if (!paddingApplied && root != null) {
            paddingApplied = true
            val horizontal = (14 * density).toInt()
            root.setPadding(horizontal, (12 * density).toInt(), horizontal, (24 * density).toInt())
            DisplayHelper.applyInsetPadding(true, true, root)
        }
        if (root != null) {
            ViewCompat.requestApplyInsets(root)
        }
        // The span is worked out again on each call and given to both the layout manager and the
        // adapter. Then every row is rebound so the grid uses it.
        val span = DisplayHelper.gridSpanCount(this, 0, 6)
        (recycler.layoutManager as? GridLayoutManager)?.spanCount = span
        adapter.spanCount = span
        adapter.notifyDataSetChanged()
    }

    /**
     * Rebuilds the visible list from cached and the three filters, then updates the button labels,
     * the grid and the empty message. reset scrolls to the top.
     */
    fun applyFilters(reset: Boolean) {
        // Drop the genre selection if it's no longer valid for this library.
        if (genre != null && cached.isNotEmpty() && genre !in LibraryQuery.genres(cached)) {
            // Checked only when cached is non-empty, so an empty list does not wipe the saved
            // genre. Example: saved genre "Drama" with titles only in "Action" sets genre to null
            // and removes it from prefs.
            genre = null
            getSharedPreferences("addon_library_view", MODE_PRIVATE)
                .edit().remove("genre").apply()
        }
        val filtered = LibraryQuery.apply(cached, mediaFilter, genre, sortMode)
        // The sort button always reads "Sort". The genre button shows the chosen genre, or "Genre"
        // when none is chosen.
        buttonSort.text  = "Sort"
        buttonGenre.text = genre ?: "Genre"

        val oldItems = adapter.items
        // Depends on list equality: an equal result skips the diff. Otherwise the items are
        // swapped in before dispatching, so the adapter sees the new list when DiffUtil notifies
        // only the changed rows.
        if (oldItems != filtered) {
            val diff = ItemDiffCallback(oldItems, filtered, 1)
            val result = DiffUtil.calculateDiff(diff)
            adapter.items = filtered
            result.dispatchUpdatesTo(adapter)
        }

        // Scrolls only when the caller asks and there is a row to scroll to.
        if (reset && filtered.isNotEmpty()) recycler.scrollToPosition(0)

        textEmpty.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
        // An empty library gets the library_empty string; titles hidden only by the filters get
        // the filter message.
        textEmpty.text = if (cached.isEmpty()) getString(R.string.library_empty)
        else "No saved titles match these filters."
    }

    /** Shows the saved titles again with the current sort and genre, from the top. */
    fun refreshLibrary() = applyFilters(true)

    /** Restarts the library load, cancelling any previous one. */
    fun observeLibrary() {
        loadJob?.cancel()
        // Runs in lifecycleScope, so the load is also cancelled when the activity is destroyed.
        loadJob = lifecycleScope.launch { AddonLibraryListLoader(this@AddonLibraryActivity).load() }
    }

    /**
     * onStart adds this same instance and onStop removes it, so it must stay one object for the
     * activity's life.
     */
    val libraryListener = AddonLibrarySetupLambda(this, 2)

    /** Moves the grid back to the focused title, falling back to the last index. */
    fun restoreFocus() {
        val list = adapter.items
        // An empty grid has nothing to focus, and the remembered focus is left unchanged.
        if (list.isEmpty()) {
            return
        }

        // Tries the remembered content id first. If it is null or no longer listed, it uses
        // focusedIndex clamped into range. Example: the id is gone, focusedIndex is 12 and there
        // are five items, which gives idx 4.
        val idx = focusedContentId
            ?.let { id -> list.indexOfFirst { it.contentId == id } }
            ?.takeIf { it >= 0 }
            ?: focusedIndex.coerceIn(0, list.lastIndex)

        // Stores the chosen index and its id, so the next restore starts from what is focused now.
        focusedIndex = idx
        focusedContentId = list.getOrNull(idx)?.contentId

        val row = 1
        // Scrolls only when the target row is not bound yet, and a span below 1 counts as 1.
        // Example: idx 13 with span 6 is row 2, so position 12 scrolls to the top edge. A non-grid
        // layout manager just scrolls to idx.
        if (recycler.findViewHolderForAdapterPosition(idx) == null) {
            val span = adapter.spanCount.takeIf { it >= 1 } ?: row
            val scrollRow = idx / span
            recycler.layoutManager.let { it as? GridLayoutManager }?.let { lm ->
                lm.scrollToPositionWithOffset(scrollRow * span, 0)
            } ?: recycler.scrollToPosition(idx)
        }
        // Posted to the view's message queue, so LibraryScrollTask runs after this method returns,
        // not inside it.
        recycler.post(LibraryScrollTask(this, idx, row))
    }

    /** Selects a media filter and refreshes the grid. */
    fun setFilter(value: String, resetScroll: Boolean) {
        val previous = mediaFilter
        mediaFilter = value
        // Each button is selected only for its own value, so any other value leaves all three
        // unselected.
        buttonAll.isSelected = value == "all"
        buttonMovies.isSelected = value == "movie"
        buttonSeries.isSelected = value == "series"
        if (previous != value && resetScroll) {
            // Clear the saved focus so restoreFocus() doesn't scroll to a stale
            // position from the previous filter's data.
            focusedContentId = null
            focusedIndex = DEFAULT_INDEX
        }
        // Scrolls to the top only when the filter really changed and the caller asked for it.
        // Choosing the same filter again keeps the position.
        applyFilters(reset = resetScroll && previous != value)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val uiMgr = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        // Counts as TV if the UI mode is television or the device reports the leanback or
        // television feature. Only non-TV devices run the layout again, and only once setup has
        // created the recycler.
        val isTv = uiMgr?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            packageManager.hasSystemFeature("android.hardware.type.television")
        if (!isTv && ::recycler.isInitialized) applyTvLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in effect before any view is
        // created.
        ThemeManager.applyTheme(this, ThemeManager.load(this).theme)
        super.onCreate(savedInstanceState)
        // A missing intent or a missing extra both give false.
        serverMode = intent?.getBooleanExtra("extra_server_mode", false) == true
        if (DisplayHelper.isBigScreen(this)) {
            DisplayHelper.applyContentInsets(this, true)
        }
        val section = if (serverMode) "servers" else "addons"
        // The rest of setup runs in the callback given to ParentalGate.checkAccess for the chosen
        // section.
        ParentalGate.checkAccess(this, section) { AddonLibrarySetupLambda(this, 1).invoke() }
    }

    override fun onPause() {
        if (isTvMode) selectionHeld = false
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Outside TV mode, nothing below runs on resume.
        if (!isTvMode) return
        observeLibrary()
        // Starts a Trakt sync for the stored active profile, using "Default" when none is stored.
        // The account library then loads in its own coroutine.
        val profile = getSharedPreferences("profile_prefs", MODE_PRIVATE)
            .getString("active_profile", "Default")
        TraktSync.startSync(this, profile ?: "Default", false)
        lifecycleScope.launch { AddonLibraryAccountSync(this@AddonLibraryActivity).loadLibrary() }
    }

    override fun onStart() {
        super.onStart()
        if (!listenerRegistered) {
            TraktSyncCache.listeners.add(libraryListener)
            listenerRegistered = true
        }
    }

    override fun onStop() {
        if (listenerRegistered) {
            TraktSyncCache.removeListener(libraryListener)
            listenerRegistered = false
        }
        super.onStop()
    }
}
