/*
 * Shows the user's saved titles as a grid of poster cards that can be filtered to all titles,
 * movies only or series only. loadLibrary reads every saved entry from the database on an IO
 * thread into allItems. refreshList filters those entries by the filter string and maps each to a
 * MovieItem or ShowItem for VodGridAdapter. Opening a title sets needsReload so that onResume
 * reloads the list on return. selectedItemId and selectedIndex drive scrollToSelected, which
 * brings the chosen card's row into view and posts a focus task.
 */
package tv.mitalin.iptv.ui.vod


import app.addon.ui.RowFocusRunnable

import app.ui.AppearanceHelper

import app.dialog.ParentalGate

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.vod.VodLibrarySetup
import app.vod.removeFromLibrary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import app.vod.VodGridAdapter
import app.vod.MovieItem
import app.vod.ShowItem

import app.host.HostActivity

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.util.DisplayHelper

/** User's VOD library from MyListEntity — filterable Movies / Series tabs */
class VodLibraryActivity : HostActivity() {

    lateinit var buttonMovies: TextView
    lateinit var buttonSeries: TextView
    lateinit var buttonAll: TextView
    lateinit var recycler: RecyclerView
    lateinit var textEmpty: TextView
    lateinit var adapter: VodGridAdapter
    /**
     * Set when a detail screen is opened; onResume reloads the library only while this is true.
     */
    var needsReload = false
    /**
     * Holds the running load so a new loadLibrary call cancels the previous one before it can
     * overwrite allItems.
     */
    var loadJob: Job? = null
    var loadedOnce = false
    var selectedItemId: String? = null
    /**
     * Fallback position used by scrollToSelected when selectedItemId is null or no longer in the
     * list.
     */
    var selectedIndex = DEFAULT_INDEX
    var lastFocusedView: View? = null
    var headerPaddingApplied = false
    var layoutInflated = false

    var allItems: List<MyListEntity> = emptyList()
    /** Current tab filter: "all", "vod", "series" */
    private var filter = "all"

    /**
     * Recomputed on every read, so it follows the current window width after a configuration
     * change.
     */
    private val colCount: Int get() = DisplayHelper.computeColumnCount(this, 0, 6)

    companion object {
        const val DEFAULT_INDEX = 0
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTvDevice = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        // The isInitialized check keeps a configuration change that arrives before the grid exists
        // from touching unassigned views.
        if (!isTvDevice && ::recycler.isInitialized) {
            applyWindowInsets()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that it is in place when the window and
        // views are created.
        val appearance = AppearanceHelper.loadAppearance(this)
        AppearanceHelper.applyTheme(this, appearance.theme)
        super.onCreate(savedInstanceState)

        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, true)
        }
        // Screen setup runs only inside the callback that ParentalGate.checkAccess receives for
        // the "vod" section.
        ParentalGate.checkAccess(this, "vod") { VodLibrarySetup(this, 1) }
    }

    override fun onResume() {
        super.onResume()

        if (!needsReload) return
        loadLibrary()
    }


    fun applyWindowInsets() {
        // Only non-TV layouts are adjusted. The content padding is reset to zero before bottom and
        // grid insets are applied, so repeated calls do not accumulate padding.
        if (DisplayHelper.isTv(this)) return
        DisplayHelper.applyContentInsets(this, true)
        val content = findViewById<ViewGroup>(android.R.id.content) ?: return
        content.setPadding(0, 0, 0, 0)

        DisplayHelper.applyBottomInsets(content)
        DisplayHelper.applyGridInsets(recycler)

        // Wide layouts show the bottom logo and Space spacers; narrow layouts hide them to save
        // width.
        val showNavButtons = DisplayHelper.isWideLayout(this)
        (buttonAll.parent as? LinearLayout)?.let { bottomBar ->
            findViewById<View>(R.id.logoBottom)?.let { logo ->
                logo.visibility = if (showNavButtons) View.VISIBLE else View.GONE
            }
            for (i in 0 until bottomBar.childCount) {
                val child = bottomBar.getChildAt(i)
                if (child is Space) {
                    child.visibility = if (showNavButtons) View.VISIBLE else View.GONE
                }
            }

            // The tag lookup prevents repeated calls, one per configuration change, from adding a
            // second back arrow; it is inserted as the bar's first child.
            if (bottomBar.findViewWithTag<View>("mobile_lib_back") == null) {
                val d = resources.displayMetrics.density
                val backBtn = TextView(this).apply {
                    tag = "mobile_lib_back"
                    text = "←"
                    textSize = 20f
                    typeface = Typeface.DEFAULT_BOLD
                    setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER
                    setPadding((6*d).toInt(), (4*d).toInt(), (14*d).toInt(), (4*d).toInt())
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    // The arrow can take key focus but not touch-mode focus, so tapping it
                    // finishes the activity at once.
                    isFocusable = true; isFocusableInTouchMode = false; isClickable = true
                    setOnClickListener { finish() }
                }
                bottomBar.addView(backBtn, 0)
            }
        }

        // Compact filter buttons
        val d = resources.displayMetrics.density
        // Each filter button gets 38dp height, a 6dp start margin and 12dp side padding; at
        // density 2 that is 76px, 12px and 24px.
        for (btn in listOf(buttonAll, buttonMovies, buttonSeries)) {
            btn.minWidth = 0
            (btn.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                lp.height = (38*d).toInt()
                lp.marginStart = (6*d).toInt()
                btn.layoutParams = lp
            }
            (12*d).toInt().let { ph -> btn.setPadding(ph, 0, ph, 0) }
        }

        // Top bar padding, applied once
        (content.getChildAt(0) as? ViewGroup)?.getChildAt(0)?.let { topBar ->
            if (!headerPaddingApplied) {
                // The padding is set only the first time, but disableTouchFocusRecursive runs on every call.
                headerPaddingApplied = true
                val hPad = (14*d).toInt(); val vPad = (12*d).toInt()
                topBar.setPadding(hPad, vPad, hPad, (24*d).toInt())
                DisplayHelper.applySystemBarPadding(true, true, topBar)
            }
            DisplayHelper.disableTouchFocusRecursive(topBar)
        }

        // Update grid columns
        val columns = colCount
        (recycler.layoutManager as? GridLayoutManager)?.spanCount = columns
        // After the span count changes, the adapter recomputes its card size from the attached
        // RecyclerView and rebinds every item.
        adapter.recyclerView?.let { rv ->
            adapter.updateLayoutSize(rv); adapter.notifyDataSetChanged()
        }
    }

    fun refreshList(scrollToTop: Boolean) {
        // Both "vod" and "vod_movie" count as movies, and both "series" and "vod_series" count as
        // series; any other filter value shows every entry.
        val filtered = when (filter) {
            "vod" -> allItems.filter { it.kind == "vod" || it.kind == "vod_movie" }
            "series" -> allItems.filter { it.kind == "series" || it.kind == "vod_series" }
            else -> allItems
        }
        // Every kind other than the two series kinds, unknown ones included, becomes a MovieItem
        // with an "mp4" extension; fields the library row lacks are left as empty strings.
        val items = filtered.map { entity ->
            if (entity.kind == "series" || entity.kind == "vod_series") {
                ShowItem(
                    SeriesItem(
                        entity.itemId,
                        entity.title,
                        entity.posterUrl,
                        "",
                        ""
                    ),
                    entity.playlistId
                )
            } else {
                MovieItem(
                    VodStream(
                        entity.itemId,
                        entity.title,
                        entity.posterUrl,
                        "",
                        "mp4"
                    ),
                    entity.playlistId
                )
            }
        }
        adapter.submitList(items)
        // The list only scrolls when the caller asks and there is a first item to scroll to.
        if (scrollToTop && items.isNotEmpty()) {
            recycler.scrollToPosition(0)
        }
        // The empty message follows the filtered result, so an empty tab shows it even when other
        // tabs have entries.
        textEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Loads the library; the first load of the screen. */
    fun loadItems() = loadLibrary()

    /** Opens the detail page of a library title. */
    fun openItem(item: app.vod.ContentItem) {
        // Movie and series cards open different detail screens with their own id extra; any other
        // ContentItem type returns without navigating.
        val intent = when (item) {
            is MovieItem -> android.content.Intent(this, VodDetailActivity::class.java)
                .putExtra("extra_stream_id", item.vod.vodId)
                .putExtra("extra_name", item.vod.name)
                .putExtra("extra_poster", item.vod.posterUrl)
                .putExtra("extra_playlist_id", item.playlistId)
            is ShowItem -> android.content.Intent(this, SeriesDetailActivity::class.java)
                .putExtra("extra_series_id", item.series.seriesId)
                .putExtra("extra_name", item.series.name)
                .putExtra("extra_poster", item.series.posterUrl)
                .putExtra("extra_playlist_id", item.playlistId)
            else -> return
        }
        // Returning from the detail screen will reload the library, so library changes made there
        // show up.
        needsReload = true
        startActivity(intent)
    }

    /** Removes a title from the library and shows the list without it. */
    fun removeLibraryEntry(item: app.vod.ContentItem) {
        lifecycleScope.launch {
            // The deletion runs on an IO thread inside lifecycleScope and is cancelled with it if
            // the activity is destroyed.
            withContext(Dispatchers.IO) { removeFromLibrary(this@VodLibraryActivity, item) }
        }
    }

    fun loadLibrary() {
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            // The database read runs on IO; the assignment and the refresh run back on the main
            // thread because the coroutine was launched on lifecycleScope.
            allItems = withContext(Dispatchers.IO) { AppDatabase.getInstance(this@VodLibraryActivity).myListDao().getAll() }
            loadedOnce = true
            refreshList(scrollToTop = true)
        }
    }

    /** Focuses the first card, scrolling it into view first. */
    fun focusFirstItem() {
        recycler.scrollToPosition(0)
        // Posting waits for the layout triggered by the scroll; if position 0 still has no holder
        // by then, no view is focused.
        recycler.post { recycler.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
    }

    fun scrollToSelected() {
        val items = adapter.items
        if (items.isEmpty()) return

        // Falls back to 6 columns when the layout manager is not a GridLayoutManager, and to 1
        // when the span is below 1, so the row math below never divides by zero.
        val spanCount = (recycler.layoutManager as? GridLayoutManager)?.spanCount ?: 6
        val spanCountOrDefault = if (spanCount < 1) 1 else spanCount
        // A stored id wins when it is still in the list; otherwise selectedIndex is clamped, e.g.
        // 20 with 12 items becomes 11.
        val resolvedIndex = selectedItemId
            ?.let { id -> items.indexOfFirst { VodGridAdapter.itemKey(it) == id }.takeIf { it >= 0 } }
            ?: selectedIndex.coerceIn(0, items.size - 1)
        selectedIndex = resolvedIndex
        selectedItemId = items.getOrNull(resolvedIndex)?.let { VodGridAdapter.itemKey(it) }

        // Only an unbound card needs scrolling: its row's first position is placed at the top,
        // e.g. index 13 with 6 columns gives row 2 and position 12.
        if (recycler.findViewHolderForAdapterPosition(resolvedIndex) == null) {
            val row = resolvedIndex / spanCountOrDefault
            val topPosition = row * spanCountOrDefault
            val positioned = (recycler.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(
                topPosition,
                0
            ) != null
            if (!positioned) {
                recycler.scrollToPosition(resolvedIndex)
            }
        }

        // Focus is requested in a posted runnable so the scroll above has been laid out before it
        // runs.
        recycler.post(RowFocusRunnable(resolvedIndex, spanCountOrDefault, 3, this))
    }


    fun setFilter(newFilter: String) {
        // Selection is reset and the list scrolls to the top only when the tab actually changes;
        // choosing the current tab again just re-filters in place.
        val changed = filter != newFilter
        filter = newFilter
        buttonAll.isSelected = filter == "all"
        buttonMovies.isSelected = filter == "vod"
        buttonSeries.isSelected = filter == "series"
        if (changed) {
            selectedItemId = null
            selectedIndex = DEFAULT_INDEX
            adapter.selectedPosition = 0
        }
        refreshList(scrollToTop = changed)
    }

}
