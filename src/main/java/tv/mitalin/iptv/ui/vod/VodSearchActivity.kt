/*
 * Runs a TV search screen for VOD titles and shows the results as a "Movies" row and a "Series"
 * row, or shows a discover filter bar while the query is blank. Typed queries go through
 * scheduleSearch, which delays each one briefly. The delayed query reaches search, which starts a
 * coroutine in job. applySearchResults drops results for a stale query or playlist, then groups
 * the rest into rows on homeAdapter. pendingSearch, job, playlistId and discoverSection are shared
 * by these paths, and each new search or reset cancels the previous one first. The lifecycle
 * overrides do their extra work only when tvMode is true, since they use the lateinit views.
 */
package tv.mitalin.iptv.ui.vod

import app.host.HostActivity

import app.dispatch.DispatchingCallback

import app.addon.ui.BrowseRow
import app.addon.ui.CatalogItem
import app.addon.ui.CardRowAdapter
import app.addon.ui.DiscoverFilterBar

import app.ui.AppearanceHelper
import app.ui.VoiceSearchUtil

import app.search.DispatchAction

import app.dialog.ParentalGate

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import app.vod.VodSearchResetTask
import app.vod.SearchResultHandler
import app.vod.SearchScrollAction
import app.vod.searchLoader
import app.vod.searchVod

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.Movie
import tv.mitalin.iptv.data.SeriesEntry
import tv.mitalin.iptv.data.StalkerItem
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ItemCacheRepository
import tv.mitalin.iptv.data.fetchDiscoverPage
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.util.DisplayHelper

class VodSearchActivity : HostActivity() {
    /**
     * Runs on the main thread so that delayed searches posted here can touch views and be removed
     * by handler.removeCallbacks.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the last search posted to handler so that the next query, setQuery or onDestroy can
     * remove it before it runs.
     */
    var pendingSearch: Runnable? = null
    /**
     * A null value means no playlist filter, so every playlist is searched and results from all
     * playlists are accepted.
     */
    var playlistId: Long? = null
    var tvMode = false

    lateinit var searchInput: EditText
    lateinit var clearIcon: ImageView
    lateinit var textStatus: TextView
    lateinit var recycler: RecyclerView
    lateinit var discoverContainer: FrameLayout
    var discoverSection: DiscoverFilterBar? = null
    lateinit var homeAdapter: CardRowAdapter
    lateinit var layout: AddonLayoutStore
    var playlists: List<PlaylistEntity> = emptyList()
    lateinit var searchService: ItemCacheRepository
    /**
     * Holds the coroutine of the current search. Each new search, each reset and onDestroy cancel
     * it, so an older query's work stops.
     */
    var job: Job? = null
    var leanbackFocus: View? = null
    var preferredFocus: View? = null

    /**
     * Registered as a field so that registration happens during construction, before the activity
     * starts, as registerForActivityResult requires.
     */
    val speechLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { DispatchingCallback(21, this).onActivityResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The stored theme is applied before super.onCreate so that it takes effect before any
        // views are created.
        val theme = AppearanceHelper.loadAppearance(this).theme
        AppearanceHelper.applyTheme(this, theme)
        super.onCreate(savedInstanceState)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, true)
        }
        // The savedInstanceState is handed on to the callback that ParentalGate.checkAccess
        // receives for "vod".
        ParentalGate.checkAccess(this, "vod") { DispatchAction(this, 20, savedInstanceState).invoke() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isNotTelevision(this)) {
            DisplayHelper.applyContentInsets(this, true)
        }
        // Discover columns are recomputed only in TV mode and only if the section exists.
        if (tvMode) {
            discoverSection?.updateColumns()
        }
    }

    override fun onResume() {
        if (!tvMode) {
            super.onResume()
            return
        }
        super.onResume()
        // The layout store is read again on every resume, so changes to card settings appear when
        // the screen returns to the front.
        applyLayoutSettings()
        homeAdapter.setFocusEnabled(true)
        // A blank query shows the discover view instead of refocusing old result rows.
        if (searchInput.text?.toString()?.trim().isNullOrEmpty()) {
            resetToDiscover()
            return
        }
        // If another view such as the search field holds focus, that focus is kept. The selected
        // card is refocused only when the recycler had focus or nothing did.
        if (!recycler.hasFocus() && currentFocus != null) return
        if (recycler.visibility == View.VISIBLE && homeAdapter.rows.isNotEmpty()) {
            homeAdapter.refocusSelected()
        }
    }

    override fun onPause() {
        if (!tvMode) {
            super.onPause()
            return
        }
        // Cards stop taking focus while the screen is paused; onResume turns this back on.
        homeAdapter.setFocusEnabled(false)
        super.onPause()
    }

    override fun onDestroy() {
        if (!tvMode) {
            super.onDestroy()
            return
        }
        // The pending runnable, the job and the discover section are all cleared before super so
        // that no delayed search or loader runs against a destroyed activity.
        pendingSearch?.let(handler::removeCallbacks)
        job?.cancel()
        discoverSection?.release()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // A Bundle long cannot be null, so the no-filter state is stored as 0L.
        if (tvMode) outState.putLong("vod_search_playlist_id", playlistId ?: 0L)
        super.onSaveInstanceState(outState)
    }

    /**
     * Only the key-down of the search or voice-assist key opens voice search and is consumed.
     * Key-up events and other keys go on to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = if (tvMode && event.action == KeyEvent.ACTION_DOWN && (event.keyCode == KeyEvent.KEYCODE_SEARCH || event.keyCode == KeyEvent.KEYCODE_VOICE_ASSIST)) {
        openVoiceSearch()
        true
    } else super.dispatchKeyEvent(event)

    /**
     * Returns true when back was consumed. In the discover view, back is consumed only if the
     * filter bar took focus. In the results view with rows, a reset task is posted. Otherwise
     * false leaves back to the caller.
     */
    fun handleBack(): Boolean {
        if (discoverContainer.visibility == View.VISIBLE) {
            if (discoverSection?.requestFilterFocus() == true) return true
        } else if (recycler.visibility == View.VISIBLE && homeAdapter.rows.isNotEmpty()) {
            recycler.post(VodSearchResetTask(this, 0))
            return true
        }
        return false
    }

    /**
     * preferredFocus, when set, takes the place of the search field as the focus target.
     */
    fun requestSearchFocus(): Boolean = (preferredFocus ?: searchInput).requestFocus()

    // Moves focus to the playlist row, only on TV devices while that row is shown.
    fun requestLeanbackFocus(): Boolean {
        // The device counts as a TV if any one holds: the television UI mode, the leanback feature
        // or the television feature.
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTelevision = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (!isTelevision) return false
        // isShown also requires every ancestor to be visible. A null leanbackFocus gives false.
        return findViewById<HorizontalScrollView>(R.id.playlistScroll).isShown && leanbackFocus?.requestFocus() == true
    }

    /**
     * Each call removes the previous delayed search and cancels the running job. So typing "a",
     * "ab", "abc" within 200 ms runs only search("abc"). A blank or whitespace query goes to the
     * discover view instead.
     */
    fun scheduleSearch(query: String, immediate: Boolean) {
        pendingSearch?.let(handler::removeCallbacks)
        job?.cancel()
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            resetToDiscover()
            return
        }
        val task = Runnable { search(trimmed) }
        pendingSearch = task
        // When immediate, the search runs synchronously in this call, but pendingSearch still
        // points at the task.
        if (immediate) task.run() else handler.postDelayed(task, 200L)
    }

    /**
     * Switches from the discover view to the results view and shows a searching status until
     * results arrive.
     */
    fun search(query: String) {
        job?.cancel()
        discoverSection?.release()
        discoverContainer.visibility = View.GONE
        textStatus.visibility = View.VISIBLE
        recycler.visibility = View.VISIBLE
        textStatus.text = "Searching \"$query\"..."
        val playlistId = this.playlistId
        // Stalker mode needs both a selected playlist and a matching entry of type 3 in playlists.
        // With no filter, or with no matching entry, it is false.
        val isStalker = playlistId != null && playlists.firstOrNull { it.id == playlistId }?.type == 3
        job = lifecycleScope.launch { searchVod(query, playlistId, isStalker) }
    }

    fun openDetail(preview: MetaPreview, playlistId: Long?) {
        // The playlist id comes from the argument, or else from preview.background parsed as a
        // Long. If neither gives one, nothing opens.
        val id = playlistId ?: preview.background?.toLongOrNull() ?: return
        // While the screen is filtered to one playlist, items that resolve to another playlist are
        // ignored.
        if (this.playlistId != null && this.playlistId != id) return

        val isSeries = preview.type == "series"
        // The cache key joins the playlist id, the series flag and the preview id, for example
        // "5:true:123". On a hit, the stream id is parsed from the cached item, and its JSON and
        // module are added. On a miss, preview.id is used as an Int, or 0 if it is not numeric.
        val stalkerEntry = searchService.cache["$id:$isSeries:${preview.id}"]
        val streamId = if (stalkerEntry != null) ChannelHelper.parseItemId(stalkerEntry.first.id) else preview.id.toIntOrNull() ?: 0
        val intent: Intent
        if (isSeries) {
            intent = Intent(this, SeriesDetailActivity::class.java).apply {
                putExtra("extra_series_id", streamId)
                putExtra("extra_name", preview.name)
                putExtra("extra_playlist_id", id)
                putExtra("extra_poster", preview.poster)
                putExtra("extra_rating", preview.imdbRating)
                // Empty name lists join to "", and ifBlank turns that into a null extra.
                putExtra("extra_cast", preview.castNames.joinToString(", ").ifBlank { null })
                putExtra("extra_director", preview.directorNames.joinToString(", ").ifBlank { null })
                putExtra("extra_synopsis", preview.description)
                if (stalkerEntry != null) {
                    putExtra("extra_stalker_item_json", ChannelHelper.stalkerItemToJson(stalkerEntry.first))
                    putExtra("extra_stalker_module", stalkerEntry.second)
                }
            }
        } else {
            intent = Intent(this, VodDetailActivity::class.java).apply {
                putExtra("extra_stream_id", streamId)
                putExtra("extra_name", preview.name)
                putExtra("extra_playlist_id", id)
                putExtra("extra_poster", preview.poster)
                putExtra("extra_rating", preview.imdbRating)
                putExtra("extra_cast", preview.castNames.joinToString(", ").ifBlank { null })
                putExtra("extra_director", preview.directorNames.joinToString(", ").ifBlank { null })
                putExtra("extra_synopsis", preview.description)
                if (stalkerEntry != null) {
                    putExtra("extra_stalker_item_json", ChannelHelper.stalkerItemToJson(stalkerEntry.first))
                    putExtra("extra_stalker_module", stalkerEntry.second)
                }
            }
        }
        startActivity(intent)
    }

    /**
     * The discover section is built only when none exists yet. After that it is just shown and
     * refreshed.
     */
    fun resetToDiscover() {
        job?.cancel()
        homeAdapter.updateRows(emptyList())
        textStatus.visibility = View.GONE
        recycler.visibility = View.GONE
        if (discoverSection == null) initDiscover()
        discoverContainer.visibility = View.VISIBLE
        discoverSection?.refresh()
    }

    fun initDiscover() {
        // The old section is released and its views removed so that only one section is attached.
        // searchLoader(playlistId) is evaluated here, so the loader keeps the playlistId current
        // at creation time.
        discoverSection?.release()
        discoverContainer.removeAllViews()
        val newSection = DiscoverFilterBar(
            activity = this,
            repository = AddonRepository(AddonStore(this)),
            layoutStore = layout,
            onItemClick = SearchResultHandler(this, 0),
            onLoadingChanged = { },
            onEmptyChanged = SearchScrollAction(this, 0),
            isTv = true,
            fetchCatalogs = searchLoader(playlistId),
            fetchPage = searchService::fetchDiscoverPage
        )
        discoverSection = newSection
        discoverContainer.addView(newSection.root)
    }

    fun applyLayoutSettings() {
        // Copies the layout store settings onto the result adapter, then themes the discover
        // section if one exists.
        val accentColor = AddonAppearance.accentFor(layout.colorTheme)
        homeAdapter.setAccentColor(accentColor)
        homeAdapter.setCardWidth(layout.posterCardWidthDp)
        homeAdapter.setShowTitles(layout.posterLabelsEnabled)
        homeAdapter.setCardGap(layout.posterCardCornerRadiusDp)
        homeAdapter.setCardsEnabled(layout.rgb565Enabled)
        homeAdapter.instantScroll = layout.fastHorizontalNavigationEnabled
        homeAdapter.smoothScroll = layout.smoothBringIntoViewEnabled
        homeAdapter.setLandscapePosters(layout.modernLandscapePostersEnabled, layout.alwaysShowLandscapeClearlogo)
        homeAdapter.setCardDepth(layout.cardDepthEnabled, layout.cardDepthEdgeStrength, layout.cardDepthSheenStrength, layout.cardDepthEdgeCoverage)
        discoverSection?.applyTheme()
    }

    fun openVoiceSearch() {
        VoiceSearchUtil.startVoiceRecognition(this, speechLauncher, searchInput, "Search VOD movies and series", SearchResultHandler(this, 3))
    }

    fun hideKeyboard() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    /**
     * Blank input is ignored. The cursor is placed at the end of the text. Any delayed search is
     * removed, and the query runs at once.
     */
    fun setQuery(query: String) {
        val clean = query.trim()
        if (clean.isEmpty()) return
        searchInput.setText(clean)
        searchInput.setSelection(clean.length)
        pendingSearch?.let(handler::removeCallbacks)
        search(clean)
    }

    companion object {
        /**
         * Called with a finished search's results. Results are kept only if both the playlist
         * filter and the trimmed text in the field still match what was searched.
         */
        @JvmStatic
        fun applySearchResults(activity: VodSearchActivity, query: String, playlistFilter: Long?, results: List<Any>) {
            // Results for an outdated query or playlist are dropped.
            if (playlistFilter != activity.playlistId ||
                activity.searchInput.text.toString().trim() != query
            ) {
                return
            }
            // Movies are Movie entries followed by non-series StalkerItems, each kept only if it
            // matches playlistFilter when one is set. Each item's playlistId becomes its
            // sourceKey.
            val movies = results.filterIsInstance<Movie>()
                .filter { playlistFilter == null || it.playlistId == playlistFilter }
                .map { CatalogItem(MetaPreview(it.vod.vodId.toString(), "movie", it.title, it.posterUrl), sourceKey = it.playlistId) }
                .plus(results.filterIsInstance<StalkerItem>()
                    .filterNot(StalkerItem::isSeries)
                    .filter { playlistFilter == null || it.playlistId == playlistFilter }
                    .map { CatalogItem(ChannelHelper.toMetaPreview(it.item, false), false, sourceKey = it.playlistId) })
            // Series mirror the movie list: SeriesEntry items first, then StalkerItems whose
            // isSeries is true.
            val series = results.filterIsInstance<SeriesEntry>()
                .filter { playlistFilter == null || it.playlistId == playlistFilter }
                .map { CatalogItem(MetaPreview(it.series.seriesId.toString(), "series", it.title, it.posterUrl), sourceKey = it.playlistId) }
                .plus(results.filterIsInstance<StalkerItem>()
                    .filter(StalkerItem::isSeries)
                    .filter { playlistFilter == null || it.playlistId == playlistFilter }
                    .map { CatalogItem(ChannelHelper.toMetaPreview(it.item, true), false, sourceKey = it.playlistId) })
            // Empty groups get no row. Row ids embed the filter, for example "vod_movies_null"
            // when unfiltered. Titles carry counts, for example "Movies (12)".
            val rows = buildList {
                if (movies.isNotEmpty()) add(BrowseRow("vod_movies_$playlistFilter", "Movies (${movies.size})", movies))
                if (series.isNotEmpty()) add(BrowseRow("vod_series_$playlistFilter", "Series (${series.size})", series))
            }
            // If both groups are empty, the status reports no results and the adapter is given an
            // empty row list.
            activity.textStatus.text = if (rows.isEmpty()) "No results for \"$query\"" else "Results for \"$query\""
            activity.homeAdapter.updateRows(rows)
        }
    }
}
