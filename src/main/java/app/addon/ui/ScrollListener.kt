/*
 * Serves several lists through one scroll listener whose integer type picks the behaviour and
 * whose target is cast to the owner that behaviour expects, so a type paired with the wrong owner
 * fails with a ClassCastException. Kinds 0, 1 and 9 ask their owner for more content as the list
 * nears its end, kind 3 prefetches channel logos ahead of the scroll, and kind 6 saves the
 * player's scroll position. Kinds 2, 4 and 5 wait for scrolling to settle and then hand the first
 * visible position to their owner.
 */
package app.addon.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.epg2.ChannelGuideAdapter
import app.home.channels.ChannelTab
import app.home.channels.LayoutMode
import app.home.channels.LiveTvController
import app.kotlin.SupportUtils
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/** Scroll callbacks for several lists; [type] selects the behaviour and [target] is its owner. */

class ScrollListener(
    val type: Int,
    val target: Any,
) : RecyclerView.OnScrollListener() {
    /**
     * Only kinds 0, 1, 3, 6 and 9 react here; kind 6 runs on every scroll event in either
     * direction, while the others check the direction first.
     */
    override fun onScrolled(recyclerView: RecyclerView, horizontalDx: Int, dy: Int) {
        // Every list here scrolls vertically, so the vertical delta is the one the branches read.
        val dx = dy
        when (type) {
            0 -> {
                if (dx > 0) {
                    val lm = recyclerView.layoutManager as? GridLayoutManager ?: return
                    val owner = target as AddonDiscoverController
                    val totalItems = owner.gridAdapter.items.size
                    if (totalItems <= 0) return
                    val lastVisible = lm.findLastVisibleItemPosition()
                    // The load fires within two rows of the end, e.g. with 60 items and spanCount
                    // 6 it fires once the last visible index reaches 48.
                    if (lastVisible >= totalItems - owner.gridAdapter.spanCount * 2) {
                        owner.loadNextPage()
                    }
                }
            }
            1 -> {
                if (dx > 0) {
                    val catalogAdapter = target as CatalogAdapter
                    if (catalogAdapter.items.isEmpty()) return
                    val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                    val lastVisible = lm.findLastVisibleItemPosition()
                    // Here spanCount * 2 counts list items rather than grid rows, e.g. with 20
                    // items and spanCount 3 the load fires once the last visible index reaches 14.
                    if (lastVisible >= catalogAdapter.items.size - catalogAdapter.spanCount * 2) {
                        catalogAdapter.onLoadMore?.invoke()
                    }
                }
            }
            3 -> {
                // Prefetch logos for up to 12 rows beyond the visible range, in the
                // direction of the scroll only.
                val adapter = target as ChannelGuideAdapter
                if (adapter.logosDisabled) return
                if (adapter.prefetchCount <= 0) return
                if (dx == 0) return
                if (adapter.rows.isEmpty()) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val loader = SupportUtils.getImageLoader(recyclerView.context)
                if (dx > 0) {
                    val last = lm.findLastVisibleItemPosition()
                    if (last == -1) return
                    // Example with 30 rows and last visible 25: start 26, end clamped from 37 to
                    // 29. If the last row itself is visible, start and end are both 29 and the pos
                    // <= last check skips it.
                    val start = (last + 1).coerceAtMost(adapter.rows.size - 1)
                    val end = (last + 12).coerceAtMost(adapter.rows.size - 1)
                    for (pos in start..end) {
                        if (pos <= last || pos < 0 || pos >= adapter.rows.size) continue
                        adapter.prefetchLogo(loader, recyclerView.context, adapter.resolveChannelLogo(adapter.rows[pos].channel))
                    }
                } else {
                    val first = lm.findFirstVisibleItemPosition()
                    if (first == -1) return
                    // Example with first visible 5: rows 0 to 4 are prefetched. With first visible
                    // 0 the range collapses to 0, and the pos >= first check skips it.
                    val start = (first - 12).coerceAtLeast(0)
                    val end = (first - 1).coerceAtLeast(0)
                    for (pos in start..end) {
                        if (pos >= first || pos < 0 || pos >= adapter.rows.size) continue
                        adapter.prefetchLogo(loader, recyclerView.context, adapter.resolveChannelLogo(adapter.rows[pos].channel))
                    }
                }
            }
            6 -> {
                // Only while the list itself has focus.
                val activity = target as PlayerActivity
                // Saves the position only while the list holds focus and the activity's focusMoved
                // flag is not set.
                if (!activity.focusMoved && recyclerView.hasFocus()) {
                    activity.saveRecentScrollPosition()
                }
            }
            // Kind 7 was RecyclerView's own FastScroller listener, merged into this group by the
            // shrinker; FastScroller registers that listener itself, so nothing here builds kind 7.
            9 -> {
                if (dx > 0) {
                    val last = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: -1
                    val activity = target as VodBrowseActivity
                    // last falls back to -1 when the layout manager is not linear, so a load can
                    // then start only when rows.size is 2 or less. With 10 rows the load starts
                    // once index 7 is visible.
                    if (last >= activity.homeAdapter.rows.size - 3) {
                        VodBrowseActivity.startContentLoad(activity)
                    }
                }
            }
        }
    }

    /**
     * Kinds 2, 4 and 5 react only on SCROLL_STATE_IDLE; a missing linear manager or -1 (nothing
     * visible) is reported as position 0.
     */
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (type) {
            2 -> if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                EpgGuideActivity.onScrollSettled(
                    target as EpgGuideActivity,
                    (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()?.let { if (it >= 0) it else 0 } ?: 0,
                )
            }
            4 -> if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val controller = target as LiveTvController
                // In compact layout the callback is skipped unless the channels tab is current.
                if (controller.currentTab == ChannelTab.CHANNELS || controller.layoutMode() != LayoutMode.COMPACT) {
                    val first = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
                    controller.onScrollIdle(if (first != null && first >= 0) first else 0)
                }
            }
            5 -> if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                val activity = target as TvHomeActivity
                // Nothing loads while no category is selected.
                activity.selectedCategory?.let { category ->
                    val first = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
                    TvHomeActivity.loadCategoryProgrammes(activity, category, if (first != null && first >= 0) first else 0)
                }
            }
        }
    }
}
