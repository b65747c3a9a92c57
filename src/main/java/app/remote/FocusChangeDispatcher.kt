/*
 * One focus listener covers fifteen behaviours, and kind picks the branch, which casts target and
 * extra to the types that branch expects. A branch does one of three things. It restyles the view
 * or its parts when focus moves, or it passes the focus to an adapter, activity or dialog callback
 * so that focusing an item works like choosing it, or it scrolls and moves focus so the focused
 * item is shown. The listener keeps no state of its own, but some branches store the focused view,
 * id or label on their owner. Any kind outside 0 to 13 goes to the multiview branch.
 */
package app.remote

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.DiscoverFilterBar
import app.addon.ui.EpisodeViewHolder
import app.addon.ui.RecyclerFocusRunnable
import app.addon.ui.SeasonAdapter
import app.addon.ui.StreamAdapter
import app.dispatch2.DispatchRunnable
import app.home.channels.CategoryAdapter
import app.home.channels.CategoryViewHolder
import app.search.SearchRowsAdapter
import app.settings.ChannelDialogs
import app.settings.ItemViewHolder
import app.settings.OptionsAdapter
import app.settings.PlaylistSetupDialog
import app.ui.AppearanceHelper
import tv.mitalin.iptv.data.model.Season
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.multiview.MultiviewActivity
import tv.mitalin.iptv.ui.multiview.MultiviewTile
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.sports.SportsVideoActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity
import kotlin.math.max
import kotlin.math.min

/** Focus listener shared by several screens; [kind] picks the behaviour applied to [target] and [extra]. */
class FocusChangeDispatcher(
    val target: Any,
    val kind: Int,
    val extra: Any,
) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (kind) {
            0 -> {
                // The drawable is changed in place rather than replaced. Its stroke is toDpMap(2)
                // wide, white on focus and grey otherwise, and its fill is lighter on focus.
                val drawable = target as GradientDrawable
                @Suppress("UNCHECKED_CAST")
                val toDpMap = extra as (Int) -> Int
                drawable.setStroke(
                    toDpMap(2),
                    if (!hasFocus) Color.parseColor("#475569") else Color.WHITE
                )
                drawable.setColor(Color.parseColor(if (hasFocus) "#334155" else "#1E293B"))
            }
            1 -> {
                val recyclerView = target as RecyclerView
                val filterBar = extra as DiscoverFilterBar
                // Focus is redirected only when the grid itself takes focus while no child has it,
                // as when focus enters from outside.
                if (hasFocus && recyclerView.focusedChild == null) {
                    val adapter = filterBar.gridAdapter
                    if (adapter.items.size > 0) {
                        val gridLayoutManager = recyclerView.layoutManager as? GridLayoutManager
                        val columnCount = if (gridLayoutManager != null) gridLayoutManager.spanCount else 6
                        // pageOffset is clamped into the item range, and the row holding it is
                        // scrolled to the top. Example: with 40 items and 6 columns, pageOffset 14
                        // gives target 14 and row start 12, and pageOffset 99 gives 39 and 36.
                        // Without a grid layout manager, 6 columns are assumed, the scroll is
                        // skipped and focus is still posted.
                        val target = max(0, min(filterBar.pageOffset, adapter.items.size - 1))
                        val targetPageStart = (target / columnCount) * columnCount
                        (recyclerView.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(targetPageStart, 0)
                        // The focus request is posted, so it runs after this callback returns
                        // rather than in the middle of focus handling.
                        recyclerView.post(RecyclerFocusRunnable(recyclerView, target, 0))
                    }
                }
            }
            2 -> {
                val adapter = target as StreamAdapter
                val holder = extra as EpisodeViewHolder
                if (hasFocus) {
                    // Focusing an episode row reports its adapter position. Losing focus does
                    // nothing.
                    adapter.onKey?.invoke(holder.bindingAdapterPosition)
                }
            }
            3 -> {
                val holder = target as CategoryViewHolder
                val adapter = extra as CategoryAdapter
                val category = holder.category
                if (category != null) {
                    if (hasFocus) {
                        val isCategory2 = category.isHeader
                        // isDetaching follows whether the focused category is a header. Selection
                        // states are refreshed only when that flag changes, not on every move.
                        if (adapter.isDetaching != isCategory2) {
                            adapter.isDetaching = isCategory2
                            adapter.refreshSelectionStates()
                        }
                        adapter.onExitToLeft.invoke(category)
                    } else {
                        val onFocused = category.isHeader
                        if (onFocused) {
                            // Leaving a header posts a DispatchRunnable to the list. Nothing
                            // happens when the adapter has no recyclerView.
                            adapter.recyclerView?.post(DispatchRunnable(17, adapter))
                        }
                    }
                }
            }
            4 -> {
                val activity = target as LoginActivity
                val button = extra as Button
                if (hasFocus) {
                    // The field's id is stored and set as the button's right neighbour, so moving
                    // right from the button returns to the last focused field.
                    activity.emailFieldId = view.id
                    button.nextFocusRightId = view.id
                } else if (view is EditText) {
                    activity.hideKeyboard(view)
                }
            }
            5 -> {
                val tv = target as TextView
                val activity = extra as AddonPlayerActivity
                AddonPlayerActivity.styleOptionButton(tv, activity, hasFocus)
            }
            6 -> {
                val holder = target as RecyclerView.ViewHolder
                val adapter: SearchRowsAdapter = extra as SearchRowsAdapter
                if (hasFocus) {
                    val pos = holder.bindingAdapterPosition
                    // Focusing a row calls onFooterClick with its position. This is skipped while
                    // the holder is unbound.
                    if (pos != RecyclerView.NO_POSITION) adapter.onFooterClick(pos)
                }
            }
            7 -> {
                val owner = target as PlaylistSetupDialog
                val label = extra as String
                // Only focus gains are recorded, so the label of the last focused control stays
                // after focus leaves.
                if (hasFocus) owner.lastFocusedLabel = label
            }
            8 -> {
                val ctx = target as Context
                val tv2 = extra as TextView
                val bg = GradientDrawable().apply { cornerRadius = ChannelDialogs.dpToPx(ctx, 6).toFloat() }
                // A new background with 6 dp corners is built on each change. On focus it gets the
                // theme's focus fill and a 2 dp accent stroke; otherwise it is transparent with no
                // stroke. Each colour falls back to a fixed value.
                bg.setColor(if (hasFocus) AppearanceHelper.resolveColorWithFallback(ctx, 0x7F0402CE, Color.parseColor("#262B33")) else Color.TRANSPARENT)
                if (hasFocus) bg.setStroke(ChannelDialogs.dpToPx(ctx, 2), AppearanceHelper.resolveColorWithFallback(ctx, 0x7F0402CD, Color.parseColor("#00E5FF")))
                view.background = bg
                tv2.setTextColor(if (hasFocus) AppearanceHelper.resolveColorWithFallback(ctx, 0x7F0402CD, Color.parseColor("#00E5FF")) else Color.WHITE)
            }
            9 -> {
                val holder = target as ItemViewHolder
                val adapter = extra as OptionsAdapter
                val position = holder.bindingAdapterPosition
                // As with kind 6, focusing a bound options row acts as a click.
                if (hasFocus && position != RecyclerView.NO_POSITION) {
                    adapter.onClick?.invoke(position)
                }
            }
            10 -> {
                val textView3 = target as TextView
                val activity = extra as SportsHubActivity
                textView3.setTextColor(if (hasFocus) Color.WHITE else activity.mutedTextColor)
            }
            11 -> {
                val card = target as FrameLayout
                val activity2 = extra as SportsVideoActivity
                // The card background is rebuilt each time: black with 10 dp corners, a 2 dp
                // highlight stroke on focus and a 1 dp dim stroke otherwise.
                val bg2 = GradientDrawable().apply { cornerRadius = activity2.dpToPx(10).toFloat() }
                bg2.setColor(Color.BLACK)
                bg2.setStroke(activity2.dpToPx(if (hasFocus) 2 else 1), if (hasFocus) Color.rgb(56, 189, 248) else Color.rgb(34, 46, 66))
                card.background = bg2
            }
            12 -> {
                val adapter = target as SeasonAdapter
                val s = extra as Season
                if (hasFocus) adapter.clickHandler(s)
            }
            13 -> {
                val activity = target as VodSearchActivity
                if (hasFocus) {
                    // The focused view is stored and its row scrolled so the view sits in the
                    // middle. Example: left 900, width 200 and row width 1200 give 1000 − 600 =
                    // 400, and near the start a negative result is clamped to 0. view.left is
                    // measured within its parent.
                    activity.leanbackFocus = view
                    val center = view.left + view.width / 2
                    val rowContainer = extra as HorizontalScrollView
                    val targetScroll = (center - rowContainer.width / 2).coerceAtLeast(0)
                    rowContainer.smoothScrollTo(targetScroll, 0)
                }
            }
            else -> {
                val activity = target as MultiviewActivity
                // Both focus gain and focus loss go to the activity, along with the tile and the
                // focus state.
                activity.onTileFocusChanged(extra as MultiviewTile, view, hasFocus)
            }
        }
    }
}
