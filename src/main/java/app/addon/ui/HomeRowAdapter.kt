/*
 * Hosts the home screen's vertical list of browse rows, each row holding its own horizontal
 * RecyclerView driven by a ContentRowAdapter that is created once per row key and kept in
 * cardAdaptersByRow. Display settings are stored on this adapter and pushed both to every existing
 * card adapter and to each new one when it is first bound. Vertical focus moves go through
 * moveFocusTo, which records the card index per row in savedPositions, scrolls the outer list and
 * posts a FocusItemRunnable tagged with a fresh loadToken. updateRows diffs the new row list
 * against the old one, drops card adapters for rows that are gone and applies positions queued by
 * setRowPosition.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.remote.ActionDispatcher
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.ui.addon.LeftAlignLinearLayoutManager
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.util.DisplayHelper

class HomeRowAdapter(
    val onCardClicked: (BrowseItem) -> Unit,
    val onCardFocused: (BrowseItem) -> Unit,
    val onExitLeft: () -> Unit,
    val onRowSelected: (BrowseItem) -> Unit,
    val onRowExit: (() -> Unit)? = null,
) : RecyclerView.Adapter<AddonRowViewHolder>() {

    /**
     * One pool is given to every inner row RecyclerView in onCreateViewHolder, so card views
     * recycle across rows; view types 0, 1 and 2 are capped at 48, 24 and 8 spare views.
     */
    val sharedViewPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(0, 48)
        setMaxRecycledViews(1, 24)
        setMaxRecycledViews(2, 8)
    }

    var cardWidthDp = 140
    private var showTitles = true
    var cardEnabled = true
    var instantScroll = false
    var smoothScroll = true
    var cardStyle = "card"
    var useEpisodeThumbs = true
    var blurNextUp = false
    var showProgress = false
    var showBadge = false
    var useCustomSpacing = false
    var spacingLeft = 42
    var spacingTop = 10
    var spacingRight = 50
    var cardGapDp = 8
    var landscapePosters = false
    var cardDepthEnabled = false
    var cardDepthEdge = 42
    var cardDepthSheen = 50
    var cardDepthCoverage = 10
    private var accentColor: Int = 0
    /**
     * The JVM name avoids a clash: the default setter would compile to setFocusEnabled(Boolean),
     * the same signature as the setFocusEnabled function below.
     */
    @set:JvmName("assignFocusEnabled")
    var focusEnabled = true
    /**
     * Key of the row that should own focus; resolved back to an index with indexOfFirst on each
     * use, so it survives rows being reordered.
     */
    var selectedRowId: String? = null
    /**
     * Row key to last card index, kept clamped through resolvePosition so it never points past the
     * row or at a SeeAllCategory tile.
     */
    val savedPositions = mutableMapOf<String, Int>()
    val cardAdaptersByRow = mutableMapOf<String, ContentRowAdapter>()
    /**
     * Renamed setter for the same reason as focusEnabled: the default name would clash with the
     * setRows(List) function.
     */
    @set:JvmName("assignRows")
    var rows: List<BrowseRow> = emptyList()
    var recyclerView: RecyclerView? = null
    /**
     * Bumped by each focus request, invalidation and reset, so every posted FocusItemRunnable
     * carries the value that was current when it was posted.
     */
    var loadToken = 0
    /**
     * Non-null while a vertical move is still settling; moveFocusTo starts from this row instead
     * of the caller's index, and bind-time refocus is skipped while it is set.
     */
    var pendingFocusRowId: String? = null
    var lastScrollTime = 0L
    val scrollDebounceMs = 110L
    /**
     * Positions queued by setRowPosition; they are written into savedPositions at the start of the
     * next updateRows and then cleared.
     */
    val pendingPositions = mutableMapOf<String, Int>()

    /**
     * Copies only the continue-watching style settings; the other card settings reach the adapters
     * through their own setters.
     */
    fun config(layout: AddonLayoutStore) {
        cardStyle = layout.continueWatchingCardStyle
        useEpisodeThumbs = layout.useEpisodeThumbnailsInCw
        blurNextUp = layout.blurContinueWatchingNextUp
        for (adapter in cardAdaptersByRow.values) {
            adapter.setStyle(cardStyle, useEpisodeThumbs, blurNextUp)
        }
    }

    fun bindLayout(owner: LifecycleOwner, layout: AddonLayoutStore) {
        config(layout)
        // The observer re-reads the store on every change and restyles all existing card adapters.
        layout.observeContinueWatchingAppearance(owner) { config(layout) }
    }

    /**
     * Cancels in-flight focus work: the token bump and cleared pending row discard queued focus
     * state, and each visible holder's requestCounter and its adapter's detachCount are
     * incremented.
     */
    fun invalidateRows() {
        loadToken++
        pendingFocusRowId = null
        recyclerView?.stopScroll()
        // Despite the name, blockFocus sets FOCUS_AFTER_DESCENDANTS, undoing the descendant block
        // that moveFocusTo's scroll path applies.
        blockFocus()
        recyclerView?.let { rv ->
            for (i in 0 until rv.childCount) {
                val holder = rv.findContainingViewHolder(rv.getChildAt(i)) as? AddonRowViewHolder ?: continue
                holder.requestCounter++
                holder.adapter?.detachCount++
            }
        }
    }

    /**
     * Example: for a row with items [A, B, SeeAll] and position 5, the index is clamped to 2,
     * which is a SeeAllCategory, so the reverse scan returns 1. An unknown row or null key only
     * maps negatives to 0, and an empty row gives 0.
     */
    fun resolvePosition(position: Int, rowKey: String?): Int {
        if (rowKey == null) return if (position < 0) 0 else position
        val row = rows.firstOrNull { it.key == rowKey } ?: return if (position < 0) 0 else position
        val items = row.items
        if (items.isEmpty()) return 0
        val clamped = position.coerceIn(0, items.lastIndex)
        if (items[clamped] is SeeAllCategory) {
            for (i in items.indices.reversed()) {
                if (items[i] !is SeeAllCategory) return i
            }
            // Reached only when every item in the row is a SeeAllCategory.
            return 0
        }
        return clamped
    }

    /**
     * Returns true only when the selected row is bound on screen and its card adapter is past the
     * first card; it then scrolls that row back to card 0. It returns false when already at card 0
     * so the caller can handle the key itself.
     */
    fun focusSelectedRow(): Boolean {
        val rowId = selectedRowId ?: return false
        val rowIdx = rows.indexOfFirst { it.key == rowId }
        if (rowIdx < 0) return false
        val holder = recyclerView?.findViewHolderForAdapterPosition(rowIdx) as? AddonRowViewHolder ?: return false
        val pos = holder.adapter?.selectedIndex ?: 0
        if (pos <= 0) return false
        holder.postScroll(0)
        return true
    }

    /**
     * Puts focus on card 0 of the first row. When the RecyclerView or its context is missing, the
     * TV check is skipped and the request goes ahead.
     */
    fun requestInitialFocus() {
        val rv = recyclerView
        if (rv != null) {
            val ctx = rv.context
            if (ctx != null) {
                // Initial focus is only requested on TV devices
                val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // The device counts as a TV when the UI mode says so or the package manager
                // reports the leanback or television feature.
                val isTelevision = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    ctx.packageManager.let { pm ->
                        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    }
                if (!isTelevision) return
            }
        }
        val token = ++loadToken
        rows.getOrNull(0)?.key?.let {
            selectedRowId = it
            savedPositions[it] = 0
            cardAdaptersByRow[it]?.selectedIndex = 0
        }
        rows.getOrNull(0)?.let { recyclerView?.post(FocusItemRunnable(this, token, 0, it)) }
    }

    /**
     * Negative indexes become 0. The position is stored both as saved and as pending, so the next
     * updateRows re-applies it to whatever adapter then holds this row key.
     */
    fun setRowPosition(index: Int, rowKey: String) {
        val pos = if (index < 0) 0 else index
        pendingPositions[rowKey] = pos
        savedPositions[rowKey] = pos
        selectedRowId = rowKey
        cardAdaptersByRow[rowKey]?.selectedIndex = pos
    }

    /**
     * Acts only while a vertical move is still pending; it chains the next step from that pending
     * row. With no pending row it does nothing.
     */
    fun moveFocusBy(delta: Int, isCardBrowsing: Boolean) {
        // Key repeats during card browsing are dropped when they arrive within scrollDebounceMs
        // (110 ms) of the last accepted move.
        if (isCardBrowsing && SystemClock.uptimeMillis() - lastScrollTime < scrollDebounceMs) return
        val pendingKey = pendingFocusRowId ?: return
        val pendingIdx = rows.indexOfFirst { it.key == pendingKey }
        moveFocusTo(pendingIdx, delta, isCardBrowsing)
    }

    override fun getItemCount(): Int = rows.size

    /**
     * Chooses the starting row, saves the current card index of the row being left, selects the
     * target row and its stored card, then either focuses a bound target directly or scrolls the
     * list first.
     */
    fun moveFocusTo(fromRowIndex: Int, delta: Int, isCardBrowsing: Boolean) {
        if (!focusEnabled) return
        val now = SystemClock.uptimeMillis()
        if (isCardBrowsing && now - lastScrollTime < scrollDebounceMs) return
        lastScrollTime = now

        val pendingKey = pendingFocusRowId
        val pendingRowIdx = if (pendingKey != null) rows.indexOfFirst { it.key == pendingKey } else -1
        val rv = recyclerView

        var effectiveFrom: Int
        // A pending row wins because the layout may not yet show the row the caller believes is
        // focused. While the list is scrolling or missing, selectedRowId is used if it still
        // exists.
        if (pendingKey != null && pendingRowIdx >= 0) {
            effectiveFrom = pendingRowIdx
        } else if (rv == null || rv.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            val selId = selectedRowId
            effectiveFrom = if (selId != null) {
                val idx = rows.indexOfFirst { it.key == selId }
                if (idx >= 0) idx else fromRowIndex
            } else {
                fromRowIndex
            }
        } else {
            effectiveFrom = fromRowIndex
        }

        val next = effectiveFrom + delta
        // Example: starting from row 3 with delta +1 in a 4-row list gives next = 4, which is out
        // of range, so nothing changes and the debounce time has already been updated.
        if (next < 0 || next >= rows.size) return

        rows.getOrNull(effectiveFrom)?.let {
            // Prefers the live adapter index over the saved one, so the card the user actually
            // reached is remembered.
            val adapterPos = cardAdaptersByRow[it.key]?.selectedIndex ?: savedPositions[it.key] ?: 0
            val clamped = resolvePosition(adapterPos, it.key)
            savedPositions[it.key] = clamped
            cardAdaptersByRow[it.key]?.selectedIndex = clamped
        }

        val token = ++loadToken
        val targetRow = rows[next]
        selectedRowId = targetRow.key
        val rawTarget = savedPositions[targetRow.key] ?: 0
        val targetPos = resolvePosition(rawTarget, targetRow.key)
        savedPositions[targetRow.key] = targetPos
        cardAdaptersByRow[targetRow.key]?.selectedIndex = targetPos

        rv ?: return
        val lm = rv.layoutManager as? LinearLayoutManager ?: return
        val topAlignLm = lm as? TopAlignLinearLayoutManager
        // Touch-scroll mode is turned on exactly when the list will jump instead of animating.
        topAlignLm?.userTouchScrolling = !smoothScroll || instantScroll

        val targetHolder = rv.findViewHolderForAdapterPosition(next) as? AddonRowViewHolder
        // Fast path: the target row is already bound and the list is idle and not in layout, so
        // the row can be selected and scrolled in place with no outer scroll.
        if (targetHolder != null && !rv.isComputingLayout && pendingFocusRowId == null && rv.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            pendingFocusRowId = targetRow.key
            blockFocus()
            targetHolder.setSelectedIndex(targetPos)
            targetHolder.scrollToSelected()
            targetHolder.postScroll(targetPos)
            rv.post(FocusItemRunnable(this, token, targetPos, targetRow))
            return
        }

        // Slow path: focus is parked on the outer RecyclerView with descendants blocked, so the
        // focus search does not land on an arbitrary card while rows are scrolled into view.
        pendingFocusRowId = targetRow.key
        recyclerView?.let { rv ->
            rv.setPreserveFocusAfterLayout(false)
            rv.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            rv.isFocusable = true
            rv.requestFocus()
        }

        when {
            // Jumps when smooth scrolling is off or instant scrolling is on, placing the target
            // row at offset 0; otherwise it animates.
            !smoothScroll || instantScroll -> lm.scrollToPositionWithOffset(next, 0)
            else -> rv.smoothScrollToPosition(next)
        }

        // The 16 ms delay gives the scroll a frame to lay out the target row before the focus
        // runnable runs.
        rv.postDelayed(FocusItemRunnable(this, token, targetPos, targetRow), 16)
    }

    fun blockFocus() {
        recyclerView?.apply {
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            preserveFocusAfterLayout = true
        }
    }

    /**
     * Removes every ResumeItem whose contentId matches from all rows. Rows left empty are dropped
     * and lose their card adapter; others get the filtered list at once. The outer list is diffed
     * only if something changed.
     */
    fun removeContent(contentId: String) {
        val newRows = mutableListOf<BrowseRow>()
        var changed = false
        for (row in rows) {
            val filtered = row.items.filter { item ->
                if (item is ResumeItem && item.entity.contentId == contentId) {
                    return@filter false
                }
                true
            }
            if (filtered.size != row.items.size) {
                changed = true
                if (filtered.isNotEmpty()) {
                    newRows.add(row.withItems(filtered))
                    cardAdaptersByRow[row.key]?.setItems(filtered)
                } else {
                    cardAdaptersByRow.remove(row.key)
                }
            } else {
                newRows.add(row)
            }
        }
        if (changed) {
            updateRows(newRows)
        }
    }

    /**
     * Clears all selection and queued positions and returns every visible row to card 0 and the
     * list to the top; the token bump and detachCount increments mark earlier posted work as
     * outdated.
     */
    fun resetState() {
        loadToken++
        pendingFocusRowId = null
        selectedRowId = null
        savedPositions.clear()
        pendingPositions.clear()
        for (adapter in cardAdaptersByRow.values) {
            adapter.detachCount++
            adapter.selectedIndex = 0
        }
        recyclerView?.apply {
            stopScroll()
            (layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
            for (i in 0 until childCount) {
                val holder = findContainingViewHolder(getChildAt(i)) as? AddonRowViewHolder
                holder?.setSelectedIndex(0)
                holder?.scrollToSelected()
            }
        }
    }

    /**
     * Restores focus to selectedRowId at its saved card, falling back to requestInitialFocus when
     * no selected row still exists. Like requestInitialFocus, it runs only on TV devices.
     */
    fun refocusSelected() {
        if (!focusEnabled) return
        val rv = recyclerView
        if (rv != null) {
            val ctx = rv.context
            if (ctx != null) {
                // Refocusing is only done on TV devices
                val uiModeManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                val isTelevision = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    ctx.packageManager.let { pm ->
                        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    }
                if (!isTelevision) return
            }
        }
        val token = ++loadToken
        val rowId = selectedRowId
        val idx = if (rowId != null) rows.indexOfFirst { it.key == rowId } else -1
        if (idx < 0) {
            requestInitialFocus()
            return
        }
        val stored = savedPositions[rowId] ?: 0
        val pos = resolvePosition(stored, rowId)
        // Safe to assert non-null here: idx >= 0 means rowId matched a row.
        savedPositions[rowId!!] = pos
        cardAdaptersByRow[rowId]?.selectedIndex = pos

        val rv2 = recyclerView ?: return
        val lm = rv2.layoutManager as? LinearLayoutManager
        val topAlignLm = lm as? TopAlignLinearLayoutManager

        rv2.stopScroll()
        val holder = rv2.findViewHolderForAdapterPosition(idx) as? AddonRowViewHolder
        // Aligns the bound row's top with the list padding. Example: decorated top 120, top margin
        // 10, padding 20 gives delta 90, so the list scrolls by 90 px. A delta of 1 px or less is
        // left alone, and a pending layout uses scrollToPositionWithOffset instead.
        if (holder != null && lm != null && lm.findViewByPosition(idx) != null) {
            // programmaticScrolling stays set until the posted ResetScrollRunnable runs, and the
            // finally block posts it even if the alignment throws.
            topAlignLm?.programmaticScrolling = true
            try {
                val params = holder.itemView.layoutParams as? RecyclerView.LayoutParams
                val margin = params?.topMargin ?: 0
                val rowTop = lm.getDecoratedTop(holder.itemView)
                val delta = rowTop - margin - rv2.paddingTop
                when {
                    kotlin.math.abs(delta) > 1 && !rv2.isLayoutRequested -> rv2.scrollBy(0, delta)
                    rv2.isLayoutRequested -> lm.scrollToPositionWithOffset(idx, 0)
                }
                holder.setSelectedIndex(pos)
                holder.scrollToSelected()
                holder.postScroll(pos)
                rv2.post(FocusItemRunnable(this, token, pos, rows[idx]))
            } finally {
                rv2.post(ResetScrollRunnable(topAlignLm))
            }
            return
        }

        // Row not laid out yet: jump to it and let the posted runnable focus the card once it
        // exists.
        lm?.scrollToPositionWithOffset(idx, 0)
        recyclerView?.post(FocusItemRunnable(this, token, pos, rows[idx]))
    }

    /**
     * Hands the holder's row key and current card index to an ActionDispatcher; holders that are
     * unbound or have no card adapter are skipped.
     */
    fun releaseHolder(holder: AddonRowViewHolder) {
        val self = this
        val dispatcher = ActionDispatcher(1, self)
        val key = holder.title ?: return
        val adapter = holder.adapter ?: return
        dispatcher.invoke(key, adapter.selectedIndex)
    }

    /**
     * Color 0 clears the tint. Adapters whose spanGap already equals the color and already have a
     * tint (or are being cleared) are skipped.
     */
    fun setAccentColor(color: Int) {
        accentColor = color
        for (adapter in cardAdaptersByRow.values) {
            if (adapter.spanGap == color && (color == 0 || adapter.tintList != null)) continue
            adapter.spanGap = color
            adapter.tintList = if (color != 0) ColorStateList.valueOf(color) else null
        }
    }

    fun setCardsEnabled(enabled: Boolean) {
        cardEnabled = enabled
        for (adapter in cardAdaptersByRow.values) {
            // The rgb565Enabled flag on every existing card adapter follows cardEnabled.
            adapter.rgb565Enabled = enabled
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * Each row view's inner RecyclerView shares sharedViewPool. On non-TV devices the header,
     * paddings and margins are set for touch layouts in dp converted by DisplayHelper.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddonRowViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.addon_row_vertical, parent, false)

        val rv = view.findViewById<RecyclerView>(R.id.row_recycler)
        rv.setRecycledViewPool(sharedViewPool)

        val ctx = parent.context
        if (DisplayHelper.isNotTelevision(ctx)) {
            val padH = DisplayHelper.dpToPx(parent.context, 16)
            val label = view.findViewById<TextView>(R.id.row_header)
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.5f)
            label.setTextColor(Color.WHITE)
            label.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD))
            label.setLetterSpacing(0.01f)
            label.setPadding(padH, 0, padH, 0)
            (label.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.topMargin = DisplayHelper.dpToPx(parent.context, 14)
                lp.bottomMargin = DisplayHelper.dpToPx(parent.context, 10)
                label.layoutParams = lp
            }
            val rvPadH = DisplayHelper.dpToPx(parent.context, 10)
            rv.setPadding(rvPadH, rv.paddingTop, rvPadH, rv.paddingBottom)
            rv.clipToPadding = false
            view.setPadding(
                0, 0, 0,
                DisplayHelper.dpToPx(parent.context, 8)
            )
        }

        return AddonRowViewHolder(view)
    }

    /**
     * invalidateRows must run before the reference is cleared, since it reaches the rows through
     * recyclerView.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        invalidateRows()
        this.recyclerView = null
    }

    override fun onBindViewHolder(holder: AddonRowViewHolder, position: Int) {
        val row = rows[position]

        // A holder rebound to a different row first releases the old row's key and card index.
        if (holder.title != null && holder.title != row.key) {
            releaseHolder(holder)
        }

        // The saved position is clamped before any card adapter is created, so the index set after
        // setItems below starts in range.
        val savedPos = savedPositions[row.key] ?: 0
        val pos = resolvePosition(savedPos, row.key)
        savedPositions[row.key] = pos
        cardAdaptersByRow[row.key]?.selectedIndex = pos

        // A card adapter is built once per row key with the current settings; later setting
        // changes reach it through the setters, not through rebinding.
        val cardAdapter = cardAdaptersByRow.getOrPut(row.key) {
            ContentRowAdapter(
                onCardClicked,
                ListSelectionHandler(this, row, 1),
                onExitLeft,
                onRowSelected,
                cardWidthDp,
                showTitles,
                cardGapDp
            ).also {
                it.rgb565Enabled = cardEnabled
                it.setStyle(cardStyle, useEpisodeThumbs, blurNextUp)
                it.showProgress = showProgress
                it.showBadge = showBadge
                it.useCustomSpacing = useCustomSpacing
                it.spacingLeft = spacingLeft
                it.spacingTop = spacingTop
                it.spacingRight = spacingRight
                it.dimNonPoster = landscapePosters
                it.showOverlay = cardDepthEnabled
                it.gradientAlpha = cardDepthEdge
                it.gradientSpread = cardDepthCoverage
                it.gradientOffset = cardDepthSheen
                // Applied only for a non-zero accent, so a fresh adapter keeps its default tint
                // when no accent is set.
                if (accentColor != 0 && (it.spanGap != accentColor || accentColor != 0 && it.tintList == null)) {
                    it.spanGap = accentColor
                    it.tintList = if (accentColor != 0) ColorStateList.valueOf(accentColor) else null
                }
            }
        }

        // Handler objects are rebuilt each bind so they capture the row now shown in this holder.
        val itemHandler = RowItemCallback(this, 0, row)
        val rowHandler = ListSelectionHandler(this, row, 0)
        val instantScrollEnabled = instantScroll

        holder.title = row.key
        holder.requestCounter++
        holder.adapter = cardAdapter
        holder.headerView.text = row.title
        // The layout manager is created once per holder; on later binds only its scrollLocked and
        // prefetch settings are updated.
        if (holder.recyclerView.layoutManager == null) {
            val rowRecycler = holder.recyclerView
            val manager = LeftAlignLinearLayoutManager(rowRecycler.context)
            manager.scrollLocked = instantScrollEnabled
            rowRecycler.layoutManager = manager
        }
        (holder.recyclerView.layoutManager as? LeftAlignLinearLayoutManager)?.scrollLocked = instantScrollEnabled
        (holder.recyclerView.layoutManager as? LinearLayoutManager)?.initialPrefetchItemCount = 5
        // Item animations are removed from the row so setItems and index changes do not animate.
        holder.recyclerView.itemAnimator = null
        if (DisplayHelper.isNotTelevision(holder.itemView.context)) {
            DisplayHelper.configureForTouch(holder.recyclerView)
        }
        holder.recyclerView.isFocusable = false
        holder.recyclerView.setHasFixedSize(false)
        // The adapter is reassigned only when it differs, since setting it again would reset the
        // inner list.
        if (holder.recyclerView.adapter !== cardAdapter) {
            holder.recyclerView.adapter = cardAdapter
        }
        cardAdapter.setItems(row.items)
        // Clamped again against the items just set, so an empty row gets index 0.
        cardAdapter.selectedIndex = if (row.items.isNotEmpty()) pos.coerceIn(0, row.items.lastIndex) else 0
        holder.scrollToSelected()
        cardAdapter.itemCallback = itemHandler
        cardAdapter.focusHandler = { direction -> rowHandler(direction) == true }
        // Vertical keys from inside a row re-resolve the row's index at call time, because the
        // row's position may have changed since this bind.
        cardAdapter.lastLayoutKey = { delta, isRepeat ->
            moveFocusTo(rows.indexOfFirst { it.key == row.key }, delta, isRepeat)
        }

        val ctx = recyclerView?.context
        // Touch devices skip bind-time refocus entirely.
        if (ctx != null && DisplayHelper.isNotTelevision(ctx)) return
        // Refocuses on bind only for the selected row, when no vertical move is pending and the
        // row view does not already hold focus; during layout the scroll is posted instead of run
        // at once.
        if (focusEnabled && row.key == selectedRowId && pendingFocusRowId == null && !holder.itemView.hasFocus()) {
            if (recyclerView?.isComputingLayout == true) {
                recyclerView?.post(ActionRunnable(pos, 1, this, row, holder))
            } else {
                holder.postScroll(pos)
            }
        }
    }

    /**
     * Reattached rows show their saved card, clamped again in case the row's items changed while
     * detached.
     */
    override fun onViewAttachedToWindow(holder: AddonRowViewHolder) {
        super.onViewAttachedToWindow(holder)
        val key = holder.title ?: return
        val stored = savedPositions[key] ?: 0
        val resolved = resolvePosition(stored, key)
        savedPositions[key] = resolved
        holder.setSelectedIndex(resolved)
    }

    override fun onViewDetachedFromWindow(holder: AddonRowViewHolder) {
        releaseHolder(holder)
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Releases the row, bumps its counters and detaches the inner adapter, so the card adapter
     * stays in cardAdaptersByRow and can be attached to another holder.
     */
    override fun onViewRecycled(holder: AddonRowViewHolder) {
        releaseHolder(holder)
        holder.requestCounter++
        holder.adapter?.detachCount++
        holder.recyclerView.apply {
            stopScroll()
            adapter = null
        }
        holder.adapter = null
        holder.title = null
        super.onViewRecycled(holder)
    }

    fun setCardSpacing(enabled: Boolean, left: Int, top: Int, right: Int) {
        useCustomSpacing = enabled
        spacingLeft = left
        spacingTop = top
        spacingRight = right
        for (adapter in cardAdaptersByRow.values) {
            adapter.useCustomSpacing = enabled
            adapter.spacingLeft = left
            adapter.spacingTop = top
            adapter.spacingRight = right
        }
    }

    fun setCardGap(gap: Int) {
        cardGapDp = gap
        for (adapter in cardAdaptersByRow.values) {
            // The gap is stored on each adapter as positionOffset.
            adapter.positionOffset = gap
        }
    }

    fun setBadgeVisibility(progress: Boolean, badge: Boolean) {
        showProgress = progress
        showBadge = badge
        for (adapter in cardAdaptersByRow.values) {
            adapter.showProgress = progress
            adapter.showBadge = badge
        }
    }

    fun setFocusEnabled(enabled: Boolean) {
        focusEnabled = enabled
        // Any change to focusability also cancels pending focus work via invalidateRows.
        invalidateRows()
    }

    /**
     * Adapters already at this width with both poster sizes set are skipped. Otherwise the size is
     * computed at 2:3. Example: 140 dp at density 2.0 gives 280 × 420 px. An adapter not attached
     * to a RecyclerView gets 0 × 0.
     */
    fun setCardWidth(widthDp: Int) {
        cardWidthDp = widthDp
        for (adapter in cardAdaptersByRow.values) {
            if (adapter.baseWidth == widthDp && adapter.posterWidth > 0 && adapter.posterHeight > 0) continue
            adapter.baseWidth = widthDp
            val density = adapter.recyclerView?.resources?.displayMetrics?.density
            if (density != null) {
                adapter.posterWidth = (widthDp * density).toInt()
                adapter.posterHeight = (widthDp * 1.5f * density).toInt()
            } else {
                adapter.posterWidth = 0
                adapter.posterHeight = 0
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Landscape posters give every non-resume card the wide tile; with [alwaysShowLogo] the
     * title logo is drawn on those tiles.
     */
    fun setLandscapePosters(landscape: Boolean, alwaysShowLogo: Boolean) {
        // Only adapters whose dimNonPoster actually changes are redrawn.
        landscapePosters = landscape
        for (adapter in cardAdaptersByRow.values) {
            if (adapter.dimNonPoster != landscape) {
                adapter.dimNonPoster = landscape
                adapter.notifyDataSetChanged()
            }
        }
        // The logo flag is stored as the badge setting, keeping the current progress setting.
        setBadgeVisibility(showProgress, alwaysShowLogo)
    }

    /**
     * Card depth draws a shading gradient over each card: [edge] is its strength at the bottom,
     * [coverage] how much of the card it covers and [sheen] where it starts (percentages).
     */
    fun setCardDepth(enabled: Boolean, edge: Int, sheen: Int, coverage: Int) {
        // Every card adapter is redrawn, even when the values are unchanged.
        cardDepthEnabled = enabled
        cardDepthEdge = edge
        cardDepthSheen = sheen
        cardDepthCoverage = coverage
        for (adapter in cardAdaptersByRow.values) {
            adapter.showOverlay = enabled
            adapter.gradientAlpha = edge
            adapter.gradientSpread = coverage
            adapter.gradientOffset = sheen
            adapter.notifyDataSetChanged()
        }
    }

    fun setShowTitles(show: Boolean) {
        showTitles = show
        // Updates only the stored flag; no redraw is requested here.
        for (adapter in cardAdaptersByRow.values) {
            adapter.showTitles = show
        }
    }

    // The names other screens call the same operations by.
    fun setRowsFocusable(enabled: Boolean) = setFocusEnabled(enabled)
    fun restoreFocus() = refocusSelected()
    fun submitRows(newRows: List<BrowseRow>) = updateRows(newRows)
    fun setRows(newRows: List<BrowseRow>) = updateRows(newRows)
    fun setPendingFocus(index: Int, rowKey: String) = setRowPosition(index, rowKey)
    fun resetScroll() = resetState()
    fun setActive(active: Boolean) = setFocusEnabled(active)
    fun requestRowFocus() = focusSelectedRow()
    fun handleVerticalFocusRequest(delta: Int, isRepeat: Boolean) = moveFocusBy(delta, isRepeat)

    /** Focuses card [index] of the row [rowKey] (on the way back from a full grid). */
    fun restoreFocus(index: Int, rowKey: String) {
        // The position is stored before refocusing, so refocusSelected reads the new row and card.
        setRowPosition(index, rowKey)
        refocusSelected()
    }

    /**
     * Visible holders are released before the data changes. Queued positions are applied and card
     * adapters for rows no longer present are dropped. ItemDiffCallback then drives minimal
     * inserts, removes and moves.
     */
    fun updateRows(newRows: List<BrowseRow>) {
        val rv = recyclerView
        for (i in 0 until (rv?.childCount ?: 0)) {
            val holder = recyclerView?.findContainingViewHolder(
                recyclerView!!.getChildAt(i)
            ) as? AddonRowViewHolder ?: continue
            releaseHolder(holder)
        }

        for ((key, pos) in pendingPositions) {
            savedPositions[key] = pos
            cardAdaptersByRow[key]?.selectedIndex = pos
        }
        pendingPositions.clear()

        val keepKeys = HashSet<String>(newRows.size)
        for (row in newRows) keepKeys.add(row.key)
        cardAdaptersByRow.keys.retainAll(keepKeys)

        val oldRows = rows
        // Item decorations are refreshed only when the row count or the first row changes.
        val sizeChanged = oldRows.size != newRows.size
                || (oldRows.firstOrNull()?.key != newRows.firstOrNull()?.key)
        val diff = DiffUtil.calculateDiff(ItemDiffCallback(oldRows, newRows, 0))
        // rows must be replaced before dispatching, since the notifications make the RecyclerView
        // read getItemCount and bind against the new list.
        rows = newRows
        diff.dispatchUpdatesTo(this)
        if (sizeChanged) {
            recyclerView?.invalidateItemDecorations()
        }
    }
}

/** The home rows adapter under the name the screens use. */
typealias CardRowAdapter = HomeRowAdapter
