/*
 * Sets up or refocuses the VOD library screen depending on id. Id 0 clears loadedOnce and returns
 * focus to the last focused view or the All filter; the grid adapter's navigate-out callback uses
 * this. Any other id inflates the layout, binds the views and builds the grid with its adapter and
 * listeners. It then selects the All filter, starts loading items and, on a TV device, focuses
 * that filter.
 */
package app.vod

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import app.addon.ui.KeyEventListener
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import tv.mitalin.iptv.ui.vod.VodLibraryActivity
import tv.mitalin.iptv.util.DisplayHelper

public fun VodLibrarySetup(activity: VodLibraryActivity, id: Int) {
    when (id) {
        0 -> {
            activity.loadedOnce = false
            (activity.lastFocusedView ?: activity.buttonAll).requestFocus()
        }
        else -> {
            // Setup is skipped when the activity is already closing, since the layout would never
            // be shown.
            if (activity.isFinishing || activity.isDestroyed) return
            activity.layoutInflated = true
            activity.setContentView(R.layout.activity_vod_library)
            activity.recycler = activity.findViewById(R.id.recyclerLibrary)
            activity.textEmpty = activity.findViewById(R.id.textEmpty)
            activity.buttonAll = activity.findViewById(R.id.buttonFilterAll)
            activity.buttonMovies = activity.findViewById(R.id.buttonFilterMovies)
            activity.buttonSeries = activity.findViewById(R.id.buttonFilterSeries)

            activity.adapter = VodGridAdapter(
                onItemClick = { item -> activity.openItem(item) },
                onItemLongClick = { item, _ -> activity.removeLibraryEntry(item) },
                // Returns focus to the last focused view or the "All" filter
                onNavigateOut = { VodLibrarySetup(activity, 0) },
            )
            val recycler = activity.recycler
            val notTelevision = DisplayHelper.isNotTelevision(activity)
            // Non-TV devices get a computed column count, while TV always uses six columns.
            val columnCount = if (notTelevision) DisplayHelper.computeColumnCount(
                activity, 0, 6
            ) else 6
            recycler.layoutManager = TopAlignGridLayoutManager(activity, columnCount)
            // A fixed size, a twelve-view cache and no item animator reduce layout and animation
            // work when items change or scroll.
            recycler.setHasFixedSize(true)
            recycler.setItemViewCacheSize(12)
            recycler.itemAnimator = null
            recycler.adapter = activity.adapter
            // Focus tracking on the grid is attached only on TV, while window insets are applied
            // only on other devices.
            if (!DisplayHelper.isNotTelevision(activity)) {
                recycler.onFocusChangeListener = TrackFocusListener(activity, 0)
            }
            if (DisplayHelper.isNotTelevision(activity)) activity.applyWindowInsets()

            activity.buttonAll.setOnClickListener(TabClickListener(activity, 0))
            activity.buttonMovies.setOnClickListener(TabClickListener(activity, 1))
            activity.buttonSeries.setOnClickListener(TabClickListener(activity, 2))

            listOf(activity.buttonAll, activity.buttonMovies, activity.buttonSeries).forEach {
                it.setOnFocusChangeListener(TrackFocusListener(activity, 1))
                it.setOnKeyListener(KeyEventListener(11, activity))
            }

            activity.buttonAll.isSelected = true
            activity.loadItems()

            // TV detection here also checks the leanback and television system features, so
            // initial focus lands on the All filter on any such device.
            val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val isTV = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            if (isTV) activity.buttonAll.requestFocus()
        }
    }
}
