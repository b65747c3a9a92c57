package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.ItemDiffCallback
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Rail row: a header with the league logo and title above the rail's list of items. */
class RailViewHolder(
    val activity: SportsHubActivity,
    layout: LinearLayout,
) : RecyclerView.ViewHolder(layout) {
    val logoContainer = FrameLayout(activity).apply { visibility = View.GONE }
    val titleView = activity.createTextView("", Color.WHITE, 17f).apply {
        typeface = Typeface.DEFAULT_BOLD
    }
    val railList = RecyclerView(activity, null).apply {
        // Only premium activities get the edge-scroll manager, which prefetches 6 items at first
        // and is the one focusItem turns smooth scrolling off on. Others get a plain horizontal
        // LinearLayoutManager.
        layoutManager = if (activity.isPremium()) EdgeScrollLayoutManager(activity).apply {
            initialPrefetchItemCount = 6
        } else {
            LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        }
        // All rails share the activity's view pool.
        setRecycledViewPool(activity.layoutManager)
        // With clipToPadding off, items draw into the 24dp end padding instead of being cut at it.
        // alignSelectedItem counts that padding when it works out the furthest scroll.
        clipToPadding = false
        setPadding(0, activity.dpToPx(2), activity.dpToPx(24), activity.dpToPx(6))
        // No item animator, so the diff updates from bindRail apply without change animations.
        itemAnimator = null
        setHasFixedSize(true)
        isFocusable = false
        descendantFocusability =
            ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Nested scrolling is off so this rail's horizontal scrolls are not passed to a
        // nested-scrolling parent.
        isNestedScrollingEnabled = false
    }
    var adapter: SportsRailAdapter? = null
    var railId: String? = null

    /**
     * Counter bumped each time this holder takes on a different rail in [bindRail] and each time
     * [restoreScrollAsync] starts a scroll restore.
     */
    var bindVersion = 0

    init {
        val headerRow = activity.createRowLayout()
        headerRow.setPadding(activity.dpToPx(4), activity.dpToPx(6), activity.dpToPx(4), activity.dpToPx(6))
        layout.orientation = LinearLayout.VERTICAL
        layout.isFocusable = false
        layout.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        val logoParams = LinearLayout.LayoutParams(activity.dpToPx(22), activity.dpToPx(22))
        logoParams.marginEnd = activity.dpToPx(8)
        headerRow.addView(logoContainer, logoParams)
        headerRow.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(headerRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(railList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** Bind a rail: header title and logo, its adapter and its saved focus position. */
    fun bindRail(rail: SportsRail) {
        // Rails with highlights get a taller list than plain fixture rails.
        val hasHero = rail.highlights.isNotEmpty()
        val headerHeight = if (hasHero) 178 else 138
        val cachedScores = activity.cachedScores
        val railHeight = activity.dpToPx(headerHeight)
        // Assigning layoutParams asks for a new layout, so it only happens when the height really
        // changes.
        if (railList.layoutParams.height != railHeight) {
            railList.layoutParams =
                (railList.layoutParams as LinearLayout.LayoutParams).apply { height = railHeight }
        }
        val oldRailId = railId
        val id = rail.id
        // Save the outgoing rail's focused index under its own id before this holder switches, so
        // going back to that rail restores it.
        if (oldRailId != null && id != oldRailId) {
            val oldAdapter = adapter
            if (oldAdapter != null) {
                cachedScores[oldRailId] = oldAdapter.focusedIndex
            }
        }
        railId = id
        // Rises on the first bind (old id null) and on a change of rail, not when the same rail is
        // bound again.
        if (oldRailId != id) {
            // A different rail now uses this holder.
            bindVersion += 1
        }
        val title = rail.title
        val itemCount = rail.count
        // E.g. "Premier League" with 12 events shows "Premier League  ·  12". No suffix for 0
        // events or when the title already contains "12".
        val countLabel = if (itemCount > 0 && !title.contains(itemCount.toString())) {
            "  \u00b7  $itemCount"
        } else {
            ""
        }
        titleView.text = title + countLabel
        val items = rail.events
        val itemEvent = items.firstOrNull()
        // Matches the first event's league id, or a league whose name equals the title ignoring
        // case; the first hit wins.
        val leagueFallback = activity.leagues.firstOrNull { candidate ->
            (itemEvent != null && candidate.id == itemEvent.leagueId) || candidate.name.equals(title, true)
        }
        val headerLeagueId = itemEvent?.leagueId ?: leagueFallback?.id.orEmpty()
        val resolvedBadge = activity.resolveLeagueBadge(
            headerLeagueId,
            title,
            leagueFallback?.badge,
        )
        // Holders are reused across rails, so the previous rail's badge is always cleared first.
        logoContainer.removeAllViews()
        val hasBadge = !resolvedBadge.isNullOrBlank()
        if (hasBadge) {
            val logoView = activity.createBadgeView(
                false,
                title,
                22,
                resolvedBadge,
            )
            logoContainer.addView(logoView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            logoContainer.visibility = View.VISIBLE
        } else {
            logoContainer.visibility = View.GONE
        }
        // Keep one adapter instance per rail id.
        val adapters = activity.adapters
        // Adapters live in the activity by rail id, so focus and state outlive this holder's
        // recycling.
        val itemAdapter = adapters[id] ?: SportsRailAdapter(activity, id).also {
            adapters[id] = it
        }
        val adapterChanged = adapter !== itemAdapter
        adapter = itemAdapter
        // Setting an adapter resets the list's views, so only do it when the instance differs.
        if (railList.adapter !== itemAdapter) {
            railList.adapter = itemAdapter
        }
        val oldState = itemAdapter.state
        // Compared with equals; an equal rail skips every notify call below.
        val contentChanged = oldState != rail
        if (contentChanged) {
            val bindCount = if (hasHero) rail.highlights.size else items.size
            val saved = itemAdapter.focusedIndex
            val stableCount = bindCount - 1
            // E.g. saved 7 with 5 items gives 4; with 0 items the range is 0..0, giving 0.
            val safeIndex = saved.coerceIn(0, if (stableCount < 0) 0 else stableCount)
            itemAdapter.state = rail
            itemAdapter.focusedIndex = safeIndex
            itemAdapter.activity.cachedScores[itemAdapter.railId] = safeIndex
            if (oldState != null) {
                val oldList = oldState.highlights
                // True when the old rail had highlights and the new one has none, or the reverse.
                // Such a switch gets a full refresh instead of a diff.
                if (oldList.isEmpty() != hasHero.not()) {
                    // Highlights appeared or disappeared: a full refresh is required.
                    itemAdapter.notifyDataSetChanged()
                } else if (hasHero) {
                    // Dispatch only the changed items.
                    DiffUtil.calculateDiff(ItemDiffCallback(oldList, rail.highlights, 4))
                        .dispatchUpdatesTo(itemAdapter)
                } else {
                    val sameDay = oldState.day == rail.day
                    DiffUtil.calculateDiff(
                        FixtureDiffCallback(
                            oldState.events,
                            items,
                            sameDay,
                        ),
                    ).dispatchUpdatesTo(itemAdapter)
                }
            } else {
                // First state for this adapter: there is no old list to diff against.
                itemAdapter.notifyDataSetChanged()
            }
        }
        // Read after the new state is set; this count can differ from bindCount above.
        val railCount = itemAdapter.itemCount
        // Restore this rail's focused item, clamped to the current item count.
        val newFocusedIndex = if (railCount > 0) {
            (cachedScores[id] ?: itemAdapter.focusedIndex).coerceIn(0, railCount - 1)
        } else {
            0
        }
        cachedScores[id] = newFocusedIndex
        itemAdapter.focusedIndex = newFocusedIndex
        // A refresh of a rail that holds focus does not realign it under the user.
        if (adapterChanged || !railList.hasFocus()) {
            alignSelectedItem()
        }
    }

    /**
     * Bumps [bindVersion] and runs a [DeferredScrollRunnable] for [targetIndex] with the new
     * version and the activity's current rail generation.
     */
    fun restoreScrollAsync(targetIndex: Int) {
        // Pre-increment: the runnable gets the new value, so earlier values no longer match
        // bindVersion.
        val myVersion = ++bindVersion
        val generation = activity.railGeneration
        // Runs directly on this thread, not posted; a newer bind or rail generation wins.
        if (myVersion == bindVersion && generation == activity.railGeneration) focusItem(targetIndex)
    }

    /**
     * Set the rail's focused item and focus its view. Returns true when the item's view took
     * focus; false when the rail is empty, not laid out yet, or the item has no view.
     */
    fun focusItem(adapterPos: Int): Boolean {
        val itemAdapter = adapter ?: return false
        val count = itemAdapter.itemCount
        // An empty rail returns false without touching focusedIndex or the cache.
        if (count <= 0) return false
        val clamped = adapterPos.coerceIn(0, count - 1)
        itemAdapter.focusedIndex = clamped
        railId?.let { activity.cachedScores[it] = clamped }
        // Smooth scrolling stays off while the item is aligned and focused.
        val edgeLm = railList.layoutManager as? EdgeScrollLayoutManager
        // If a layout is pending this returns false, but the clamped index is already saved for
        // later.
        if (!railList.isLayoutRequested && !railList.hasPendingAdapterUpdates()) {
            val target = railList.findViewHolderForAdapterPosition(clamped)
            if (target != null) {
                // The finally block turns smooth scrolling back on even if alignment or
                // requestFocus throws.
                if (edgeLm != null) edgeLm.smoothScrollDisabled = true
                try {
                    alignSelectedItem()
                    // Highlight cards take focus on their thumbnail frame when they have one.
                    val holder = target as? HighlightViewHolder
                    val candidate = holder?.thumbnailFrame ?: target.itemView
                    return candidate.requestFocus()
                } finally {
                    if (edgeLm != null) edgeLm.smoothScrollDisabled = false
                }
            }
        }
        return false
    }

    /**
     * Records the rail's focused item WITHOUT focusing or scrolling: clamps [adapterPos] to the
     * item count and saves it in the adapter and in [SportsHubActivity.cachedScores].
     */
    fun setScrollPosition(adapterPos: Int) {
        val itemAdapter = adapter ?: return
        val count = itemAdapter.itemCount
        // An empty rail records 0.
        val clamped = if (count <= 0) 0 else adapterPos.coerceIn(0, count - 1)
        itemAdapter.focusedIndex = clamped
        railId?.let { activity.cachedScores[it] = clamped }
    }

    /**
     * Scrolls the rail so the focused item starts at the list's start padding, without scrolling
     * past the end of the last item.
     */
    fun alignSelectedItem() {
        val itemAdapter = adapter ?: return
        val itemCount = itemAdapter.itemCount
        val selectedIndex =
            if (itemCount > 0) {
                itemAdapter.focusedIndex.coerceIn(0, itemCount - 1)
            } else {
                0
            }
        val trailerCount = itemAdapter.getTrailerCount()
        // The alignment index is capped at the trailer count: e.g. trailer count 3 with item 5
        // selected aligns item 3.
        val alignmentIndex = if (selectedIndex <= trailerCount) selectedIndex else trailerCount
        railList.stopScroll()
        val lm = railList.layoutManager as? LinearLayoutManager ?: return
        val selectedView = lm.findViewByPosition(alignmentIndex)
        val selectedParams = selectedView?.layoutParams as? RecyclerView.LayoutParams
        // Without a laid-out view to measure, hand the index to w1 with offset 0 and stop.
        if (selectedView == null || selectedParams == null || railList.childCount <= 0 || railList.isLayoutRequested) {
            lm.scrollToPositionWithOffset(alignmentIndex, 0)
            return
        }
        // E.g. E = 120, left margin 8, start padding 0 gives 112 px to scroll.
        val selectedStart = lm.getDecoratedLeft(selectedView) - selectedParams.leftMargin - railList.paddingStart
        var scrollDelta = selectedStart
        // Only forward scrolls are capped; a negative delta scrolls back unchanged.
        if (scrollDelta > 0 && itemCount > 0) {
            val lastView = lm.findViewByPosition(itemCount - 1)
            if (lastView != null) {
                val lastParams = lastView.layoutParams as RecyclerView.LayoutParams
                // E.g. H = 1300, right margin 8, width 1280, end padding 24: 1308 - 1256 = 52 px
                // at most.
                val lastEnd = lm.getDecoratedRight(lastView) + lastParams.rightMargin -
                    (railList.width - railList.paddingEnd)
                // When the last item already ends inside the list, the cap is 0 and the selected
                // item is not scrolled forward.
                val maxScroll = if (lastEnd < 0) 0 else lastEnd
                if (selectedStart > maxScroll) {
                    scrollDelta = maxScroll
                }
            }
        }
        if (scrollDelta != 0) {
            railList.scrollBy(scrollDelta, 0)
        }
    }
}
