/*
 * Feeds a RecyclerView of category rows, tracking which row is highlighted, selected or locked,
 * and keeping focus and scroll on the right category while the list changes. New lists enter
 * through submitCategories, which keeps at most one queued submission and runs one diff at a time
 * on a background coroutine. applyDiff installs a finished result, puts focus back by category id
 * and starts the next queued diff. Binding caches the last applied state on each
 * CategoryViewHolder, so a row is restyled or retitled only when an input changed, and
 * styleVersion forces a refresh after setStyle. Many methods return early while no RecyclerView is
 * attached.
 */
package app.home.channels

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.epg2.FocusRetryRunnable
import app.ui.AppearanceHelper
import app.ui.ChannelKind
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager

/**
 * Of the constructor callbacks, only onBeforeFocusJump is called in this class, by focusPosition
 * just before it scrolls for a new focus request.
 */
class CategoryAdapter(
    /** Gets the category of a row that takes focus (FocusChangeDispatcher kind 3). */
    val onExitToLeft: (Category) -> Any?,
    /** Gets the category of a row that is clicked (ClickHandler kind 17). */
    val onExitToRight: (Category) -> Any?,
    val onExitToRail: () -> Unit,
    val onExitUp: () -> Unit,
    private val onBeforeFocusJump: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var currentStyle: ChannelKind = ChannelKind.STANDARD

    /** A long press on a category row (ItemLongClickListener kind 4). */
    var onCategoryLongClick: (Category) -> Unit = {}

    /** Then the row's menu, anchored on the row, when the screen offers one. */
    var onCategoryMenu: ((Category, View) -> Unit)? = null

    /** Set while the rail is shown with a reduced height. */
    var isSelectedState = false
    
    /**
     * Multiplier for row text size, read from the groups font size setting; rows are 14sp or 15sp
     * times this value.
     */
    private var fontSize: Float = 1.0f
    /**
     * Bold setting for ordinary rows; header and highlighted rows are bold regardless.
     */
    private var isBoldFont: Boolean = false

    /**
     * Non-null only between attach and detach; applyDiff compares it to the view a diff started on
     * to drop stale results.
     */
    var recyclerView: RecyclerView? = null
        private set
    /**
     * Suppresses the selected state in updateSelectedState while set, and is reset on detach.
     */
    var isDetaching = false
    private var textColor = ACCENT_COLOR

    /**
     * Returns early when nothing changed; otherwise only the visible rows' selected flags are
     * updated, with no rebind.
     */
    fun setSelectedCategory(categoryId: String?, isFocused: Boolean) {
        if (categoryId == selectedCategoryId && isFocused == this.isFocused) return
        selectedCategoryId = categoryId
        this.isFocused = isFocused
        refreshSelectionStates()
    }
    /**
     * Row whose itemView.isSelected is set, and only while isFocused is true; this is separate
     * from highlightedCategoryId.
     */
    private var selectedCategoryId: String? = null
    private var isFocused = false

    /**
     * Non-null turns on locking: rows from another playlist, headers and rows with an empty
     * originalCategoryId are dimmed.
     */
    private var playlistId: Long? = null
    /**
     * Row drawn bold with the reorder arrow and the selector colours.
     */
    private var highlightedCategoryId: String? = null

    /**
     * Advanced by each new focusPosition request (token 0); retries carry the value captured when
     * they were posted.
     */
    var pendingScrollToken = 0L

    /**
     * SupervisorJob keeps one failing diff job from cancelling the scope; Dispatchers.Default
     * keeps the diff work off the main thread.
     */
    private val adapterScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Replaced only on the main thread: directly, in applyDiff, or in the onDiffFailed fallback.
     */
    var categories = emptyList<Category>()
        private set

    /**
     * Visible rows are rebound in place, not through notify, so their views and focus stay put.
     */
    fun setPlaylistFilter(pid: Long?, visibleCatId: String?) {
        if (playlistId == pid && highlightedCategoryId == visibleCatId) return
        playlistId = pid
        highlightedCategoryId = visibleCatId
        
        recyclerView?.let { rv ->
            val childCount = rv.childCount
            for (i in 0 until childCount) {
                val holder = rv.getChildViewHolder(rv.getChildAt(i)) as? CategoryViewHolder ?: continue
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION && pos >= 0 && pos < categories.size) {
                    // Invalidate cached state to force re-bind
                    holder.boundIcon = null
                    holder.boundFocused = null
                    bindCategory(holder, pos)
                }
            }
        } ?: run {
            // Without an attached view there are no rows to patch; a full notify covers the next
            // attach.
            notifyDataSetChanged()
        }
    }
    /**
     * Generation counter stamped on each queued submission; detaching also advances it, so
     * generations issued before a detach are lower than later ones.
     */
    private var dataVersion = 0L
    /**
     * At most one queued submission; isDiffRunning ensures a single diff job at a time.
     */
    private var pendingDiff: PendingCategorySubmit? = null
    private var isDiffRunning = false
    /**
     * The submission whose diff is in flight, kept so onDiffFailed can fall back to its new list.
     */
    private var runningWork: PendingCategorySubmit? = null

    init {
        setHasStableIds(true)
    }

    /**
     * Stable ids come from the categoryId hash widened to Long, so a row keeps its id when its
     * position moves; a position outside the list gives -1.
     */
    override fun getItemId(position: Int): Long {
        return categories.getOrNull(position)?.categoryId?.hashCode()?.toLong() ?: -1L
    }

    private var scrollTargetCategoryId: String? = null

    fun submitCategories(newCategories: List<Category>) {
        // Equality is skipped only when nothing is queued or running, because an equal list must
        // still replace a queued one that differs.
        if (categories === newCategories) return
        
        if (pendingDiff == null && !isDiffRunning && categories == newCategories) {
            return
        }

        // Capture focus before any state changes or diffing
        val rv = recyclerView
        val focusedView = rv?.findFocus()
        // Focus is mapped to a category id, not a position, because positions move when the diff
        // applies.
        val focusedChild = if (focusedView != null && rv != null) rv.findContainingItemView(focusedView) else null
        val preDiffFocusedHolder = if (focusedChild != null && rv != null) rv.getChildViewHolder(focusedChild) else null
        val focusedPos = preDiffFocusedHolder?.bindingAdapterPosition ?: RecyclerView.NO_POSITION
        val focusId = if (focusedPos != RecyclerView.NO_POSITION && focusedPos < categories.size) {
            categories[focusedPos].categoryId
        } else null

        // Detached: store the list and do no diff or notify, since nothing is on screen.
        val currentRv = recyclerView ?: run {
            categories = newCategories
            return
        }

        // The first fill from empty needs no diff: a full notify is enough and lets a pending
        // scroll target land at once.
        if (pendingDiff == null && !isDiffRunning && categories.isEmpty() && newCategories.isNotEmpty()) {
            categories = newCategories
            notifyDataSetChanged()
            scrollToSelectedCategory()
            return
        }

        dataVersion++
        val version = dataVersion
        // Only the newest pending submission is kept; a later call overwrites it. Its old list is
        // taken again when its diff starts (startDiffIfNeeded).
        pendingDiff = PendingCategorySubmit(focusId, version, categories, newCategories)
        startDiffIfNeeded(currentRv)
    }

    private fun startDiffIfNeeded(rv: RecyclerView) {
        if (isDiffRunning || pendingDiff == null) return
        val queued = pendingDiff ?: return
        // The queued diff runs from the list the adapter holds now: a diff applied since it was
        // queued has replaced the old list it was queued with.
        val work = PendingCategorySubmit(queued.focusedCategoryId, queued.generation, categories, queued.newCategories)
        pendingDiff = null
        isDiffRunning = true
        runningWork = work

        // recyclerViewUpdateJob is handed the work and this adapter; the diff result is expected
        // back through applyDiff or onDiffFailed.
        adapterScope.launch { recyclerViewUpdateJob(work, this@CategoryAdapter, rv) }
    }

    /**
     * Applies a finished diff on the main thread, puts focus back on the category that had it and
     * starts the diff queued meanwhile.
     */
    fun applyDiff(rv: RecyclerView, work: PendingCategorySubmit, result: DiffUtil.DiffResult) {
        // Cleared first so the startDiffIfNeeded call at the end can start the queued diff.
        isDiffRunning = false
        // A detach since the diff started makes this result stale.
        if (recyclerView !== rv) return
        // The list is swapped before dispatchUpdatesTo so that rebinds it triggers read the new
        // rows.
        categories = work.newCategories
        result.dispatchUpdatesTo(this)
        work.focusedCategoryId?.let { id ->
            val position = indexOfCategory(id)
            if (position >= 0) rv.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
        }
        // Retries a scroll target that was kept while this diff was running.
        scrollToSelectedCategory()
        startDiffIfNeeded(rv)
    }

    /** A failed diff falls back to a full rebind of the newest list. */
    fun onDiffFailed() {
        isDiffRunning = false
        val rv = recyclerView
        val work = pendingDiff
        // A newer queued list supersedes the failed one, so it is diffed instead; otherwise the
        // failed work's list is installed with a full rebind.
        if (work != null && rv != null) {
            startDiffIfNeeded(rv)
        } else {
            runningWork?.let { categories = it.newCategories }
            notifyDataSetChanged()
        }
    }

    /**
     * Linear search; -1 when the id is absent.
     */
    fun indexOfCategory(categoryId: String): Int = categories.indexOfFirst { it.categoryId == categoryId }

    override fun getItemCount(): Int = categories.size

    /**
     * Style, accent colour and font settings are read here, so they follow the current theme and
     * preferences on each attach.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        currentStyle = AppearanceHelper.loadAppearance(recyclerView.context).style
        textColor = AppearanceHelper.resolveThemeColor(recyclerView.context, R.attr.themeAccent, ACCENT_COLOR)
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView

        val prefs = AppearanceSettings(recyclerView.context)
        fontSize = prefs.fontScaleFor(prefs.getGroupsFontSize())
        isBoldFont = prefs.preferences.getBoolean("groups_font_bold", false)
    }

    fun scrollToCategory(categoryId: String) {
        scrollTargetCategoryId = categoryId
        scrollToSelectedCategory()
    }

    /**
     * The target is kept while a diff is running or queued, so applyDiff scrolls again once the
     * list settles; an id that is not found keeps the target too.
     */
    fun scrollToSelectedCategory() {
        val targetId = scrollTargetCategoryId ?: return
        val rv = recyclerView ?: return
        val position = indexOfCategory(targetId)
        if (position >= 0) {
            if (!isDiffRunning && pendingDiff == null) {
                scrollTargetCategoryId = null
            }
            (rv.layoutManager as? CentreScrollLinearLayoutManager)?.scrollToCentre(position) ?: rv.scrollToPosition(position)
        }
    }

    /**
     * Notifies only when the size or the bold flag really changed.
     */
    fun refreshFontSettings() {
        val rv = recyclerView ?: return
        val prefs = AppearanceSettings(rv.context)
        val newSize = prefs.fontScaleFor(prefs.getGroupsFontSize())
        val newBold = prefs.preferences.getBoolean("groups_font_bold", false)
        if (newSize != fontSize || newBold != isBoldFont) {
            fontSize = newSize
            isBoldFont = newBold
            notifyDataSetChanged()
        }
    }

    /**
     * Does nothing while detached, leaving currentStyle unchanged.
     */
    fun setStyle(kind: ChannelKind) {
        val rv = recyclerView ?: return
        currentStyle = kind
        // Bumping the version makes every holder's cached boundBackgroundVersion stale, so the
        // next full bind reapplies the background.
        styleVersion += 1
        textColor = AppearanceHelper.resolveThemeColor(rv.context, R.attr.themeAccent, ACCENT_COLOR)

        // Clearing the pool discards views that still carry the old style.
        rv.recycledViewPool.clear()
        val count = rv.childCount
        for (i in 0 until count) {
            val holder = rv.getChildViewHolder(rv.getChildAt(i)) as? CategoryViewHolder
            if (holder != null) {
                applyTextColors(holder)
            }
        }

        // The "palette" payload routes to applyTextColors rather than a full bind.
        notifyItemRangeChanged(0, categories.size, "palette")
    }

    /**
     * Detach bumps the generation counter, so generations issued earlier stay below any issued
     * later.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
        isDetaching = false
        dataVersion++
    }

    private fun applyTextColors(holder: CategoryViewHolder) {
        AppearanceHelper.applyBackground(holder.itemView, AppearanceHelper.getStyleIconRes(currentStyle))
        applyItemLayout(holder)
        holder.boundBackgroundStyle = currentStyle
        holder.boundBackgroundVersion = styleVersion
        // Here boundFocused holds the row's header flag, so headers and highlighted rows get the
        // selector colours.
        val isSelection = (holder.boundFocused == true) || (holder.boundSelected == true)
        val tv = holder.titleView
        if (isSelection) {
            tv.setTextColor(AppearanceHelper.createSelectorColors(currentStyle, textColor))
        } else {
            val normalColor = if (currentStyle == ChannelKind.STANDARD) Color.WHITE else DIM_TEXT_COLOR
            tv.setTextColor(AppearanceHelper.createFocusColors(currentStyle, normalColor))
        }
    }

    private fun applyItemLayout(holder: CategoryViewHolder) {
        val isBroadcastStyle = currentStyle == ChannelKind.BROADCAST
        // Cached per holder, so padding and margins are set only when the broadcast flag flips.
        if (holder.boundBroadcastStyle == isBroadcastStyle) return
        holder.boundBroadcastStyle = isBroadcastStyle

        val density = holder.itemView.resources.displayMetrics.density
        val paddingStartPx = (14f * density).toInt()
        // At density 2.0: start and end padding 28px, vertical padding 10px for broadcast style
        // and 20px otherwise.
        val paddingVerticalPx = ((if (isBroadcastStyle) 5f else 10f) * density).toInt()
        holder.titleView.setPadding(paddingStartPx, paddingVerticalPx, paddingStartPx, paddingVerticalPx)

        val lp = holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        val marginHorizontalPx = (8f * density).toInt()
        // At density 2.0: horizontal margin 16px, vertical margin 3px for broadcast style and 6px
        // otherwise.
        val marginVerticalPx = ((if (isBroadcastStyle) 1.5f else 3f) * density).toInt()
        if (lp.topMargin != marginVerticalPx || lp.bottomMargin != marginVerticalPx) {
            lp.setMargins(marginHorizontalPx, marginVerticalPx, marginHorizontalPx, marginVerticalPx)
            holder.itemView.layoutParams = lp
        }
    }

    private var styleVersion: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
        // Only non-standard styles get an explicit background at inflation.
        if (currentStyle != ChannelKind.STANDARD) {
            AppearanceHelper.applyBackground(view, AppearanceHelper.getStyleIconRes(currentStyle))
        }
        val holder = CategoryViewHolder(this, view)
        // Version set and boundBackgroundStyle left null, so the first bind sees no need to
        // refresh the background applied above.
        holder.boundBackgroundVersion = styleVersion
        applyItemLayout(holder)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindCategory(holder as CategoryViewHolder, position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: List<Any>) {
        val viewHolder = holder as CategoryViewHolder
        // With an empty payload, the superclass call ends in the full bindCategory.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
            return
        }
        // Only a pure palette update skips the full bind; any other payload mix falls back to a
        // full rebind.
        if (payloads.all { it == "palette" }) {
            applyTextColors(viewHolder)
            return
        }
        super.onBindViewHolder(viewHolder, position, payloads)
    }

    private fun bindCategory(holder: CategoryViewHolder, position: Int) {
        val category = categories[position]
        applyItemLayout(holder)

        // Highlight comes from the playlist filter, not from selectedCategoryId.
        val isSelected = highlightedCategoryId != null && category.categoryId == highlightedCategoryId
        val isLocked = playlistId != null && (
            category.isHeader || category.playlistId != playlistId || category.originalCategoryId.isEmpty()
        )

        // Each cached field is compared with the wanted value; boundFocused caches the header flag
        // and boundHolderFocused the bold setting.
        val needsStatefulUpdate =
            (holder.boundFocused != category.isHeader) ||
            (holder.boundSelected != isSelected) ||
            (holder.boundLocked != isLocked) ||
            (holder.boundZoomLevel != fontSize) ||
            (holder.boundHolderFocused != isBoldFont) ||
            (holder.boundBackgroundStyle != currentStyle) ||
            (holder.boundBackgroundVersion != styleVersion)

        if (needsStatefulUpdate) {
            // A background is redrawn only on a style version change or a known style change, not
            // for a fresh holder whose style cache is still null.
            val backgroundNeedsRefresh =
                holder.boundBackgroundVersion != styleVersion ||
                    (holder.boundBackgroundStyle != null && holder.boundBackgroundStyle != currentStyle)
            if (backgroundNeedsRefresh) {
                AppearanceHelper.applyBackground(holder.itemView, AppearanceHelper.getStyleIconRes(currentStyle))
            }

            holder.boundFocused = category.isHeader
            holder.boundSelected = isSelected
            holder.boundLocked = isLocked
            holder.boundZoomLevel = fontSize
            holder.boundHolderFocused = isBoldFont
            holder.boundBackgroundStyle = currentStyle
            holder.boundBackgroundVersion = styleVersion

            val tv = holder.titleView
            if (category.isHeader) {
                tv.setTypeface(null, Typeface.BOLD)
                tv.setTextColor(AppearanceHelper.createSelectorColors(currentStyle, textColor))
                // With fontSize 1.2, header text is 18sp and other rows are 16.8sp.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f * fontSize)
            } else if (isSelected) {
                tv.setTypeface(null, Typeface.BOLD)
                tv.setTextColor(AppearanceHelper.createSelectorColors(currentStyle, textColor))
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * fontSize)
            } else {
                tv.setTypeface(null, if (isBoldFont) Typeface.BOLD else Typeface.NORMAL)
                val normalColor = if (currentStyle == ChannelKind.STANDARD) Color.WHITE else DIM_TEXT_COLOR
                tv.setTextColor(AppearanceHelper.createFocusColors(currentStyle, normalColor))
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f * fontSize)
            }
            // Locked rows stay in the list but are drawn at 45% opacity.
            holder.itemView.alpha = if (isLocked) 0.45f else 1.0f
        }

        // The cache key includes the highlight marker, so toggling the highlight rebuilds the text
        // even when the name is unchanged.
        val heldPrefix = if (isSelected) "HELD::" else ""
        val desiredIcon = heldPrefix + category.categoryName
        if (holder.boundIcon != desiredIcon) {
            holder.boundIcon = desiredIcon

            val rawName = category.categoryName
            val isPinned = category.isFavouritesPin || category.isRecentPin || category.isAllChannelsPin || category.categoryId == "ALL_PLAYLISTS_HEADER" || category.categoryId.startsWith("CUSTOM_ALL_")

            // Only pinned and synthetic rows are translated; example "  News ▼" gives indent "  ",
            // core "News" and result "  " + translation + " ▼".
            var displayName = if (isPinned) {
                // Preserve all leading spaces
                val indentLen = rawName.indexOfFirst { it != ' ' }.takeIf { it != -1 } ?: rawName.length
                val indent = rawName.take(indentLen)

                // Detect arrows at the very end
                val trimmed = rawName.trim()
                val arrowSuffix = when {
                    trimmed.endsWith(" ▼") -> "▼"
                    trimmed.endsWith(" ▲") -> "▲"
                    trimmed.endsWith(" ▶") -> "▶"
                    else -> ""
                }

                val coreName = if (arrowSuffix.isNotEmpty()) {
                    // Drops the space and the arrow found by the endsWith checks above.
                    trimmed.dropLast(2)
                } else {
                    trimmed
                }

                val translated = AppUiTranslator.translateText(holder.itemView.context, coreName)
                // Re-assemble: indent + translated name + separator + arrow
                indent + translated + (if (arrowSuffix.isNotEmpty()) " $arrowSuffix" else "")
            } else {
                rawName
            }

            // Example: "  Sports" becomes "  ⇅ Sports".
            if (isSelected) {
                // Insert reorder icon after any leading spaces to preserve indentation
                val firstNonSpaceIndex = displayName.indexOfFirst { it != ' ' }.takeIf { it != -1 } ?: displayName.length
                displayName = displayName.substring(0, firstNonSpaceIndex) + "⇅ " + displayName.trimStart()
            }
            holder.titleView.text = displayName
        }

        updateSelectedState(holder, category)
        holder.category = category
    }

    private fun updateSelectedState(holder: CategoryViewHolder, category: Category) {
        // Headers are never marked selected, and nothing is selected while the adapter is
        // unfocused or detaching.
        val isSelected = isFocused && !isDetaching && !category.isHeader && category.categoryId == selectedCategoryId
        // Cached per holder, so the view's selected state is changed only on a real change.
        if (holder.boundItemSelected != isSelected) {
            holder.boundItemSelected = isSelected
            holder.itemView.isSelected = isSelected
        }
    }

    /**
     * Only visible rows are updated; others pick up the state in bindCategory when bound.
     */
    fun refreshSelectionStates() {
        val rv = recyclerView ?: return
        val childCount = rv.childCount
        for (i in 0 until childCount) {
            val view = rv.getChildAt(i)
            val holder = rv.getChildViewHolder(view) as? CategoryViewHolder ?: continue
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION && pos >= 0 && pos < categories.size) {
                updateSelectedState(holder, categories[pos])
            }
        }
    }

    fun focusPosition(position: Int, scrollToken: Int) {
        val rv = recyclerView ?: return
        if (!rv.isShown || position < 0 || position >= categories.size) return
        // Token 0 starts a new request: advancing the counter makes any token captured earlier
        // differ from the current value.
        if (scrollToken == 0) pendingScrollToken++
        val token = pendingScrollToken
        
        val holder = rv.findViewHolderForAdapterPosition(position)
        if (holder != null) {
            // A row already laid out is focused directly, with no scroll and no retry posted.
            if (!holder.itemView.hasFocus()) {
                holder.itemView.requestFocus()
            }
            return
        }
        
        if (scrollToken == 0) onBeforeFocusJump()
        (rv.layoutManager as? CentreScrollLinearLayoutManager)?.scrollToCentre(position) ?: rv.scrollToPosition(position)
        // Posted so the retry runs after the scroll has laid out the target row; the runnable gets
        // the token, position and attempt 1.
        rv.post(FocusRetryRunnable(token, this, rv, scrollToken, position, 1))
    }

    companion object {
        val ACCENT_COLOR = Color.parseColor("#00E5FF")
        private val DIM_TEXT_COLOR = 0xD9F8FAFC.toInt()

        /**
         * True only when some view other than the root has focus and it is outside rv's subtree; a
         * focused row walks up to rv and gives false.
         */
        fun isFocusOutside(rv: RecyclerView): Boolean {
            var focus = rv.rootView?.findFocus()
            if (focus == null || focus === rv || focus === rv.rootView) return false
            while (focus != null) {
                if (focus === rv) return false
                focus = focus.parent as? View
            }
            return true
        }
    }

}
