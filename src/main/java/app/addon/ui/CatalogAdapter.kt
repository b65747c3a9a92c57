/*
 * Drives a poster grid on a RecyclerView from a list of CatalogItem, each a preview plus a watched
 * flag. Each new list is diffed against the old one, and each card is bound at a size computed
 * from the grid's width and span count. Attaching stores the RecyclerView, sizes the posters and
 * installs a layout-change listener, plus a scroll listener on non-TV devices; detaching removes
 * both and resets the shared prefetch and generation state. Posters load through Coil under a
 * memory key built from URL, width, height and the RGB565 flag, and the rows after row zero are
 * prefetched once per row number.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.KeyEvent
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.util.CoilUtils
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.util.DisplayHelper

class CatalogAdapter(
    val onItemClick: (MetaPreview) -> Unit,
    val onExitLeft: (() -> Unit)?,
    val onItemFocused: ((MetaPreview) -> Unit)?,
    val onItemKey: ((MetaPreview, Int, KeyEvent) -> Boolean)?,
    val onItemContextMenu: ((MetaPreview, View) -> Unit)?,
    val onLoadMore: (() -> Unit)?,
) : RecyclerView.Adapter<AddonViewHolder>() {

    /**
     * The setter gets a different JVM name because a generated setItems(List) would clash with the
     * setItems function below.
     */
    @set:JvmName("assignItems")
    var items: List<CatalogItem> = emptyList()
    /**
     * Default only; computeSpanWidth replaces it with the GridLayoutManager's span when that span
     * is positive.
     */
    var spanCount = 6
    /**
     * Zero means not yet computed; create, bind and prefetch all check for it.
     */
    var posterWidth = 0
    var posterHeight = 0
    var showLabels = true
    var cornerRadiusDp = 8
    var useRgb565 = false
    var recyclerView: RecyclerView? = null
    // Текущий LayoutChange-listener — снимается при повторном attach и при detach.
    var layoutChangeListener: View.OnLayoutChangeListener? = null
    var lastComputeSpanMs: Long = 0L
    // optional scroll-listener который мы зарегали на RecyclerView в onAttachedToRecyclerView.
    // null на TV (leanback).
    var scrollListener: RecyclerView.OnScrollListener? = null
    /**
     * Ids marked as watched; submitPreviews reads this set to set each new item's watched flag.
     */
    var selectedIds: Set<String> = emptySet()
    // generation-counter — увеличивается в scrollToIndex, bumpGeneration и при detach.
    var generation: Int = 0
    // Дедуп prefetch: один и тот же ряд = один Coil-batch.
    // Сбрасывается при detach и когда список пуст или стал короче.
    val prefetchedPages = HashSet<Int>()

    // Grid navigation of KeyNavLambda kind 1: exits, menu, repeat throttle.
    var onTopExit: (() -> Unit)? = null
    val onLeftExit: (() -> Unit)? get() = onExitLeft
    /**
     * Null when no context-menu callback was given; otherwise it anchors the menu on the focused
     * card, or on the RecyclerView itself when nothing inside has focus.
     */
    val onMenu: ((MetaPreview) -> Unit)?
        get() = onItemContextMenu?.let { menu -> { meta: MetaPreview -> recyclerView?.let { rv -> menu(meta, rv.focusedChild ?: rv) } } }
    var lastRepeatMillis = 0L

    /** Before focus leaves the grid, pending scroll-and-focus runnables are dropped. */
    fun prepareExit() { generation++ }

    /**
     * Converts a row to its first adapter position and puts it at the top, e.g. row 3 with span 6
     * goes to position 18; nothing happens without a GridLayoutManager.
     */
    fun scrollToRow(row: Int) {
        (recyclerView?.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(row * spanCount.coerceAtLeast(1), 0)
    }

    /**
     * A laid-out card is focused directly; otherwise scrollToIndex clamps the index and raises the
     * generation.
     */
    fun focusPosition(position: Int) {
        val holder = recyclerView?.findViewHolderForAdapterPosition(position)
        if (holder != null) holder.itemView.requestFocus() else scrollToIndex(position)
    }

    /**
     * The radius is clamped to 0..16 dp, so 20 becomes 16. A full rebind happens only when a value
     * really changed and there are items; bind then rebuilds drawables only for holders whose
     * stored radius differs.
     */
    fun setLayoutOptions(cornerRadius: Int, labels: Boolean, useRgb565: Boolean) {
        val clamped = cornerRadius.coerceIn(0, 16)
        val changed = showLabels != labels || cornerRadiusDp != clamped || this.useRgb565 != useRgb565
        showLabels = labels
        cornerRadiusDp = clamped
        this.useRgb565 = useRgb565
        if (changed && items.isNotEmpty()) {
            notifyDataSetChanged()
        }
    }

    fun bumpGeneration() { generation++ }

    // The names the home screen's category grid calls these operations by.
    fun applyStyle(cornerRadius: Int, labels: Boolean, useRgb565: Boolean) = setLayoutOptions(cornerRadius, labels, useRgb565)
    fun submitItems(previews: List<MetaPreview>) = submitPreviews(previews)
    /**
     * Submitting an empty list also empties the prefetch dedup, because setItems clears it
     * whenever the list was empty or shrinks.
     */
    fun clear() = submitPreviews(emptyList())
    /** Recomputes the poster size for [rv]'s current width and span. */
    fun rebind(rv: RecyclerView) = computeSpanWidth(rv)

    /**
     * Keeps order and previews and recomputes only the watched flag; the set is stored so later
     * submitPreviews calls mark items the same way.
     */
    fun setWatchedIds(value: HashSet<String>) {
        selectedIds = value
        val list = items.map { it.copy(watched = value.contains(it.preview.id)) }
        setItems(list)
    }

    /**
     * The diff must be computed against the old list before items is replaced, and dispatched
     * after, so the adapter reports the new size when the updates arrive.
     */
    fun setItems(newItems: List<CatalogItem>) {
        val old = items
        // Если список был пуст или стал короче — сбрасываем дедуп prefetch.
        if (old.isEmpty() || newItems.size < old.size) {
            prefetchedPages.clear()
        }
        val diff = DiffUtil.calculateDiff(ItemDiffCallback(old, newItems, 2))
        items = newItems
        diff.dispatchUpdatesTo(this)
        // Преднагреваем следующие ряды постеров в Coil.
        if (newItems.isNotEmpty()) {
            // startRow 0 prefetches rows 1 and 2, since the loop starts one row past startRow.
            prefetchPosters(startRow = 0)
        }
    }

    fun submitPreviews(newItems: List<MetaPreview>) {
        val list = newItems.map { CatalogItem(it, selectedIds.contains(it.id)) }
        setItems(list)
    }

    override fun getItemCount(): Int = items.size

    fun getCatalogItems(): List<MetaPreview> = items.map { it.preview }

    // addUniqueItems — дозаполнение списка только новыми (по type_id) item'ами.
    fun addUniqueItems(incoming: List<MetaPreview>): Int {
        // Items match on type and id together, e.g. an existing movie_tt1 blocks another movie_tt1
        // but not series_tt1; the return value is how many were appended.
        if (incoming.isEmpty()) return 0
        val current = items.map { it.preview }
        val existingKeys = current.mapTo(HashSet(current.size)) { "${it.type}_${it.id}" }
        val toAdd = incoming.filter { "${it.type}_${it.id}" !in existingKeys }
        if (toAdd.isEmpty()) return 0
        submitPreviews(current + toAdd)
        return toAdd.size
    }

    // scrollToIndex — позиционирование на конкретном item'е.
    // Индекс зажимается в границы списка.
    fun scrollToIndex(index: Int) {
        val rv = recyclerView ?: return
        // Clamps into the list, e.g. index 15 in 10 items becomes 9; an empty list gives 0.
        val safeIdx = index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // Raised before the runnable starts, which receives this new value as its generation.
        generation++
        val myGen = generation
        ScrollToItemRunnable(myGen, this, rv, safeIdx, 2).run()
    }

    override fun onAttachedToRecyclerView(rv: RecyclerView) {
        super.onAttachedToRecyclerView(rv)
        recyclerView = rv
        computeSpanWidth(rv)
        // Re-arm LayoutChange — при смене ширины надо перестроить спан.
        layoutChangeListener?.let { rv.removeOnLayoutChangeListener(it) }
        // Only a width change triggers recomputation; height-only layout changes are ignored.
        val listener = View.OnLayoutChangeListener { view, l, t, r, b, ol, ot, or, ob ->
            if ((r - l) != (or - ol)) computeSpanWidth(view as RecyclerView)
        }
        layoutChangeListener = listener
        rv.addOnLayoutChangeListener(listener)

        // На TV (leanback) scroll-listener не вешаем.
        scrollListener?.let { rv.removeOnScrollListener(it) }
        // Cleared first, so on a TV the field stays null.
        scrollListener = null
        val ctx = rv.context
        val uiMode = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one of the UI mode, the leanback feature or the television feature marks the device
        // as a TV.
        val isTv = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            ctx.packageManager.hasSystemFeature("android.hardware.type.television")
        if (!isTv) {
            val listener = ScrollListener(1, this)
            scrollListener = listener
            rv.addOnScrollListener(listener)
        }
    }

    override fun onDetachedFromRecyclerView(rv: RecyclerView) {
        // Raising the generation and clearing the prefetch dedup means a later attach starts
        // fresh.
        generation++
        prefetchedPages.clear()
        layoutChangeListener?.let { rv.removeOnLayoutChangeListener(it) }
        layoutChangeListener = null
        scrollListener?.let { rv.removeOnScrollListener(it) }
        scrollListener = null
        // Only the RecyclerView being detached is forgotten, so detaching from another one keeps
        // the current reference.
        if (recyclerView === rv) recyclerView = null
        super.onDetachedFromRecyclerView(rv)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddonViewHolder {
        // Страховка: если размер постера ещё не посчитан — считаем при создании item'а.
        if (posterWidth <= 0 && parent is RecyclerView) {
            computeSpanWidth(parent)
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_addon_home_card, parent, false)
        DisplayHelper.disableTouchFocusRecursive(view)
        return AddonViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddonViewHolder, position: Int) {
        val item = items[position]
        // При первом бинде posterWidth мог ещё не посчитаться (RV создаётся с
        // 0-width). Дофиксим здесь — это лучшее место уже после layout.
        val rv = recyclerView
        // Recomputes when no width is known yet or the RecyclerView already has a width, so every
        // bind after layout uses the current size.
        if (rv != null && (posterWidth <= 0 || rv.width > 0)) {
            computeSpanWidth(rv)
        }
        var width = posterWidth
        var height = posterHeight
        val labels = showLabels
        val radiusDp = cornerRadiusDp
        val rgb565 = useRgb565
        val onPosterKey = KeyNavLambda(1, this)
        val dm = holder.itemView.resources.displayMetrics
        // At density 2 these give 6 px vertical and 12 px horizontal margins.
        val marginV = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, dm).toInt()
        val marginH = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, dm).toInt()
        if (height <= 0) {
            // 210 dp is used as the card height until posterHeight is known.
            height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 210f, dm).toInt()
        }
        val params = holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams
            ?: ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Layout params are reassigned only when they differ, because each assignment requests a
        // new layout.
        if (params.width != ViewGroup.LayoutParams.MATCH_PARENT ||
            params.height != ViewGroup.LayoutParams.WRAP_CONTENT ||
            params.leftMargin != marginH ||
            params.topMargin != marginV
        ) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            params.setMargins(marginH, marginV, marginH, marginV)
            holder.itemView.layoutParams = params
        }
        val container = holder.posterContainer
        val containerParams = container.layoutParams
        if (containerParams.width != ViewGroup.LayoutParams.MATCH_PARENT || containerParams.height != height) {
            containerParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            containerParams.height = height
            container.layoutParams = containerParams
        }
        val border = holder.focusBorder
        // Фон и рамку фокуса пересоздаём только при смене радиуса скругления.
        if (holder.boundCornerRadius != radiusDp) {
            holder.boundCornerRadius = radiusDp
            val radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusDp.toFloat(), dm)
            val stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm).toInt().coerceAtLeast(2)
            val background = GradientDrawable()
            background.shape = GradientDrawable.RECTANGLE
            background.cornerRadius = radiusPx
            background.setColor(0xFF1A2235.toInt())
            container.background = background
            // Clipping is on only for rounded corners, so the image follows the rounded
            // background.
            container.clipToOutline = radiusDp > 0
            val frame = GradientDrawable()
            frame.shape = GradientDrawable.RECTANGLE
            frame.cornerRadius = radiusPx
            frame.setColor(0)
            frame.setStroke(stroke, holder.itemView.context.getColor(R.color.poster_focus_stroke))
            border.background = frame
        }
        val title = holder.title
        title.minLines = 1
        title.maxLines = 1
        val preview = item.preview
        val name = preview.name
        title.text = if (name.isBlank()) " " else name
        holder.subtitle?.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the label's space, so the card height does not change
        // when labels are hidden.
        holder.labelContainer.visibility = if (labels) View.VISIBLE else View.INVISIBLE
        holder.watchedBadge.visibility = if (item.watched) View.VISIBLE else View.GONE
        val poster = preview.poster
        val image = holder.posterImage
        if (poster != null && !poster.isBlank()) {
            // The same URL already bound is not reloaded; onViewRecycled clears the stored URL so
            // a recycled holder loads again.
            if (poster != holder.boundPosterUrl) {
                holder.boundPosterUrl = poster
                // 130 dp is used as the decode width until posterWidth is known.
                if (width <= 0) {
                    width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130f, dm).toInt().coerceAtLeast(1)
                }
                // 2:3 poster ratio, e.g. width 200 gives 300.
                val imageHeight = width * 3 / 2
                // The key matches the one prefetchPosters builds: with posterWidth 200,
                // posterHeight is 300, and both paths produce "url|200|300|false", so prefetched
                // bitmaps are found here.
                val cacheKey = "$poster|$width|$imageHeight|$rgb565"
                // Если постер уже в memoryCache — ставим bitmap сразу, без запроса.
                val bitmap: Bitmap? = Coil.imageLoader(image.context).memoryCache
                    ?.get(MemoryCache.Key(cacheKey))
                    ?.bitmap
                if (bitmap != null) {
                    // Cancelling any request still running on this view keeps it from replacing
                    // the cached bitmap set next.
                    CoilUtils.dispose(image)
                    image.setImageBitmap(bitmap)
                } else {
                    val loader = Coil.imageLoader(image.context)
                    val builder = ImageRequest.Builder(image.context).data(poster).target(image)
                    builder.memoryCacheKey(cacheKey)
                    // Disk entries are keyed by URL alone, so every size and pixel format shares
                    // one download.
                    builder.diskCacheKey(poster)
                    builder.size(width, imageHeight)
                    builder.allowRgb565(rgb565)
                    builder.crossfade(false)
                    loader.enqueue(builder.build())
                }
            }
        } else {
            holder.boundPosterUrl = null
            CoilUtils.dispose(image)
            image.setImageDrawable(null)
        }
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            // The frame and the raised z follow focus; the screen hears about the focused title.
            holder.focusBorder.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
            view.z = if (hasFocus) 1f else 0f
            if (hasFocus) onItemFocused?.invoke(preview)
        }
        // A holder that already has focus gets its frame and raised z here, since the focus
        // listener fires only on a change.
        border.visibility = if (holder.itemView.isFocused) View.VISIBLE else View.INVISIBLE
        val itemView = holder.itemView
        itemView.z = if (itemView.isFocused) 1f else 0f
        holder.itemView.setOnClickListener { onItemClick(preview) }
        val longClick = onItemContextMenu
        if (longClick != null) {
            holder.itemView.setOnLongClickListener { view -> longClick(preview, view); true }
        } else {
            holder.itemView.isLongClickable = false
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            // The screen's own key handling goes first; the grid navigation handles the rest.
            onItemKey?.invoke(preview, keyCode, event) == true ||
                onPosterKey.invoke(holder.bindingAdapterPosition, keyCode, event) as Boolean
        }
    }

    /**
     * Resets focus visuals and cancels the image load, so a reused holder shows no leftover state
     * and reloads its poster.
     */
    override fun onViewRecycled(holder: AddonViewHolder) {
        holder.focusBorder.visibility = View.INVISIBLE
        holder.itemView.z = 0f
        CoilUtils.dispose(holder.posterImage)
        holder.boundPosterUrl = null
        super.onViewRecycled(holder)
    }

    // computeSpanWidth — пересчёт posterWidth/posterHeight на основе реальной ширины
    // RecyclerView. Зовётся при attach, на layout-change, при bind и create. Не наполняет RV
    // пачкой новых items — только пересчитывает размер.
    fun computeSpanWidth(rv: RecyclerView) {
        val dm = rv.resources.displayMetrics
        // Span count из layoutManager. Если layoutManager не GridLayoutManager —
        // оставляем предыдущее значение.
        val gm = rv.layoutManager as? GridLayoutManager
        if (gm != null) spanCount = gm.spanCount.takeIf { it > 0 } ?: spanCount
        // Защита от нулевого spanCount.
        val spanSafe = spanCount.coerceAtLeast(1)
        // Before layout the width is 0, so the screen width minus a 64 dp navigation rail, when
        // one is present, stands in.
        val screenW = rv.width.takeIf { it > 0 }
            ?: (DisplayHelper.getScreenWidth(rv.context) -
                if (DisplayHelper.hasNavigationRail(rv.context)) {
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, dm).toInt()
                } else {
                    0
                })
        // Минус padding RV и 12dp отступов на ячейку.
        val padding = rv.paddingLeft + rv.paddingRight
        val cellMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dm).toInt()
        // Never below 1, so poster sizes and Coil requests stay positive even on a very narrow
        // grid.
        posterWidth = ((screenW - padding) / spanSafe - cellMargin).coerceAtLeast(1)
        posterHeight = (posterWidth * 3 / 2)
    }

    // prefetchPosters — подгрузить в Coil постеры следующих PREFETCH_PAGES рядов
    // (по spanCount items в ряду), чтобы когда юзер доскроллит
    // до них, постеры уже были в memoryCache.
    //
    // Дедуп по номеру ряда.
    fun prefetchPosters(startRow: Int) {
        // Example: startRow 0, span 6 and 8 items: row 1 covers indices 6 and 7; row 2 starts at
        // 12, past the end, so the loop stops.
        val rv = recyclerView ?: return
        val spanSafe = spanCount.coerceAtLeast(1)
        if (items.isEmpty() || posterWidth <= 0 || posterHeight <= 0) return
        val ctx = rv.context
        val loader = Coil.imageLoader(ctx)
        for (pageOffset in 1..PREFETCH_PAGES) {
            val targetRow = startRow + pageOffset
            val firstIdx = targetRow * spanSafe
            if (firstIdx >= items.size) break
            // add returns false for a row already queued, so each row is requested at most once
            // until the dedup is cleared.
            if (!prefetchedPages.add(targetRow)) continue
            val lastIdx = (firstIdx + spanSafe).coerceAtMost(items.size)
            for (idx in firstIdx until lastIdx) {
                val poster = items[idx].preview.poster?.takeIf { it.isNotBlank() } ?: continue
                val keySuffix = "$posterWidth|$posterHeight|$useRgb565"
                val mem = "$poster|$keySuffix"
                // Posters already in the memory cache are skipped, so only missing ones become
                // requests.
                if (loader.memoryCache?.get(MemoryCache.Key(mem)) != null) continue
                loader.enqueue(
                    ImageRequest.Builder(ctx)
                        .data(poster)
                        .memoryCacheKey(mem)
                        .diskCacheKey(poster)
                        .size(posterWidth, posterHeight)
                        .allowRgb565(useRgb565)
                        .build(),
                )
            }
        }
    }

    /**
     * Holds PREFETCH_PAGES, the number of rows past startRow that prefetchPosters requests.
     */
    companion object {
        // Сколько рядов вперёд подгружаем в Coil.
        private const val PREFETCH_PAGES = 2
    }
}

/** The category / Discover poster grid, as KeyNavLambda kind 1 drives it. */
typealias CatalogGridNavigator = CatalogAdapter
