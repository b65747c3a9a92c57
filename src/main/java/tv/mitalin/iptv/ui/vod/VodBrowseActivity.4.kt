package tv.mitalin.iptv.ui.vod

import app.vod.VodGridAdapter
import app.addon.ui.CardRowAdapter
import F.M_2

import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import j.k

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonAppearance
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.util.applyInsetPadding
import tv.mitalin.iptv.util.computeColumnCount
import tv.mitalin.iptv.util.dpToPx
import tv.mitalin.iptv.util.isTablet

// This file shows part of VodBrowseActivity, the screen that handles remote key input,
// applies the layout settings to the home rows and lays out the full grid.
// Members used here and declared in other parts:
//   fun restoreFocus()
//   fun hasContent(): Boolean
class VodBrowseActivity : k() {

    lateinit var headerText: TextView
    lateinit var textPreviewRating: TextView
    lateinit var recyclerRows: RecyclerView
    lateinit var recyclerFullGrid: RecyclerView

    lateinit var homeAdapter: CardRowAdapter
    lateinit var fullGridAdapter: VodGridAdapter
    var gridVisible = false
    var isLoadingRows = false
    var isRefreshing = false
    lateinit var emptyContainer: LinearLayout
    lateinit var layoutStore: AddonLayoutStore

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // All the key handling below runs only while a refresh is in progress. Otherwise every key
        // goes straight to the default dispatch.
        if (!isRefreshing) return super.dispatchKeyEvent(event)
        
        // While a row focus is still pending, the remote keys are handled here
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Keys are intercepted only while a row focus request is pending and the home rows,
            // not the grid, are showing.
            if (homeAdapter.pendingFocusRowId != null && !gridVisible) {
                val key = event.keyCode
                when (key) {
                    KeyEvent.KEYCODE_ENTER -> return true
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // A repeat count above zero tells the adapter the key is being held down.
                        homeAdapter.handleVerticalFocusRequest(-1, event.repeatCount > 0)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        homeAdapter.handleVerticalFocusRequest(1, event.repeatCount > 0)
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_CENTER -> { /* Ignore OK press during refresh */ return true }
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        // Rows are invalidated before focus is restored, so the restore works
                        // against the current rows.
                        homeAdapter.invalidateRows()
                        restoreFocus()
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> return true
                }
            }
        }

        // Left, Right and Back invalidate the rows on key down without consuming the event, so
        // normal dispatch still follows.
        val keysWeTrack = listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK)
        if (!isLoadingRows && event.action == KeyEvent.ACTION_DOWN && keysWeTrack.contains(event.keyCode)) {
            homeAdapter.invalidateRows()
        }
        
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as? android.app.UiModeManager
        // Any one of the three checks marks the device as a TV. A missing UiModeManager falls
        // through to the feature checks.
        val isTv = uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION || 
                   packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) ||
                   packageManager.hasSystemFeature("android.hardware.type.television")

        if (isTv && !isLoadingRows) {
            if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                val focusedNow = currentFocus
                // With no content or nothing focused, Left only restores focus and is consumed.
                if (!hasContent() || focusedNow == null) {
                    restoreFocus()
                    return true
                }
                if (!gridVisible) {
                    // Home rows mode
                    var view: View? = focusedNow
                    var inRecyclerRows = false
                    // Walks up the parent chain, comparing by identity, to find whether the
                    // focused view sits inside recyclerRows.
                    while (view != null) {
                        if (view === recyclerRows) {
                            inRecyclerRows = true
                            break
                        }
                        view = view.parent as? View
                    }
                    
                    // Left from outside the rows restores focus and is consumed. Inside the rows
                    // it is dispatched normally.
                    if (!inRecyclerRows) {
                        restoreFocus()
                        return true
                    } else {
                        return super.dispatchKeyEvent(event)
                    }
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    fun applyLayoutSettings() {
        val accent = AddonAppearance.accentFor(layoutStore.colorTheme)

        homeAdapter.setAccentColor(accent)
        homeAdapter.setCardWidth(layoutStore.posterCardWidthDp)
        homeAdapter.setShowTitles(layoutStore.posterLabelsEnabled)
        homeAdapter.setCardGap(layoutStore.posterCardCornerRadiusDp)
        homeAdapter.setCardsEnabled(layoutStore.rgb565Enabled)
        homeAdapter.instantScroll = layoutStore.fastHorizontalNavigationEnabled
        homeAdapter.smoothScroll = layoutStore.smoothBringIntoViewEnabled
        homeAdapter.setBadgeVisibility(
            layoutStore.modernLandscapePostersEnabled,
            layoutStore.alwaysShowLandscapeClearlogo
        )
        homeAdapter.setCardSpacing(
            layoutStore.cardDepthEnabled,
            layoutStore.cardDepthEdgeStrength,
            layoutStore.cardDepthSheenStrength,
            layoutStore.cardDepthEdgeCoverage
        )
        textPreviewRating.setTextColor(accent)
    }

    var isFirstLoad = false
    fun applyGridLayout() {
        // Tablets skip all of the grid setup below.
        if (!isTablet(this)) {
            val columns = computeColumnCount(this, 0, 6)
            val existingLayoutManager = recyclerFullGrid.layoutManager as? androidx.recyclerview.widget.GridLayoutManager
            // An existing plain grid manager only gets its span count changed. A
            // TopAlignGridLayoutManager, or no manager, is replaced by a new one.
            if (existingLayoutManager != null && existingLayoutManager !is TopAlignGridLayoutManager) {
                existingLayoutManager.spanCount = columns
            } else {
                recyclerFullGrid.layoutManager = GridLayoutManager(columns)
            }

            findViewById<View>(R.id.vod_browse_root)?.visibility = View.GONE
            findViewById<View>(R.id.vod_browse_scrim)?.visibility = View.GONE

            // Paddings and insets are set up only once
            if (!isFirstLoad) {
                isFirstLoad = true
                // With clipToPadding off, items draw into the padding while scrolling instead of
                // being cut at its edge.
                recyclerRows.clipToPadding = false
                recyclerRows.setPadding(
                    0, dpToPx(this, 16), 0, dpToPx(this, 96)
                )
                applyInsetPadding(true, false, recyclerRows)
                recyclerFullGrid.clipToPadding = false
                recyclerFullGrid.setPadding(
                    dpToPx(this, 12), dpToPx(this, 58), dpToPx(this, 12), dpToPx(this, 96)
                )
                applyInsetPadding(true, false, recyclerFullGrid)
            }
            
            M_2.c(recyclerRows)
            M_2.c(recyclerFullGrid)
            
            // This runs only when the adapter has a RecyclerView, and then all items are rebound
            // at the new size.
            fullGridAdapter.recyclerView?.let {
                fullGridAdapter.updateLayoutSize(it)
                fullGridAdapter.notifyDataSetChanged()
            }
        }
    }
}
