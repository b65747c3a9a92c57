/*
 * Widens or narrows a vertical rail of text cells on three browse screens as focus enters or
 * leaves it. kind picks the screen: 0 is the addons screen, 2 is the servers screen, and any other
 * value is the series screen. The public constructor stores the rail id list and the id-to-style
 * map as Any, and each branch casts them back, so the map must hold ServerRailCellStyle values. On
 * each focus change, the listener rescans the rail, records the focused cell id on the activity,
 * animates the rail between 228 dp and 56 dp, and shows or hides the companion view.
 */
package app.addon.ui

import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.server.ui.ServerRailCellStyle
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

/**
 * Expands or collapses the side rail of several browse screens when focus moves into or out of it;
 * kind 3 instead refreshes a sports league entry.
 */
class RailFocusListener private constructor(
    private val owner: androidx.appcompat.app.AppCompatActivity,
    private val layout: LinearLayout,
    private val data: Any,
    private val view: View,
    private val map: Any,
    private val kind: Int
) : View.OnFocusChangeListener {

    /**
     * railItems are view ids, and cellStyles holds the expanded look of those same ids. kind
     * selects which activity type owner is cast to.
     */
    constructor(
        owner: androidx.appcompat.app.AppCompatActivity,
        layout: LinearLayout,
        railItems: List<Int>,
        view: View,
        cellStyles: LinkedHashMap<Int, *>,
        kind: Int
    ) : this(owner, layout, railItems as Any, view, cellStyles as Any, kind)

    /**
     * The view parameter shadows the stored field, so the companion view is reached as this.view.
     * The outcome does not depend on which cell fired, since each branch rescans the whole rail.
     */
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> run {
                val activity = this.owner as AddonsBrowseActivity
                @Suppress("UNCHECKED_CAST")
                val railItems = this.data as List<Int>
                @Suppress("UNCHECKED_CAST")
                val cellStyles = this.map as LinkedHashMap<Int, ServerRailCellStyle>
                // Nothing happens once the activity is finishing or destroyed or the rail is off
                // the window, so no layout is changed during teardown.
                if (activity.isFinishing || activity.isDestroyed || !layout.isAttachedToWindow) Unit
                else run {
                    // hasFocus is also true when a cell only contains the focused view.
                    val anyFocused = railItems.any { activity.findViewById<View>(it).hasFocus() }
                    // The !! cannot fail, because anyFocused already proved a match exists. For
                    // example, if the second of three cells holds focus, defaultFocusId becomes
                    // that cell's id.
                    if (anyFocused) activity.defaultFocusId = railItems.firstOrNull { activity.findViewById<View>(it).hasFocus() }!!
                    // The transition must begin before any layout params change so it can capture
                    // the old bounds. The width and cell changes below then animate over 120 ms.
                    TransitionManager.beginDelayedTransition(layout, ChangeBounds().apply { duration = 120L })
                    val lp = layout.layoutParams
                    lp.width = if (anyFocused) activity.dpToPx(228f) else activity.dpToPx(56f)
                    layout.layoutParams = lp
                    layout.findViewById<View>(R.id.layoutRailExpandedHeader)?.visibility = if (anyFocused) View.VISIBLE else View.GONE
                    for (vid in railItems) {
                        val tv = activity.findViewById<TextView>(vid)
                        // Ids with no entry in cellStyles are skipped and keep whatever look they
                        // had.
                        val s = cellStyles[vid] ?: continue
                        if (anyFocused) {
                            tv.text = s.text
                            tv.gravity = s.gravity
                            tv.compoundDrawablePadding = s.drawablePadding
                            tv.setPaddingRelative(s.paddingStart, s.paddingTop, s.paddingEnd, s.paddingBottom)
                            val cellLp = tv.layoutParams
                            cellLp.width = s.width
                            // A layoutGravity of -1 leaves the cell's current layout gravity
                            // untouched.
                            if (cellLp is LinearLayout.LayoutParams && s.layoutGravity != -1) {
                                cellLp.gravity = s.layoutGravity
                            }
                            tv.layoutParams = cellLp
                        } else {
                            // A collapsed cell loses its text and drawable padding and keeps its
                            // vertical padding. It gets 12 dp on each side and fills the 56 dp
                            // rail width.
                            tv.text = ""
                            tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            tv.compoundDrawablePadding = 0
                            val keepH = activity.dpToPx(12f)
                            tv.setPaddingRelative(keepH, s.paddingTop, keepH, s.paddingBottom)
                            val cellLp = tv.layoutParams
                            cellLp.width = LinearLayout.LayoutParams.MATCH_PARENT
                            if (cellLp is LinearLayout.LayoutParams) {
                                cellLp.gravity = Gravity.CENTER
                            }
                            tv.layoutParams = cellLp
                        }
                    }
                    // The companion view is visible only while a rail cell holds focus.
                    this.view.visibility = if (anyFocused) View.VISIBLE else View.GONE
                }
            }
            2 -> run {
                val activity = this.owner as ServersBrowseActivity
                @Suppress("UNCHECKED_CAST")
                val railItems = this.data as List<Int>
                @Suppress("UNCHECKED_CAST")
                val cellStyles = this.map as LinkedHashMap<Int, ServerRailCellStyle>
                if (activity.isFinishing || activity.isDestroyed || !layout.isAttachedToWindow) Unit
                else run {
                    // The rail only expands while it is enabled on this screen
                    val focusedId = if (activity.railEnabled) {
                        // Missing ids count as unfocused here instead of failing.
                        railItems.firstOrNull { activity.findViewById<View?>(it)?.hasFocus() == true }
                    } else {
                        null
                    }
                    // When railEnabled is false, focusedId is already null. The rail then stays
                    // collapsed even if a cell has focus, and lastRailFocusId keeps its old value.
                    val anyFocused = activity.railEnabled && focusedId != null
                    if (focusedId != null) activity.lastRailFocusId = focusedId
                    TransitionManager.beginDelayedTransition(layout, ChangeBounds().apply { duration = 120L })
                    val lp = layout.layoutParams
                    lp.width = if (anyFocused) activity.dpToPx(228f) else activity.dpToPx(56f)
                    layout.layoutParams = lp
                    layout.findViewById<View>(R.id.layoutRailExpandedHeader)?.visibility = if (anyFocused) View.VISIBLE else View.GONE
                    for (vid in railItems) {
                        // Cells not found in this activity are skipped.
                        val tv = activity.findViewById<TextView>(vid) ?: continue
                        val s = cellStyles[vid] ?: continue
                        if (anyFocused) {
                            tv.text = s.text
                            tv.gravity = s.gravity
                            tv.compoundDrawablePadding = s.drawablePadding
                            tv.setPaddingRelative(s.paddingStart, s.paddingTop, s.paddingEnd, s.paddingBottom)
                            val cellLp = tv.layoutParams
                            cellLp.width = s.width
                            if (cellLp is LinearLayout.LayoutParams && s.layoutGravity != -1) {
                                cellLp.gravity = s.layoutGravity
                            }
                            tv.layoutParams = cellLp
                        } else {
                            tv.text = ""
                            tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            tv.compoundDrawablePadding = 0
                            val keepH = activity.dpToPx(12f)
                            tv.setPaddingRelative(keepH, s.paddingTop, keepH, s.paddingBottom)
                            val cellLp = tv.layoutParams
                            cellLp.width = LinearLayout.LayoutParams.MATCH_PARENT
                            if (cellLp is LinearLayout.LayoutParams) {
                                cellLp.gravity = Gravity.CENTER
                            }
                            tv.layoutParams = cellLp
                        }
                    }
                    this.view.visibility = if (anyFocused) View.VISIBLE else View.GONE
                }
            }
            else -> run {
                // Every kind except 0 and 2 lands here, so owner must be a SeriesBrowseActivity or
                // the cast throws.
                val activity = this.owner as SeriesBrowseActivity
                @Suppress("UNCHECKED_CAST")
                val railItems = this.data as List<Int>
                @Suppress("UNCHECKED_CAST")
                val cellStyles = this.map as LinkedHashMap<Int, ServerRailCellStyle>
                if (activity.isFinishing || activity.isDestroyed || !layout.isAttachedToWindow) Unit
                else run {
                    val focusedId = railItems.firstOrNull { id ->
                        val row = activity.findViewById<View?>(id)
                        row != null && row.hasFocus()
                    }
                    val anyFocused = focusedId != null
                    // Only a found id overwrites focusViewId, so when focus leaves the rail, the
                    // last focused cell id is kept.
                    if (focusedId != null) activity.focusViewId = focusedId
                    TransitionManager.beginDelayedTransition(layout, ChangeBounds().apply { duration = 120L })
                    val lp = layout.layoutParams
                    lp.width = if (anyFocused) activity.dpToPx(228f) else activity.dpToPx(56f)
                    layout.layoutParams = lp
                    // Per-cell styling here goes through applyOverlayLayout. It receives the same
                    // ids, styles and expanded flag that the other branches apply inline.
                    SeriesBrowseActivity.applyOverlayLayout(layout, railItems, activity, cellStyles, anyFocused)
                    this.view.visibility = if (anyFocused) View.VISIBLE else View.GONE
                }
            }
        }
    }
}
