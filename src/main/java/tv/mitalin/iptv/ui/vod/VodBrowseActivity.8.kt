package tv.mitalin.iptv.ui.vod

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import channels.ChannelListAdapter
import app.addon.ui.CardRowAdapter
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.PlaylistEntity
import app.vod.ContentItem
import app.vod.VodGridAdapter

class VodBrowseActivity : HostActivity() {

    // Top-level tabs
    var contentType    = "movies"      // "movies" | "series"
    // ── Views ─────────────────────────────────────────────────────────────
    lateinit var headerText:         TextView
    lateinit var emptyState:         LinearLayout
    lateinit var detailsPanel:       LinearLayout

    // Browse grid
    lateinit var recyclerFullGrid:   RecyclerView
    lateinit var fullGridAdapter:    VodGridAdapter

    lateinit var recyclerRows:       RecyclerView
    lateinit var homeAdapter:        CardRowAdapter
    var focusPosition    = 0   // id of the view to refocus, 0 for none

    lateinit var railContainer:      LinearLayout
    lateinit var dimOverlay:         View
    lateinit var genreView:          TextView
    lateinit var descriptionView:    TextView

    lateinit var channelAdapter:     ChannelListAdapter

    var detailsCache:    ContentItem? = null

    var isLoadingRows    = false

    var gridVisible   = false  // true when browse grid is shown

    // ── Focus ─────────────────────────────────────────────────────────────

    fun updateTabSelection() {
        findViewById<View>(R.id.tabMovies).isSelected = contentType == "movies"
        findViewById<View>(R.id.tabSeries).isSelected = contentType == "series"
    }


    fun hasContent() =
        gridVisible || (emptyState.visibility != View.VISIBLE && homeAdapter.rows.isNotEmpty())

    /** Focuses the first item of the full grid, retrying while it is not laid out yet. */
    fun focusGridItem(retries: Int) {
        // Also stops pending retries once the grid is hidden or rows start loading.
        if (!gridVisible || isLoadingRows) return
        (recyclerFullGrid.layoutManager as? GridLayoutManager)?.w1(0, 0)
        val holder = recyclerFullGrid.I(0)
        if (holder != null) { holder.itemView.requestFocus(); return }
        // Retries every 24 ms while the first cell has no holder yet; with retries = 5 it gives up
        // after about 120 ms and leaves focus where it is.
        if (retries > 0) recyclerFullGrid.postDelayed(
            { focusGridItem(retries - 1) },
            24L
        )
    }

    fun restoreFocus() {
        updateRailFocus()
        val defaultId = if (contentType == "series") R.id.tabSeries else R.id.tabMovies
        // The saved id is used only if that view exists, is visible and focusable; otherwise focus
        // falls back to the current tab.
        focusPosition.takeIf { it != 0 }
            ?.let { findViewById<View>(it) }
            ?.let { if (it.visibility == View.VISIBLE && it.isFocusable) it else null }
            ?.requestFocus()
            ?: findViewById<View>(defaultId).requestFocus()
    }

    fun collapseRail() {
        isLoadingRows = false
        dimOverlay.isGone = true
        railContainer.isGone = true
        val railParams = railContainer.layoutParams
        // Resets the rail to 56 dp even while hidden, so it reopens collapsed.
        railParams.width = dpToPx(56f)
        railContainer.layoutParams = railParams
        val contentArea = findViewById<LinearLayout>(R.id.contentArea)
        // The cast requires contentArea's parent to be a FrameLayout.
        val contentParams = contentArea.layoutParams as FrameLayout.LayoutParams
        contentParams.marginStart = 0
        contentArea.layoutParams = contentParams

        if (!gridVisible) {
            // Row focus is re-enabled only without the grid, so the hidden rows cannot take focus
            // from it.
            recyclerRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            homeAdapter.setFocusEnabled(true)
        }
    }

    val isSeriesEntity get() = currentPlaylist()?.type == 3
}
