/*
 * Runs one of three setup steps for the addon library screen, picked by mode. Mode 1 builds the
 * whole TV screen: it reads the saved sort and genre, inflates the layout and binds its views,
 * then wires the grid adapter and listeners, applies the "all" filter and starts observing the
 * library. Views must be bound before any listener, filter or focus call uses them, which fixes
 * the order of these steps. Mode 0 clears the pending restore and moves focus to the header or the
 * All button. Any other mode re-runs `observeLibrary` on the UI thread.
 */
package app.addon.ui

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.remote.ActionDispatcher
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import tv.mitalin.iptv.util.DisplayHelper

class AddonLibrarySetupLambda : () -> Unit {
    val activity: AddonLibraryActivity
    val mode: Int

    constructor(activity: AddonLibraryActivity, mode: Int) {
        this.activity = activity
        this.mode = mode
    }

    /**
     * The Bundle is not read; this constructor always sets mode 1.
     */
    constructor(activity: AddonLibraryActivity, unused: Bundle) : this(activity, 1)

    override fun invoke() {
        when (mode) {
            // Mode 0 is the callback handed to the adapter built in mode 1, so it runs whenever
            // the adapter invokes it.
            0 -> {
                activity.pendingRestore = false
                (activity.headerView ?: activity.buttonAll).requestFocus()
            }
            1 -> {
                // Returns before inflating or binding anything if the activity is already closing.
                if (activity.isFinishing || activity.isDestroyed) return
                activity.isTvMode = true
                // Comparing with true makes a missing intent or extra read as false.
                activity.serverMode = activity.getIntent()?.getBooleanExtra("extra_server_mode", false) == true
                val prefs = activity.getSharedPreferences("addon_library_view", Context.MODE_PRIVATE)
                // Saved sort values outside 0..3 are clamped: a stored 7 becomes 3 and -1 becomes
                // 0.
                activity.sortMode = prefs.getInt("sort", 0).coerceIn(0, 3)
                activity.genre = prefs.getString("genre", null)

                activity.setContentView(R.layout.tv_activity_addon_library)
                // Appearance is applied after `setContentView`, so the content root already holds
                // the inflated layout.
                AddonAppearance.apply(activity, android.R.id.content, AddonLayoutStore(activity))

                activity.recycler = activity.findViewById<RecyclerView>(R.id.addon_library_recycler)
                activity.textEmpty = activity.findViewById<TextView>(R.id.addon_library_empty)
                activity.buttonAll = activity.findViewById<TextView>(R.id.btn_library_all)
                activity.buttonMovies = activity.findViewById<TextView>(R.id.btn_library_movies)
                activity.buttonSeries = activity.findViewById<TextView>(R.id.btn_library_series)
                activity.buttonSort = activity.findViewById<TextView>(R.id.btn_library_sort)
                activity.buttonGenre = activity.findViewById<TextView>(R.id.btn_library_genre)

                // Non-TV displays get a computed column count, while TV always uses 6. The adapter
                // and the grid layout manager share this same count.
                val isNotTv = DisplayHelper.isNotTelevision(activity)
                val spanCount = if (isNotTv) DisplayHelper.computeColumnCount(activity, 0, 6) else 6
                val adapter = AddonLibraryAdapter(
                    AddonLibraryLambda(activity, 0),
                    AddonLibraryLambda(activity, 1),
                    ActionDispatcher(2, activity),
                    AddonLibrarySetupLambda(activity, 0),
                )
                adapter.spanCount = spanCount
                activity.adapter = adapter
                activity.recycler.layoutManager = TopAlignGridLayoutManager(activity, spanCount)
                activity.recycler.itemAnimator = null
                activity.recycler.setItemViewCacheSize(12)
                activity.recycler.adapter = adapter
                // Only TV gets the recycler focus listener; other displays call `applyTvLayout`
                // instead.
                if (!isNotTv) {
                    activity.recycler.onFocusChangeListener = LibraryFocusListener(activity, 0)
                }
                if (isNotTv) activity.applyTvLayout()

                // Modes 1 to 3 of the click listener select All, Movies and Series. The sort and
                // genre listeners receive the same prefs that were read above.
                activity.buttonAll.setOnClickListener(AddonLibraryClickListener(activity, 1))
                activity.buttonMovies.setOnClickListener(AddonLibraryClickListener(activity, 2))
                activity.buttonSeries.setOnClickListener(AddonLibraryClickListener(activity, 3))
                activity.buttonSort.setOnClickListener(LibraryFilterClickListener(activity, prefs, 0))
                activity.buttonGenre.setOnClickListener(LibraryFilterClickListener(activity, prefs, 1))

                // Each of the five buttons gets the same kind of focus listener and a key listener
                // bound to that button.
                listOf(activity.buttonAll, activity.buttonMovies, activity.buttonSeries, activity.buttonSort, activity.buttonGenre)
                    .forEach { view ->
                        view.onFocusChangeListener = LibraryFocusListener(activity, 1)
                        view.setOnKeyListener(RemoteKeyListener(activity, 1, view))
                    }

                // The initial filter is applied before observing starts, and focus lands on All
                // only after every view is wired.
                activity.setFilter("all", false)
                activity.observeLibrary()
                activity.buttonAll.requestFocus()
            }
            else -> activity.runOnUiThread { activity.observeLibrary() }
        }
    }
}
