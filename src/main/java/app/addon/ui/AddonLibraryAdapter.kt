package app.addon.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.remote.ActionDispatcher
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.util.CoilUtils
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.util.DisplayHelper

/** Poster grid of the addon library. */
class AddonLibraryAdapter(
    val clickListener: AddonLibraryLambda,
    val longClickListener: AddonLibraryLambda,
    val focusListener: ActionDispatcher,
    val keyListener: AddonLibrarySetupLambda,
) : RecyclerView.Adapter<AddonItemViewHolder>() {

    var items = listOf<AddonLibraryEntity>()
    /** Column count used to size the poster cells. */
    var spanCount: Int = 6
    var lastTimestamp: Long = 0L
    /** Up presses on the top row (each one hands focus to the filter buttons). */
    var topExitCount = 0
    /** Time of the last D-pad repeat that moved focus, for the repeat throttle. */
    var lastRepeatMillis = 0L
    val onTopExit: () -> Unit get() = keyListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddonItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_addon_poster, parent, false)
        DisplayHelper.disableTouchFocusRecursive(view)
        return AddonItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddonItemViewHolder, position: Int) {
        val vh = holder; val item = items[position]
        val spanCount = this.spanCount
        val onKey = KeyNavLambda(0, this)

        // Cell width = usable screen width / spanCount minus the item margins, with a
        // minimum width; the poster is 2:3 portrait.
        val ctx = vh.itemView.context
        val dm = ctx.resources.displayMetrics
        val notTelevision = DisplayHelper.isNotTelevision(ctx)
        // Worked example on TV at density 2: padding 192px, so a 1920px screen leaves 1728. Minus
        // 32px margins at span 6, that gives 256px; it stays above the 220px minimum, so the cell
        // is 256 x 384.
        val paddingDp = if (notTelevision) 28f else 96f
        val paddingPx = (paddingDp * dm.density).toInt()
        // The usable width never drops below 320px, even on very narrow screens.
        val screenWidth = (DisplayHelper.getScreenWidth(ctx) - paddingPx).coerceAtLeast(320)
        val h = (16f * dm.density).toInt()
        val minDp = if (notTelevision) 86f else 110f
        // coerceAtLeast(1) keeps a zero or negative spanCount from dividing by zero.
        val spanW = (screenWidth / spanCount.coerceAtLeast(1)) - h
        val minW = (minDp * dm.density).toInt()
        val cellW = if (spanW < minW) minW else spanW
        val cellH = cellW * 3 / 2
        val frame = vh.frame
        if (frame != null) {
            val lp = frame.getLayoutParams()
            // Layout params are reassigned only when the height changes, avoiding a relayout on
            // every bind.
            if (lp.height != cellH) { lp.height = cellH; frame.setLayoutParams(lp) }
        }
        // The image reloads only when the poster or cell width changes. A null poster always
        // re-applies the placeholder.
        if (vh.boundId != item.poster || vh.boundPosition != cellW || item.poster == null) {
            vh.boundId = item.poster; vh.boundPosition = cellW
            val url = item.poster; val iv = vh.posterImage
            if (url.isNullOrBlank()) {
                // Clear stale image from recycled view before set placeholder
                CoilUtils.dispose(iv)
                iv.setImageResource(R.drawable.file_icon_no_poster)
            } else {
                // This key must stay identical to the memoryCacheKey below, or the direct memory
                // path never hits. Including the size keeps bitmaps decoded for different cell
                // sizes apart.
                val cacheKey = "$url|$cellW|$cellH|true"
                val mem = Coil.imageLoader(ctx).memoryCache?.get(MemoryCache.Key(cacheKey))?.bitmap
                if (mem != null) {
                    // Memory hit -- set bitmap directly, cancel any prior Coil request
                    CoilUtils.dispose(iv)
                    iv.setImageBitmap(mem)
                } else {
                    val ir = ImageRequest.Builder(iv.context).data(url).target(iv)
                    val key = "$url|$cellW|$cellH|true"

                    ir.memoryCacheKey(key)
                    // The disk cache is keyed by URL alone, so every cell size shares one
                    // downloaded file.
                    ir.diskCacheKey(url)
                    ir.size(cellW, cellH)
                    // RGB_565 uses two bytes per pixel instead of four.
                    ir.allowRgb565(true)
                    ir.crossfade(false)
                    ir.placeholder(R.drawable.file_icon_no_poster)
                    ir.error(R.drawable.file_icon_no_poster)

                    Coil.imageLoader(iv.context).enqueue(ir.build())
                }
            }
        }
        vh.titleView.text = item.name
        vh.itemView.setOnClickListener { clickListener(item) }
        vh.itemView.setOnLongClickListener { longClickListener(item); true }
        vh.itemView.setOnFocusChangeListener { _, hasFocus ->
            val pos = vh.bindingAdapterPosition
            if (hasFocus && pos != RecyclerView.NO_POSITION) focusListener.invoke(item, pos)
        }
        // The key listener is set only when isNotTelevision is false.
        if (!DisplayHelper.isNotTelevision(vh.itemView.context)) vh.itemView.setOnKeyListener(RemoteKeyListener(vh, 2, onKey))
    }

    override fun getItemCount() = items.size

    var bindGen = 0
    var recyclerView: RecyclerView? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Detaching bumps bindGen, so a generation captured earlier no longer matches. The
        // RecyclerView reference is cleared only if it is this same view.
        bindGen++; if (this.recyclerView === recyclerView) this.recyclerView = null; super.onDetachedFromRecyclerView(recyclerView)
    }

    /** Focuses the poster at [position], scrolling it in first when it is not laid out. */
    fun focusPosition(position: Int) {
        val holder = recyclerView?.findViewHolderForAdapterPosition(position)
        if (holder != null) holder.itemView.requestFocus() else loadPosterAt(position)
    }

    /** Runs [ScrollToItemRunnable] for [centerIndex] clamped to the item range. */
    fun loadPosterAt(centerIndex: Int) {
        val rv = recyclerView ?: return
        // With no items the index clamps to 0.
        val idx = centerIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        // Each call takes a new generation, superseding the generation from any earlier call.
        val gen = ++bindGen
        ScrollToItemRunnable(gen, this, rv, idx, 1).run()
    }
}

/** The D-pad grid navigation of KeyNavLambda kind 0 works on the library poster grid. */
typealias GridKeyNavigator = AddonLibraryAdapter
