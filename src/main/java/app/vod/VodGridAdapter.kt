/*
 * Drives a poster grid of content items in a RecyclerView, sizing each card from the grid width
 * and span count. submitList diffs the new list, bumps dataVersion, cancels pending preload work,
 * then starts a poster preload in a main-dispatcher scope. Attaching stores the RecyclerView and
 * registers a layout listener that recomputes the card size; detaching removes it and cancels
 * jobs. Each bind sizes the card, loads or defers its image, wires click, long-click, focus and
 * (on TV) key listeners, and sets the watched marker and resume progress. Scrolling and preloading
 * need the stored RecyclerView, so they do nothing while detached.
 */
package app.vod

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.ListDiffCallback
import app.addon.ui.ScrollToItemRunnable
import app.player.ItemFocusListener
import app.ui.ClickListener
import app.sports.hub.ClickHandler
import app.server.browse.NavigationKeyListener
import coil.Coil
import coil.util.CoilUtils
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.util.DisplayHelper

class VodGridAdapter(
    val onItemClick: (ContentItem) -> Unit,
    val onItemLongClick: (ContentItem, Int) -> Unit,
    val onNavigateOut: () -> Unit,
    val onItemFocused: ((ContentItem) -> Unit)? = null,
    val callbacks: Any? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<ContentItem> = emptyList()
    /**
     * Matched in onBindViewHolder against both prefixed keys and bare ids.
     */
    var watchedKeys: Set<String> = emptySet()
    /**
     * When true, binds defer image loads by 120 ms; submitList resets it to false.
     */
    @Volatile var useThumbnails = false
    var recyclerView: RecyclerView? = null
    var itemWidth = 0
    var itemHeight = 0
    var spanCount = 6
    var lastClickTime = 0L
    /**
     * Synchronized because it is read outside the binding path; cleared on every submitList.
     */
    val loadingKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet<String>())
    /**
     * Incremented once per submitted list and handed to the preload together with its list
     * snapshot.
     */
    @Volatile var dataVersion = 0
    /**
     * The SupervisorJob keeps one failed child from cancelling the others; work runs on the main
     * thread.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var loadJob: Job? = null
    val mainHandler = Handler(Looper.getMainLooper())
    var pendingRunnable: Runnable? = null
    var layoutChangeListener: View.OnLayoutChangeListener? = null
    var lastRefreshTime = 0L
    var selectedPosition = -1
    /**
     * Incremented on each scrollToItem and passed to the scroll runnable with the target.
     */
    var requestCounter = 0
    @Volatile var pendingCount = 0

    companion object {
        /**
         * Movie and series keys include the playlist id, so equal ids from two playlists stay
         * distinct; other item types fall back to the title, or an empty string if it is null. A
         * movie with playlistId 3 and vodId 42 gives "movie_3_42".
         */
        @JvmStatic
        fun itemKey(item: ContentItem): String = when (item) {
            is MovieItem -> "movie_${item.playlistId}_${item.vod.vodId}"
            is ShowItem -> "series_${item.playlistId}_${item.series.seriesId}"
            is ResumeItem -> "resume_${item.entity.contentId}"
            else -> item.title.orEmpty()
        }
    }

    // Derives the poster size from the grid width, padding, spacing and span count
    fun updateLayoutSize(view: RecyclerView) {
        val span = ((view.layoutManager as? GridLayoutManager)?.spanCount ?: 6).coerceAtLeast(1)
        spanCount = span
        val density = view.resources.displayMetrics.density
        val sidebarWidth = if (DisplayHelper.isTelevision(view.context)) (96 * density).toInt() else 0
        // Before the first layout the width is 0, so the screen width minus the TV sidebar is
        // used, floored at 320 px.
        val totalWidth = view.width.takeIf { it > 0 }
            ?: (DisplayHelper.getScreenWidth(view.context) - sidebarWidth).coerceAtLeast(320)
        // With no padding set, 32 dp is assumed.
        val padding = (view.paddingLeft + view.paddingRight).takeIf { it > 0 } ?: (32 * density).toInt()
        // For example: width 1920, density 2, span 6, no padding gives 1920 − 64 − 144 = 1712;
        // that is 285 px per card and 427 px tall.
        val availableWidth = totalWidth - padding - density * 12f * span
        val minWidth = 60f * span
        // The floor of 60 px per column keeps the card width at least 60.
        val width = (availableWidth.coerceAtLeast(minWidth) / span).toInt()
        if (width > 0) {
            itemWidth = width
            // Posters use a 2:3 width-to-height ratio.
            itemHeight = width * 3 / 2
        }
    }

    /** The left-edge exit, under the name the grid's key listener calls it by. */
    val thirdFactory: () -> Unit get() = onNavigateOut

    /** Up from the first row; null leaves a fresh press to the default handling. */
    @Suppress("UNCHECKED_CAST")
    val itemClickHandler: (() -> Unit)? get() = callbacks as? () -> Unit

    /** Moves the focus to the card at [position] (the D-pad step of the grid's key listener). */
    fun prefetchAround(position: Int) = scrollToItem(position)

    fun scrollToItem(position: Int) {
        // Returns without scrolling while detached.
        val rv = recyclerView ?: return
        // Clamps the target, e.g. 50 in a 20-item list becomes 19, and an empty list gives 0.
        val target = position.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        val request = ++requestCounter
        ScrollToItemRunnable(request, this, rv, target, 3).run()
    }

    fun submitList(newItems: List<ContentItem>) {
        // An equal list returns early, with no diff and no reset of the preload state.
        if (items == newItems) return
        val oldItems = items
        // The diff is computed before items is replaced, because the callback compares the old and
        // the new list.
        val diff = DiffUtil.calculateDiff(ListDiffCallback(oldItems, newItems, this, 2))
        items = newItems
        dataVersion++
        loadJob?.cancel()
        loadJob = null
        loadingKeys.clear()
        useThumbnails = false
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null
        // Updates are dispatched only after items holds the new list, so item counts seen by the
        // RecyclerView match the diff.
        diff.dispatchUpdatesTo(this)

        // Preload posters for the new list at the current size
        val rv = recyclerView
        // Preload is skipped while detached, before any card size is known, or for an empty list.
        if (rv != null && itemWidth > 0 && items.isNotEmpty()) {
            val context: Context = rv.context
            val loader = Coil.imageLoader(context)
            // The list and version are captured now, so the preload works on this exact
            // submission.
            val snapshot = items
            val version = dataVersion
            loadJob?.cancel()
            loadJob = scope.launch {
                PreloadImages(this@VodGridAdapter, snapshot, version, loader, context).run()
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        updateLayoutSize(recyclerView)

        // Observe layout changes (including after rotation)
        layoutChangeListener?.let { recyclerView.removeOnLayoutChangeListener(it) }
        // The poster size follows every layout change of the grid.
        val listener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> updateLayoutSize(view as RecyclerView) }
        layoutChangeListener = listener
        recyclerView.addOnLayoutChangeListener(listener)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_poster, parent, false)
        // Every card uses the single poster layout, whatever the viewType.
        DisplayHelper.disableTouchFocusRecursive(view)

        return PosterViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as PosterViewHolder
        val item = items[position]

        // Keep the item height in sync with the computed poster size
        if (itemHeight > 0 && holder.itemView.layoutParams.height != itemHeight) {
            holder.itemView.updateLayoutParams { height = itemHeight }
        }

        // The title doubles as the image URL; for a movie it is the poster URL.
        val url = item.title

        if (useThumbnails) {
            // Defer the image load by 120ms
            val w = itemWidth
            val h = itemHeight
            // Cancels any earlier deferred load for this holder, so only the latest bind can fire.
            holder.pendingLoad?.let { holder.posterView.removeCallbacks(it) }
            holder.pendingLoad = null

            // A null URL always resets to the placeholder and schedules a rebind.
            if (url != holder.currentUrl || url == null) {
                holder.currentUrl = null
                holder.currentWidth = 0
                CoilUtils.dispose(holder.posterView)
                holder.posterView.setImageResource(R.drawable.ic_vod_placeholder)
                val runnable = RebindRunnable(holder, url, w, h)
                holder.pendingLoad = runnable
                holder.posterView.postDelayed(runnable, 120)
            }
        } else {
            // Normal load
            holder.loadImage(itemWidth, itemHeight, url)
        }

        // These listeners capture the position at bind time and are replaced on every bind.
        holder.itemView.setOnClickListener(ClickListener(holder, position, this, 6))

        holder.itemView.setOnLongClickListener(ClickHandler(holder, position, this, 1))

        holder.itemView.setOnFocusChangeListener(ItemFocusListener(holder, position, this, 1))

        // Detect TV via UiModeManager or the leanback / television features.
        val uiMode = holder.itemView.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Any one of the three signals is enough to treat the device as a TV.
        val isTv = uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            holder.itemView.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            holder.itemView.context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (isTv) {
            holder.itemView.setOnKeyListener(NavigationKeyListener(holder, position, this))
        }

        // A resume item counts as watched from 92% onward, e.g. 5,520,000 of 6,000,000 ms is
        // exactly 92. A zero duration is never watched, which also avoids dividing by zero.
        val isWatched = when (item) {
            is MovieItem -> watchedKeys.contains("vod_movie_${item.vod.vodId}_${item.playlistId}") ||
                watchedKeys.contains("${item.vod.vodId}")
            is ShowItem -> watchedKeys.contains("vod_series_${item.series.seriesId}_${item.playlistId}") ||
                watchedKeys.contains("${item.series.seriesId}")
            is ResumeItem -> (item.entity.durationMs > 0 && item.entity.positionMs * 100 / item.entity.durationMs >= 92)
            else -> false
        }
        // titleView here serves as the watched marker.
        holder.titleView.visibility = if (isWatched) View.VISIBLE else View.GONE

        // Show/hide progress bar for resume items
        if (item is ResumeItem) {
            // Integer percent, with 0 for an unknown duration. Positions past the end are capped,
            // e.g. 7000 of 6000 gives 116, shown as 100.
            val pct = if (item.entity.durationMs > 0) {
                (item.entity.positionMs * 100 / item.entity.durationMs).toInt().coerceIn(0, 100)
            } else 0
            holder.progressBar.progress = pct
            holder.progressBar.visibility = View.VISIBLE
        } else {
            holder.progressBar.visibility = View.GONE
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Undoes what attach and submitList set up, so a detached adapter keeps no listener, view
        // reference, preload job or queued runnable.
        layoutChangeListener?.let { recyclerView.removeOnLayoutChangeListener(it) }
        layoutChangeListener = null
        this.recyclerView = null
        loadJob?.cancel()
        loadJob = null
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val holder = holder as PosterViewHolder
        // Cancel the pending load and clear the current target synchronously.
        holder.pendingLoad?.let { holder.posterView.removeCallbacks(it) }
        holder.pendingLoad = null
        holder.currentUrl = null
        holder.currentWidth = 0
        // Disposing the request stops a late load from landing on a recycled view.
        CoilUtils.dispose(holder.posterView)
        // The placeholder keeps a recycled card from briefly showing the previous poster.
        holder.posterView.setImageResource(R.drawable.ic_vod_placeholder)
        super.onViewRecycled(holder)
    }

}
