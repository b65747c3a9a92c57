/*
 * Runs a search screen for add-ons, or for media servers when started in server mode, showing
 * results as card rows or a Discover view when the query is blank. Once the parental gate lets the
 * user through, the rest of the setup is handed to AddonSearchCallback. Typed text goes through
 * queueSearch, which waits before searching; runSearch then cancels any earlier job and launches
 * addonSearchTask. searchRunnable and searchJob hold the pending and running searches and are
 * replaced or cancelled each time, so only the latest query proceeds. The lifecycle and key
 * overrides touch the lateinit views only when tvMode is true.
 */
package tv.mitalin.iptv.ui.addon

import app.addon.ui.AddonDiscoverController
import app.addon.ui.AddonSearchCallback
import app.addon.ui.AddonSearchResultCallback
import app.addon.ui.addonSearchTask
import app.addon.ui.CardRowAdapter
import app.addon.ui.ContentMenuBuilder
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
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.dialog.ParentalGate
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.util.DisplayHelper
import app.ui.AppearanceHelper
import app.ui.VoiceSearchUtil
import java.util.Locale

class AddonSearchActivity : HostActivity() {

    /**
     * None of these lateinit fields is assigned in this class, and reading one before it is
     * assigned throws, which is why the overrides below return early unless tvMode is set.
     */
    lateinit var repository: AddonRepository
    lateinit var layout: AddonLayoutStore
    lateinit var searchInput: EditText
    lateinit var textStatus: TextView
    lateinit var recycler: RecyclerView
    lateinit var posterImage: ImageView
    lateinit var discoverContainer: FrameLayout
    lateinit var homeAdapter: CardRowAdapter
    var sourceLoader: ContentMenuBuilder? = null
    var discoverController: AddonDiscoverController? = null
    /**
     * Holding the pending Runnable lets queueSearch, setSearchText and onDestroy remove it from
     * handler before it fires.
     */
    @JvmField
    var searchRunnable: Runnable? = null
    /**
     * Cancelled by runSearch, showDiscover and onDestroy, so an older search job stops once a
     * newer action takes over.
     */
    var searchJob: Job? = null
    var serverMode = false
    var searchDisabled = false
    var tvMode = false
    @JvmField
    val handler = Handler(Looper.getMainLooper())
    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    val voiceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        VoiceSearchUtil.handleVoiceSearchResult(this, result.resultCode, result.data, searchInput, handler)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that any views inflated afterwards pick it
        // up.
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        val isServerMode = intent?.getBooleanExtra("extra_server_mode", false) == true
        // In discover mode the soft keyboard stays hidden, and the window resizes when an input
        // method does appear.
        if (intent?.getBooleanExtra("extra_discover_mode", false) == true) {
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            )
        }
        val parentalKey = if (isServerMode) "servers" else "addons"
        // The gate key is "servers" in server mode and "addons" otherwise.
        ParentalGate.checkAccess(this, parentalKey) { AddonSearchCallback(this, savedInstanceState).invoke() }
    }

    override fun onResume() {
        if (!tvMode) { super.onResume(); return }
        super.onResume()
        applyLayoutSettings()
        homeAdapter.setFocusEnabled(true)
        // A null, empty or all-space query, with search enabled, brings back Discover. Otherwise
        // focus stays in the field, or goes back to the selected card when results are showing.
        val emptyQuery = !searchDisabled && searchInput.text?.toString()?.trim().isNullOrEmpty()
        when {
            emptyQuery -> showDiscover()
            searchInput.hasFocus() -> Unit
            recycler.visibility == View.VISIBLE && homeAdapter.rows.isNotEmpty() -> homeAdapter.refocusSelected()
            else -> Unit
        }
    }

    override fun onPause() {
        if (!tvMode) { super.onPause(); return }
        // Card focus is turned off before the activity pauses and turned back on in onResume.
        homeAdapter.setFocusEnabled(false); super.onPause()
    }

    override fun onDestroy() {
        if (!tvMode) { super.onDestroy(); return }
        // Teardown order: the pending runnable is removed, the running job is cancelled and the
        // controller is released.
        searchRunnable?.let(handler::removeCallbacks)
        searchJob?.cancel()
        discoverController?.release()
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Insets are reapplied only off TV; Discover recomputes its columns for the new
        // configuration.
        if (DisplayHelper.isNotTelevision(this)) { DisplayHelper.applyContentInsets(this, true) }
        if (tvMode) { discoverController?.updateColumns() }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!tvMode) return super.dispatchKeyEvent(event)
        // The SEARCH and VOICE_ASSIST keys start voice search and are consumed, unless search is
        // disabled.
        if (!searchDisabled && event.action == KeyEvent.ACTION_DOWN &&
            (event.keyCode == KeyEvent.KEYCODE_SEARCH || event.keyCode == KeyEvent.KEYCODE_VOICE_ASSIST)
        ) {
            startVoiceSearch()
            return true
        }
        // While a row focus move is pending, ENTER, CENTER, LEFT and RIGHT are swallowed and UP or
        // DOWN move one row; a repeatCount above 0 tells the adapter the key is being held.
        if (event.action == KeyEvent.ACTION_DOWN && homeAdapter.pendingFocusRowId != null) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER -> return true
                KeyEvent.KEYCODE_DPAD_UP -> { homeAdapter.moveFocusBy(-1, event.repeatCount > 0); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { homeAdapter.moveFocusBy(1, event.repeatCount > 0); return true }
            }
        }
        // Rows are invalidated, and the event still goes on to normal dispatch.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode in setOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK)) {
            homeAdapter.invalidateRows()
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Copies the layout store's settings into the adapter and Discover; onResume calls it, so
     * changes made on other screens show up on return.
     */
    fun applyLayoutSettings() {
        val accentColor = AddonAppearance.accentFor(layout.colorTheme)
        homeAdapter.setAccentColor(accentColor)
        homeAdapter.setCardWidth(layout.posterCardWidthDp)
        homeAdapter.setShowTitles(layout.posterLabelsEnabled)
        homeAdapter.setCardGap(layout.posterCardCornerRadiusDp)
        homeAdapter.setCardsEnabled(layout.rgb565Enabled)
        homeAdapter.instantScroll = layout.fastHorizontalNavigationEnabled
        homeAdapter.smoothScroll = layout.smoothBringIntoViewEnabled
        homeAdapter.setBadgeVisibility(layout.modernLandscapePostersEnabled, layout.alwaysShowLandscapeClearlogo)
        homeAdapter.setCardSpacing(layout.cardDepthEnabled, layout.cardDepthEdgeStrength, layout.cardDepthSheenStrength, layout.cardDepthEdgeCoverage)
        discoverController?.applyTheme()
    }

    fun setSearchText(query: String) {
        // A blank query leaves the field as it was. For example, "  matrix " becomes "matrix", the
        // cursor goes to 6 and the search runs at once.
        val sanitized = query.trim()
        if (sanitized.isEmpty()) {
            return
        }
        searchInput.setText(sanitized)
        searchInput.setSelection(sanitized.length)
        // Any queued search is dropped so it cannot run again after this immediate one.
        searchRunnable?.let(handler::removeCallbacks)
        runSearch(sanitized)
    }

    /** Runs the search for the field's text after [delayMs], replacing a search still waiting. */
    fun queueSearch(delayMs: Long = 450L) {
        // Two calls 300 ms apart with the default 450 ms give a single search, 450 ms after the
        // second call; a delay of 0 or less runs it synchronously.
        searchRunnable?.let(handler::removeCallbacks)
        // The field is read when the runnable fires, not when it is queued.
        val runnable = Runnable { runSearch(searchInput.text?.toString().orEmpty()) }
        searchRunnable = runnable
        if (delayMs <= 0L) runnable.run() else handler.postDelayed(runnable, delayMs)
    }

    /** D-pad down from the search field: into the result rows, or else into Discover. */
    fun focusFirstCard() {
        if (recycler.visibility == View.VISIBLE && homeAdapter.rows.isNotEmpty()) {
            homeAdapter.requestInitialFocus()
        } else {
            discoverController?.requestFilterFocus()
        }
    }

    fun scrollResultsToTop() {
        if (homeAdapter.rows.isEmpty()) return
        homeAdapter.invalidateRows()
        (recycler.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
        homeAdapter.requestInitialFocus()
    }

    fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    fun runSearch(query: String) {
        searchJob?.cancel()
        val q = query.trim()
        // A blank query shows Discover instead of searching.
        if (q.isEmpty()) { showDiscover(); return }
        discoverContainer.visibility = View.GONE
        textStatus.visibility = View.VISIBLE
        recycler.visibility = View.VISIBLE
        // lifecycleScope also cancels this job when the activity is destroyed.
        searchJob = lifecycleScope.launch { addonSearchTask(q) }
    }

    fun showDiscover() {
        searchJob?.cancel()
        // On TV devices Discover is only embedded here when its location is the search screen.
        val shouldShowBrowse = when {
            serverMode -> false
            !layout.discoverEnabled -> true
            getSystemService(Context.UI_MODE_SERVICE).let {
                (it as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } -> layout.discoverLocation != "search"
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                packageManager.hasSystemFeature("android.hardware.type.television") -> layout.discoverLocation != "search"
            else -> false
        }
        // The browse branch keeps the results list visible but empty, with the empty-search
        // message as its status.
        if (shouldShowBrowse) {
            discoverContainer.visibility = View.GONE
            textStatus.visibility = View.VISIBLE
            recycler.visibility = View.VISIBLE
            homeAdapter.updateRows(emptyList())
            textStatus.text = getString(R.string.addon_search_empty)
            return
        }
        // Rows are cleared before the list is hidden so that stale results don't return when it is
        // shown again.
        homeAdapter.updateRows(emptyList())
        textStatus.visibility = View.GONE
        recycler.visibility = View.GONE
        discoverContainer.visibility = View.VISIBLE
        discoverController?.refresh()
    }

    fun startVoiceSearch() {
        val prompt = if (serverMode) "Search media servers" else "Search add-ons"
        VoiceSearchUtil.startVoiceRecognition(
            this, voiceLauncher, searchInput, prompt,
            AddonSearchResultCallback(this, 6)
        )
    }

    companion object {
        /**
         * Matching ignores case under the ROOT locale, so "TV" and "Anime" count as series; null
         * gives false.
         */
        fun isSeriesType(type: String?) = when (type?.lowercase(Locale.ROOT)) {
            "series", "tv", "anime" -> true
            else -> false
        }

        fun openDetail(activity: AddonSearchActivity, preview: MetaPreview) {
            // Any series-like type, such as "anime", is sent as "series"; other types pass through
            // unchanged.
            val effectiveType = if (isSeriesType(preview.type)) "series" else preview.type
            val intent = Intent(activity, AddonDetailActivity::class.java).apply {
                putExtra("extra_addon_type", effectiveType)
                putExtra("extra_addon_id", preview.id)
                putExtra("extra_addon_name", preview.name)
                putExtra("extra_addon_poster", preview.poster)
                putExtra("extra_addon_background", preview.background)
                putExtra("extra_addon_rating", preview.imdbRating)
                putExtra("extra_addon_meta", AddonMetaFormat.metaLine(preview.released, preview.year, preview.runtime, preview.genres))
                // An empty list gives a null extra; ["A", "B"] gives "Cast: A, B". Directors below
                // follow the same rule.
                putExtra("extra_addon_cast", preview.castNames.takeIf { it.isNotEmpty() }?.let { names ->
                    "Cast: " + names.joinToString(", ")
                })
                putExtra("extra_addon_director", preview.directorNames.takeIf { it.isNotEmpty() }?.let { names ->
                    "Director: " + names.joinToString(", ")
                })
                putExtra("extra_addon_synopsis", preview.description)
                putExtra("extra_addon_logo", preview.logo)
            }
            activity.startActivity(intent)
        }
    }
}
