/*
 * Reacts to focus changes on several screens by dispatching on kind and casting target to the type
 * that branch expects, so a mismatched pair throws ClassCastException. Three branches move focus
 * into a grid only when the grid has items and no focused child. The others centre a view in a
 * scroll view, forward the event to the recordings screen, or restyle a field's border.
 */
package app.addon.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import androidx.recyclerview.widget.GridLayoutManager
import app.settings.ChannelDialogs
import app.ui.AppearanceHelper
import app.vod.VodBrowseFocusTask
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

// Focus listener shared by several screens: kind selects the behaviour, target is the object it acts on.
class FocusChangeHandler(
    private val kind: Int,
    private val target: Any,
) : View.OnFocusChangeListener {
    override fun onFocusChange(
        view: View,
        hasFocus: Boolean,
    ) {
        when (kind) {
            0 -> {
                val activity = target as AddonsBrowseActivity
                if (hasFocus && activity.categoryOpen &&
                    activity.recyclerCategoryGrid.focusedChild == null &&
                    activity.categoryGridAdapter.items.size > 0
                ) {
                    // Falls back to six columns when the layout manager is not a grid; the saved
                    // offset is clamped to a valid item index.
                    val spanCount = (activity.recyclerCategoryGrid.layoutManager as? GridLayoutManager)?.spanCount ?: 6
                    val position =
                        activity.categoryRowOffset.coerceIn(0, activity.categoryGridAdapter.items.size - 1)
                    // Scroll the row holding the position into view before focusing it
                    val rowStart = position / spanCount * spanCount
                    (activity.recyclerCategoryGrid.layoutManager as? GridLayoutManager)
                        ?.scrollToPositionWithOffset(rowStart, 0)
                    // Example: span 6 and position 14 scroll to row start 12. Focus is requested
                    // in a posted task because the holder may not exist until the scrolled grid is
                    // laid out.
                    activity.recyclerCategoryGrid.post {
                        activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                    }
                }
            }
            1 -> {
                val scroll = target as ScrollView
                if (hasFocus) {
                    // Keep the focused view centred in the scroll view
                    val offset = view.height / 2 + view.top - scroll.height / 2
                    // Example: top 800, height 100 and scroll height 600 give 50 + 800 - 300 =
                    // 550; a negative offset near the top is clamped to 0.
                    scroll.smoothScrollTo(0, if (offset < 0) 0 else offset)
                }
            }
            2 -> {
                val activity = target as RecordingsActivity
                if (hasFocus) {
                    activity.onFocusGained()
                }
            }
            3 -> {
                val context = target as Context
                // A fresh rounded drawable replaces the background on every change, so the stroke
                // colour follows focus.
                val background = GradientDrawable()
                background.setCornerRadius(ChannelDialogs.dpToPx(context, 6).toFloat())
                background.setColor(AppearanceHelper.resolveColor(context, R.attr.themeWindow, Color.parseColor("#0A0D14")))
                background.setStroke(
                    ChannelDialogs.dpToPx(context, 2),
                    if (hasFocus) AppearanceHelper.resolveColor(context, R.attr.themeAccent, -16718337) else -13548722,
                )
                view.background = background
                // Places the cursor after the existing text when an edit field gains focus.
                if (hasFocus && view is EditText) {
                    if (view.text.isNotEmpty()) {
                        view.setSelection(view.text.length)
                    }
                }
            }
            4 -> {
                val activity = target as SeriesBrowseActivity
                if (hasFocus) {
                    // Set on every focus gain, even when focus is not moved to a poster.
                    activity.postersFocused = true
                    if (activity.recyclerPosters.focusedChild == null &&
                        activity.posterAdapter.items.size > 0
                    ) {
                        // Returns focus to the adapter's selected poster only if no poster already
                        // holds it.
                        activity.focusPoster(activity.posterAdapter.selectedPosition)
                    }
                }
            }
            else -> {
                // Handles every kind not matched above.
                val activity = target as VodBrowseActivity
                if (hasFocus && activity.recyclerFullGrid.focusedChild == null &&
                    activity.fullGridAdapter.items.size > 0
                ) {
                    val position =
                        activity.fullGridAdapter.selectedPosition
                            .coerceIn(0, activity.fullGridAdapter.items.size - 1)
                    // If the selected item has no laid-out holder, the grid scrolls to it and
                    // defers focusing to a posted task, since the holder only exists after layout.
                    val holder = activity.recyclerFullGrid.findViewHolderForAdapterPosition(position)
                    if (holder != null) {
                        holder.itemView.requestFocus()
                    } else {
                        activity.recyclerFullGrid.scrollToPosition(position)
                        activity.recyclerFullGrid.post(VodBrowseFocusTask(activity, position, 0))
                    }
                }
            }
        }
    }
}
