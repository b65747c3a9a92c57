/*
 * Drives a vertical programme guide in which each position in rows is one channel, bound to an
 * EpgChannelViewHolder whose timelineRow draws that channel's segments against the shared
 * coordinator, nowSeconds and pixelsPerMinute. Whole new lists arrive through submitChannelRows,
 * which either applies them directly through ListUpdateAction (first fill or a category change) or
 * queues a PendingSubmit for a background diff. Same-sized patches from replaceChannelRows,
 * setChannelRows and updateProgramme swap rows without notify calls and rebind only the attached
 * holders. Vertical focus moves through moveFocus, scrollToPosition and scrollToHolder, which
 * centre the target row and post retries carrying focusSequence or scrollSequence values that any
 * newer jump bumps. Most methods return early until onAttachedToRecyclerView has stored the view
 * and computed the row, logo and timeline sizes, and onDetachedFromRecyclerView clears that state
 * again.
 */
package app.epg2

import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.OneShotPreDrawListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.ImageLoader
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.request.Disposable
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import coil.util.CoilUtils
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.addon.ui.AddonDetailLongClickListener
import app.addon.ui.RowFocusRunnable
import app.addon.ui.ScrollListener
import app.dispatch.RemoteControlController
import app.dispatch2.DispatchRunnable
import app.timing.ScrollTracker
import app.ui.AppearanceHelper
import app.ui.ChannelKind
import app.ui.AppearanceSelection
import app.kotlin.AppHelpers
import app.kotlin.SupportUtils
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.StreamState

class ChannelGuideAdapter(
    coordinator: ProgressModel,
    val onProgrammeSelectedFn: (Channel, EpgTimelineProgramme?, Long, Long) -> Unit,
    val onChannelFocusedFn: (Channel, EpgTimelineProgramme?, Long, Long) -> Unit,
    val onExitLeftFn: () -> Unit = {},
    val onChannelActivatedFn: (Channel, View) -> Unit,
    private val onBeforeFocusJumpFn: () -> Unit = {},
    private val onChannelFocusChangeFn: (Channel) -> Unit,
    val transparentModeEnabled: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Key of the category whose rows are shown. The in-place patch methods act only while the
    // incoming key equals it, and bindEventTitle strips the "PL_CAT_<playlistId>_" prefix from it
    // to get a category id.
    @JvmField var categoryKey: String? = null
    // Shared timeline model. Every bindChannel call receives its notifiedValue, moveFocus compares
    // its value with nowScrollX, and goBackToNow sets it back to 0.
    @JvmField val coordinator: ProgressModel = coordinator
    // Bumped by submitChannelRows and clearRows. Each posted IdMapper, ListUpdateAction and
    // PendingSubmit captures the value current when it was created.
    @JvmField var loadGeneration: Long = 0L
    // The latest same-category submit that is waiting for flushPendingUpdate. The patch methods
    // replace its newRows with their own list when the sizes match, so a diff that has not started
    // yet uses the newest rows.
    @JvmField var pendingUpdate: PendingSubmit? = null
    // While true, flushPendingUpdate returns without launching another diff coroutine.
    @JvmField var updatePending: Boolean = false
    // The list behind getItemCount and getItemId. The shown code replaces it as a whole and does
    // not edit it in place.
    @JvmField var rows: List<EpgRowData> = emptyList()
    // Together with the fields below, this describes the programme focused last.
    // notifyProgrammeSelected reports them, moveFocus uses focusedStart and focusedEnd to pick a
    // time, and activateFocusedChannel looks up the holder at focusedPosition.
    @JvmField var focusedPosition: Int = 0
    @JvmField var focusedChannel: Channel? = null
    @JvmField var focusedProgramme: EpgTimelineProgramme? = null
    @JvmField var focusedStart: Long = 0L
    @JvmField var focusedEnd: Long = 0L
    // Bumped by each new scrollToPosition request (retryCount 0) and on detach. It is captured
    // into the FocusRetryRunnable and scrollToHolder calls of that request.
    @JvmField var scrollSequence: Long = 0L
    // Bumped by moveFocus, by new scrollToPosition requests and on detach. rebindIfVisible acts
    // only while its generation argument still equals this value, so focus retries from an older
    // move do nothing.
    @JvmField var focusSequence: Long = 0L
    // Uptime in milliseconds of the previous moveFocus. A move less than 130 ms after it counts as
    // rapid, and rapid moves skip the animated offset.
    @JvmField var lastScrollTime: Long = 0L
    @JvmField val scrollTracker: ScrollTracker = ScrollTracker()
    @JvmField val loadingThrottle: StreamState = StreamState()
    // Per-channel predicate. Its result is the last argument of every bindChannel call and,
    // together with showCatchupIcon, decides whether epgContainer is visible.
    @JvmField var isChannelVisible: (Channel) -> Boolean = ChannelProjections.HAS_ARCHIVE
    @JvmField var onChannelClick: ((Channel, Long) -> Any?)? = null
    @JvmField var onChannelLongClick: ((Channel, Long) -> Any?)? = null
    @JvmField var onProgrammeClick: ((Channel, Long) -> Any?)? = null
    // When set and returning true, goBackToNow stops before doing anything else and reports the
    // event as handled.
    @JvmField var backToNowCondition: (() -> Boolean)? = null
    // A time to focus, applied on the next bind to the row whose (playlistId, streamId) equals
    // pendingFocusKey. setChannelRows sets both fields and clears them once the visible rows are
    // bound.
    @JvmField var pendingFocusTime: Long? = null
    @JvmField var pendingFocusKey: Pair<Long, Int>? = null
    // Logo prefetches in progress, keyed by URL. prefetchLogo refuses a URL that is already
    // present and stops adding at 4 entries.
    @JvmField val inFlightRequests: LinkedHashMap<String, Disposable> = LinkedHashMap()
    // Bumped by cancelLogoRequests. prefetchLogo does not record a request when the value changed
    // while the request was being enqueued.
    @JvmField var logoRequestGeneration: Int = 0
    // The latest (categoryKey, rows) pair handed to the patch methods. submitChannelRows and
    // clearRows reset it to null, and @Volatile makes the latest write visible to other threads.
    @Volatile @JvmField var pendingRowUpdate: Pair<String, List<EpgRowData>>? = null
    // Reset to Long.MIN_VALUE every time focusedRowHolder is released.
    @JvmField var focusBlockedUntil: Long = Long.MIN_VALUE
    // Holder whose title scroll may be running. Every path that drops it calls cancelScroll or is
    // reached after cancelScroll, and reloadPreferences restarts its scrollTitle when the speed
    // changes.
    @JvmField var focusedRowHolder: EpgChannelViewHolder? = null
    @JvmField var lastClickedHolder: EpgChannelViewHolder? = null
    @JvmField var recyclerView: RecyclerView? = null
    // Null matches the selected stream id in any playlist. selectedStreamId -1 is the starting
    // value used before any call to setSelectedChannel.
    @JvmField var selectedPlaylistId: Long? = null
    @JvmField var selectedStreamId: Int = -1
    @JvmField var highlightedStreamId: Int = -1
    // Current time in Unix seconds, passed to each bindChannel. It is refreshed by the list
    // updates, refreshProgress and goBackToNow.
    @JvmField var nowSeconds: Long = 0L
    // Zero until the adapter is attached. moveFocus skips its pixel-based time choice while this
    // is not positive.
    @JvmField var pixelsPerMinute: Float = 0.0f
    @JvmField var showNumbers: Boolean = true
    @JvmField var displayMode: AppearanceSelection = AppearanceSelection()
    @JvmField var logosDisabled: Boolean = false
    @JvmField var highlightCurrent: Boolean = false
    @JvmField var showCatchupIcon: Boolean = true
    @JvmField var showChannelNames: Boolean = true
    // Title scroll speed in pixels, converted from dp by reloadPreferences. A value of 0 or less
    // makes reloadPreferences release the focused holder instead of restarting its scroll.
    @JvmField var autoScrollSpeed: Float = 30.0f
    @JvmField var animateScrolling: Boolean = true
    @JvmField var fontScale: Float = 1.0f
    @JvmField var boldChannelNames: Boolean = true
    @JvmField var subtitleScale: Float = 1.0f
    @JvmField var showRowDescriptions: Boolean = false
    // Prefix and suffix lists taken from the name preferences and passed to
    // DisplayHelper.formatChannelName. A change to either list triggers a full rebind.
    @JvmField var excludedNames: List<String> = emptyList()
    @JvmField var excludedPatterns: List<String> = emptyList()
    // Logo request size in pixels. It is 82 by 34 dp, set on attach; prefetchLogos does nothing
    // while imageHeight is 0.
    @JvmField var imageWidth: Int = 0
    @JvmField var imageHeight: Int = 0
    /** Logo prefetching is off (<= 0) until the logo size is known, as in [prefetchLogos]. */
    val prefetchCount: Int get() = imageHeight
    // Row pitch in pixels: 32 dp in BROADCAST style, otherwise 40 dp. While it is 0, the scroll
    // methods fall back to plain scrollToPosition instead of computing a centred offset.
    @JvmField var rowHeight: Int = 0
    // These are created lazily by resolveChannelLogo and resolveLogoUrl and then reused.
    @JvmField var logoStore: PlaylistRefreshStore? = null
    @JvmField var logoResolver: RemoteControlController? = null
    @JvmField var settingsStore: ChannelNameStore? = null
    // Asked first when moveFocus would go above row 0. Returning true consumes the move; otherwise
    // focus wraps to the last row.
    @JvmField var homeActionCallback: (() -> Boolean)? = null
    // Kept so onDetachedFromRecyclerView removes the same listener instance it added.
    private var scrollListener: RecyclerView.OnScrollListener? = null

    init {
        // Ids come from getItemId, which packs playlist and stream ids, so a row keeps its id
        // across list updates.
        setHasStableIds(true)
    }

    // The SupervisorJob keeps one failed diff coroutine from cancelling the scope.
    // Dispatchers.Default runs GuideDiffCoroutine off the main thread.
    @JvmField val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun replaceChannelRows(newCategoryKey: String, updatedRows: List<EpgRowData>) {
        // The pair is recorded before the checks below, so even an update that is not applied is
        // kept as the latest one.
        pendingRowUpdate = Pair(newCategoryKey, updatedRows)
        val pending = pendingUpdate
        // Keeps a queued diff in step with these rows, but only for the same category and size.
        if (pending != null && categoryKey == newCategoryKey && pending.newRows.size == updatedRows.size) {
            pendingUpdate = pending.copy(newRows = updatedRows)
        }
        // Rows are swapped by position with no notify call, so a different category or row count
        // is not applied here. For example, 50 rows replaced by 51 leave rows unchanged.
        if (categoryKey != newCategoryKey || rows.size != updatedRows.size) {
            return
        }
        rows = updatedRows
        val rv = recyclerView
        if (rv != null) {
            bindVisibleRows(rv, updatedRows)
            // bindVisibleRows reaches only children that are attached now. If layout is running or
            // pending, or no child exists yet, the rows and the current loadGeneration go to an
            // IdMapper posted after this pass.
            if (rv.isComputingLayout || rv.isLayoutRequested || rv.getChildCount() == 0) {
                val gen = loadGeneration
                rv.post(IdMapper(this, gen, newCategoryKey, updatedRows, rv, 1))
            }
        }
    }

    fun updateProgramme(playlistId: Long, streamId: Int, updatedRow: EpgRowData, newFocusKey: Long?) {
        val currentRows = rows
        var targetIndex = -1
        // Every row matching the playlist and stream is replaced. targetIndex ends at the last
        // match, and only that position is rebound below.
        val updatedList = currentRows.mapIndexed { i, row ->
            if (row.channel.playlistId == playlistId && row.channel.streamId == streamId) {
                targetIndex = i
                updatedRow
            } else {
                row
            }
        }
        // No matching row: nothing changes, not even nowSeconds.
        if (targetIndex < 0) { return }
        nowSeconds = System.currentTimeMillis() / 1000L
        rows = updatedList

        categoryKey?.let { key ->
            val pending = pendingRowUpdate
            if (pending != null) {
                val (catKey, oldRows) = pending
                // The recorded patch is updated only for the current category and the same row
                // count, so a patch for another category is not overwritten.
                if (catKey == key && oldRows.size == updatedList.size) {
                    pendingRowUpdate = Pair(catKey, updatedList)
                }
            }
        }
        val pending = pendingUpdate
        // Unlike the category-checked patch above, the queued submit is matched on size alone.
        if (pending != null && pending.newRows.size == updatedList.size) {
            pendingUpdate = pending.copy(newRows = updatedList)
        }

        val rv = recyclerView ?: return
        val coord = coordinator.notifiedValue
        val childCount = rv.getChildCount()
        for (idx in 0 until childCount) {
            val holder = rv.getChildViewHolder(rv.getChildAt(idx)) as? EpgChannelViewHolder
            if (holder != null && holder.bindingAdapterPosition == targetIndex) {
                bindEventTitle(holder, updatedRow)
                val holderRow = holder.timelineRow
                holderRow.bindChannel(
                    updatedRow,
                    nowSeconds,
                    pixelsPerMinute,
                    coord,
                    if (holderRow.hasFocus()) newFocusKey else null,
                    isChannelVisible(updatedRow.channel)
                )
            }
        }
    }

    fun prefetchLogos(position: Int) {
        val rv = recyclerView ?: return
        val context = rv.getContext() ?: return
        // imageHeight stays 0 before attach, which keeps prefetching off until logo sizes are
        // known.
        if (logosDisabled || imageHeight <= 0 || rows.isEmpty()) { return }
        val loader = SupportUtils.getImageLoader(context)
        val rowList = rows
        // Preload logos for the rows 16 to 28 below the given position
        val clamped = position.coerceIn(0, rowList.size - 1)
        val fromPos = clamped + 16
        if (fromPos >= rowList.size) { return }
        // Example: with 100 rows and position 10, rows 26 to 38 are tried; with 30 rows, only 26
        // to 29. Since prefetchLogo allows at most 4 requests in flight, fewer may be enqueued.
        val toPos = minOf(clamped + 28, rowList.size - 1)
        if (fromPos > toPos) { return }
        for (idx in fromPos..toPos) {
            val url = resolveChannelLogo(rowList[idx].channel)
            prefetchLogo(loader, context, url)
        }
    }

    /** A row's programme took focus: the host hears of the programme and of the channel now focused. */
    fun onChannelFocused(channel: Channel, programme: EpgTimelineProgramme?, start: Long, end: Long) {
        // Both callbacks run, the detailed one first.
        onChannelFocusedFn(channel, programme, start, end)
        onChannelFocusChangeFn(channel)
    }

    fun notifyProgrammeSelected() {
        // Does nothing until some channel has been focused. The programme may be null, for example
        // when focus is on a blank segment.
        val ch = focusedChannel ?: return
        val prog = focusedProgramme
        val start = focusedStart
        val end = focusedEnd
        onProgrammeSelectedFn.invoke(ch, prog, start, end)
    }

    fun bindEventTitle(holder: EpgChannelViewHolder, row: EpgRowData) {
        val channel = row.channel
        // Example: playlistId 7 and categoryKey "PL_CAT_7_42" give category id "42". Any other
        // key, or no key, falls back to the channel's own categoryId.
        val prefix = "PL_CAT_${channel.playlistId}_"
        val catKey = categoryKey
        val catId = if (catKey != null) {
            val matched = if (catKey.startsWith(prefix)) catKey else null
            if (matched != null) matched.removePrefix(prefix) else channel.categoryId
        } else {
            channel.categoryId
        }
        val settings = holder.epgHelper.getSettings(catId, channel.playlistId)
        val hasProgrammes = row.segments.any { it.programme != null }
        // hasProgrammes lets the settings treat a row with only blank segments differently. A null
        // title is passed when the settings say not to show the name.
        val titleText = if (settings.showNameInGuide(channel, hasProgrammes)) {
            DisplayHelper.formatChannelName(excludedNames, excludedPatterns, channel.name)
        } else {
            null
        }
        holder.timelineRow.setEventTitle(titleText)
    }

    fun setChannelRows(newCategoryKey: String, updatedRows: ArrayList<EpgRowData>, preserveFocus: Pair<Long, Int>?, preserveTime: Long?) {
        // Unlike replaceChannelRows, a mismatched category or size returns before anything is
        // recorded.
        if (categoryKey != newCategoryKey || rows.size != updatedRows.size) { return }
        nowSeconds = System.currentTimeMillis() / 1000L
        // Focus key and time must be set before bindVisibleRows and bindHolder run, since both
        // read them to choose each row's focus time.
        pendingFocusKey = preserveFocus
        pendingFocusTime = preserveTime
        pendingRowUpdate = Pair(newCategoryKey, updatedRows)
        val pending = pendingUpdate
        if (pending != null && categoryKey == newCategoryKey && pending.newRows.size == updatedRows.size) {
            pendingUpdate = pending.copy(newRows = updatedRows)
        }
        rows = updatedRows
        val rv = recyclerView
        if (rv != null) {
            bindVisibleRows(rv, updatedRows)
            // The visible rows were bound just now with the pending focus, so it is cleared to
            // keep later binds from applying it again. Otherwise it stays for the posted IdMapper
            // and for bindHolder.
            if (!rv.isComputingLayout && !rv.isLayoutRequested && rv.getChildCount() != 0) {
                pendingFocusKey = null
                pendingFocusTime = null
            } else {
                val gen = loadGeneration
                rv.post(IdMapper(this, gen, newCategoryKey, updatedRows, rv, 0))
            }
        } else {
            // Without a view there is nothing to focus, so the request is dropped.
            pendingFocusKey = null
            pendingFocusTime = null
        }
    }

    fun bindVisibleRows(rv: RecyclerView, updatedRows: List<EpgRowData>) {
        val coord = coordinator.notifiedValue
        val childCount = rv.getChildCount()
        for (i in 0 until childCount) {
            val child = rv.getChildAt(i)
            var holder = rv.getChildViewHolder(child) as? EpgChannelViewHolder
            if (holder == null) {
                val childPos = rv.getChildAdapterPosition(child)
                // Falls back to a lookup by adapter position when the child's own holder is not an
                // EpgChannelViewHolder. Children with no position are skipped.
                holder = if (childPos != -1) rv.findViewHolderForAdapterPosition(childPos) as? EpgChannelViewHolder else null
                if (holder == null) { continue }
            }
            val adapterPos = holder.bindingAdapterPosition
            val pos = if (adapterPos != -1) adapterPos else rv.getChildAdapterPosition(child)
            // Skips children whose position falls outside the new list.
            if (pos == -1 || pos < 0 || pos >= updatedRows.size) { continue }
            val row = updatedRows[pos]
            // The row named by pendingFocusKey gets pendingFocusTime. Any other row gets it only
            // if its timeline currently holds focus, so the requested time also lands in whichever
            // row already has focus.
            val focusKey = if (pendingFocusKey == Pair(row.channel.playlistId, row.channel.streamId)) {
                pendingFocusTime
            } else {
                val timeToSet = pendingFocusTime
                if (timeToSet != null && holder.timelineRow.hasFocus()) timeToSet else null
            }
            bindEventTitle(holder, row)
            holder.timelineRow.bindChannel(row, nowSeconds, pixelsPerMinute, coord, focusKey, isChannelVisible(row.channel))
        }
    }

    fun clearFocusedHolder() {
        // Stops the title scroll before the reference is dropped.
        focusedRowHolder?.cancelScroll()
        focusedRowHolder = null
        focusBlockedUntil = Long.MIN_VALUE
    }

    fun cancelLogoRequests() {
        // Bumped first, so a prefetchLogo call that is enqueueing right now does not record its
        // request. The loop works on a copy because the map is cleared before dispose runs.
        logoRequestGeneration++
        val copy = inFlightRequests.values.toList()
        inFlightRequests.clear()
        for (disposable in copy) {
            disposable.dispose()
        }
    }

    override fun getItemCount(): Int = rows.size

    // Stable id: playlist id in the high 32 bits, stream id in the low 32 bits
    override fun getItemId(position: Int): Long {
        // Out-of-range positions return -1. Example: playlistId 3 and streamId 5 give 3 shl 32 =
        // 12884901888, plus 5 = 12884901893. The mask keeps a negative stream id from filling the
        // high bits.
        val row = rows.getOrNull(position) ?: return -1L
        return (row.channel.playlistId shl 32) or (row.channel.streamId.toLong() and 0xffffffffL)
    }

    // Resets the shared throttle and scroll tracker even when no view is attached; pending seeks
    // are cancelled only on attached rows.
    fun resetVisibleRows() {
        loadingThrottle.reset()
        scrollTracker.lastPosition = 0L
        scrollTracker.active = false
        val rv = recyclerView ?: return
        for (i in 0 until rv.getChildCount()) {
            val holder = rv.getChildViewHolder(rv.getChildAt(i)) as? EpgChannelViewHolder ?: continue
            holder.timelineRow.cancelPendingSeek()
        }
    }

    fun scrollToHolder(holder: EpgChannelViewHolder, position: Int, generation: Long, offset: Int) {
        val rv = recyclerView ?: return
        val layoutManager = rv.getLayoutManager() as? LinearLayoutManager
        val manager = layoutManager
        if (manager != null && rowHeight > 0) {
            val totalRows = rows.size
            val rHeight = rowHeight
            // Centring example: with a view height of 800, rowHeight 80, 100 rows and position 20,
            // targetY is 360 and offsetY is 1600 − 360 = 1240, clamped to [0, 7200]. adjustedTop
            // becomes 360 plus the top padding, which is the middle. Position 2 clamps to offset 0
            // and position 99 to 7200, pinning the first and last rows to the edges.
            val viewHeight = rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom()
            val targetY = maxOf(0, (viewHeight - rHeight) / 2)
            val offsetY = (position * rHeight - targetY).coerceIn(0, maxOf(0, totalRows * rHeight - viewHeight))
            val adjustedTop = position * rHeight + rv.getPaddingTop() - offsetY
            // The difference between where the holder sits now and where centring puts it. Zero
            // means no scroll is needed.
            val topDelta = manager.getDecoratedTop(holder.itemView) - adjustedTop
            if (manager is CentreScrollLinearLayoutManager) {
                // With CentreScrollLinearLayoutManager, pendingPosition is preset only when
                // the offset equals that manager's own maximum scroll, which is computed from its
                // itemHeight.
                val mgr = if (offsetY > 0) {
                    // The maximum offset is recomputed from the manager's own height and
                    // lastChildSize, and pendingPosition is preset only when the target offset
                    // equals it.
                    val height = manager.height - manager.paddingTop - manager.paddingBottom
                    val maxOffset = maxOf(0, totalRows * manager.lastChildSize - height)
                    if (offsetY == maxOffset) manager else null
                } else {
                    null
                }
                if (mgr != null) {
                    mgr.pendingPosition = offsetY
                }
            }
            // Scrolls only when the row is off target, presetting pendingPosition for the centring
            // manager first.
            if (topDelta != 0) {
                if (manager is CentreScrollLinearLayoutManager) {
                    manager.pendingPosition = offsetY
                }
                manager.scrollToPositionWithOffset(position, adjustedTop)
            }
        }
        // Focus is retried through FocusRetryRunnable every 40 ms while offset is below 40. Here offset
        // is the retryCount passed in from scrollToPosition.
        if (!holder.timelineRow.requestFocus() && offset < 40) {
            // The posted retry carries generation and a count one higher. After 40 failed
            // attempts, roughly 1.6 s of 40 ms delays, no further retry is posted.
            rv.postDelayed(FocusRetryRunnable(generation, this, rv, position, offset + 1, 0), 40L)
        }
    }

    fun prefetchLogo(loader: ImageLoader, context: Context, url: String?) {
        // Rejects empty URLs, duplicates of requests in flight, a fifth concurrent request, and
        // logos already in the memory cache.
        if (url == null || url.length == 0) { return }
        if (inFlightRequests.containsKey(url) || inFlightRequests.size >= 4) { return }
        if (loader.memoryCache?.get(MemoryCache.Key(url)) != null) { return }
        val generation = logoRequestGeneration
        // Network reads are disabled, so the request can only warm the memory cache from Coil's
        // disk cache. The size is imageWidth by imageHeight with FIT scaling, inexact precision
        // and RGB_565 allowed.
        val disposable = loader.enqueue(
            ImageRequest.Builder(context)
                .data(url)
                .memoryCacheKey(url)
                .diskCacheKey(url)
                .size(imageWidth, imageHeight)
                .scale(Scale.FIT)
                .precision(Precision.INEXACT)
                .allowRgb565(true)
                .networkCachePolicy(CachePolicy.DISABLED)
                .listener(ImageLoadListener(generation, this, url, generation, url))
                .build()
        )
        // Coil reports a finished request as disposed, so a request that completed at once is not
        // tracked. Neither is one enqueued while cancelLogoRequests ran.
        if (disposable.isDisposed || generation != logoRequestGeneration) { return }
        inFlightRequests[url] = disposable
    }

    fun focusChannel(streamId: Int, playlistId: Long): Boolean {
        // Uses the first row matching both ids. Passing retryCount 0 makes it a new jump.
        val index = rows.indexOfFirst { it.channel.playlistId == playlistId && it.channel.streamId == streamId }
        if (index < 0) { return false }
        scrollToPosition(index, 0)
        return true
    }

    fun scrollToPosition(position: Int, retryCount: Int) {
        // A zero retryCount marks a new request: both sequences are bumped and onBeforeFocusJumpFn
        // runs. A nonzero count continues an earlier request under its sequence. The bump happens
        // even if the view or position is then rejected, so earlier retries are outdated anyway.
        if (retryCount == 0) {
            scrollSequence++
            focusSequence++
            onBeforeFocusJumpFn.invoke()
        }
        val rv = recyclerView ?: return
        if (position < 0 || position >= rows.size) { return }
        // The sequence is captured after the bump, so the posted FocusRetryRunnable and scrollToHolder
        // carry this request's value.
        val capturedScrollSeq = scrollSequence
        val holder = rv.findViewHolderForAdapterPosition(position) as? EpgChannelViewHolder
        // A holder found at the position but bound to another row, for example before a rebind, is
        // treated like a row that is not laid out yet.
        if (holder != null && holder.isBoundTo(rows[position])) {
            scrollToHolder(holder, position, capturedScrollSeq, retryCount)
        } else {
            val layoutManager = rv.getLayoutManager() as? LinearLayoutManager
            val manager = layoutManager
            // Computes the same centred offset as scrollToHolder, then scrolls there directly
            // because no bound holder exists to measure.
            if (manager != null && rowHeight > 0) {
                val totalRows = rows.size
                val rHeight = rowHeight
                val viewHeight = rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom()
                val targetY = maxOf(0, (viewHeight - rHeight) / 2)
                val offsetY = (position * rHeight - targetY).coerceIn(0, maxOf(0, totalRows * rHeight - viewHeight))
                val adjustedTop = position * rHeight + rv.getPaddingTop() - offsetY
                (manager as? CentreScrollLinearLayoutManager)?.let { it.pendingPosition = offsetY }
                manager.scrollToPositionWithOffset(position, adjustedTop)
                // RowFocusRunnable runs once, just before the next draw, with the same position and
                // top.
                OneShotPreDrawListener.add(rv, RowFocusRunnable(position, adjustedTop, 1, manager))
            } else {
                // Without a LinearLayoutManager, or with rowHeight still 0, only a plain scroll is
                // possible.
                rv.scrollToPosition(position)
            }
            // The retry carries this request's sequence and unchanged retryCount.
            rv.post(FocusRetryRunnable(capturedScrollSeq, this, rv, position, retryCount, 0))
        }
    }

    fun moveFocus(fromPosition: Int, direction: Int) {
        val rv = recyclerView ?: return
        if (rows.isEmpty() || fromPosition == -1 || fromPosition < 0 || fromPosition >= rows.size) { return }
        // Bumped before any early return below, so a move consumed by homeActionCallback still
        // outdates earlier focus retries.
        val capturedFocusSeq = focusSequence + 1L
        focusSequence = capturedFocusSeq
        // The index lives in a Ref.IntRef so the ScrollRetryRunnable posted below and
        // rebindIfVisible read the same box.
        val idxBox = Ref.IntRef()
        idxBox.element = fromPosition + direction
        var wrapped = false
        if (idxBox.element < 0) {
            val cb = homeActionCallback
            // Moving up from row 0 goes to homeActionCallback first; only when it declines does
            // focus wrap to the last row.
            if (cb != null && cb.invoke()) { return }
            idxBox.element = rows.size - 1
            wrapped = true
        }
        if (idxBox.element >= rows.size) {
            idxBox.element = 0
            wrapped = true
        }
        val targetRow = rows[idxBox.element]
        val coord = this.coordinator
        val vStart = coord.value
        val vEnd = coord.nowScrollX
        val fStart = focusedStart
        val fEnd = focusedEnd
        val ppm = pixelsPerMinute
        val rowWindowStart = targetRow.windowStartUnix
        var focusTime = nowSeconds
        // Choose the time to focus in the target row
        if (vStart >= vEnd && fStart > 0L) {
            if (fEnd > fStart && (fStart > focusTime || focusTime >= fEnd)) {
                focusTime = (fStart + fEnd) / 2
            }
        } else if (!(ppm <= 0.0f) && (vStart > 0 || rowWindowStart < focusTime - 1800L)) {
            val pixelStart = rowWindowStart + ((if (vStart < 0) 0 else vStart) / ppm * 60L).toLong()
            // Now is kept only when the window began more than 30 minutes before it and now lies
            // within 30 minutes after pixelStart. Otherwise the time becomes pixelStart plus 15
            // minutes, clamped to the row window; for example, pixelStart 19:00 and now 20:00 give
            // 19:15.
            if (rowWindowStart >= focusTime - 1800L || pixelStart > focusTime || focusTime >= 1800L + pixelStart) {
                focusTime = (pixelStart + 900L).coerceIn(rowWindowStart, targetRow.windowEndUnix)
            }
        }
        val segments = targetRow.segments
        val target = if (segments.isEmpty()) {
            VerticalSelection.NONE
        } else {
            val segIdx = AppHelpers.findSegmentIndex(focusTime, segments).coerceIn(0, segments.size - 1)
            val seg = segments[segIdx]
            // A programme segment needs no time (null). A blank segment gets a time inside it so
            // the row can show a position there.
            val timelineOffset = if (seg.programme == null) {
                val blankTime = when {
                    seg.isTrailingBlank -> EpgSegment.snapTrailingStep(
                        seg.startUnix,
                        seg.endUnix,
                        targetRow.windowStartUnix,
                        focusTime
                    )
                    focusTime < seg.startUnix -> seg.startUnix
                    focusTime >= seg.endUnix -> seg.endUnix
                    else -> seg.startUnix + (focusTime - seg.startUnix) / 3600L * 3600L
                }
                blankTime
            } else {
                null
            }
            VerticalSelection(segIdx, timelineOffset)
        }
        val now = SystemClock.uptimeMillis()
        // Measured between consecutive moveFocus calls, whatever their direction.
        val isRapid = now - lastScrollTime < 130L
        lastScrollTime = now
        val found = rv.findViewHolderForAdapterPosition(idxBox.element) as? EpgChannelViewHolder
        val existingHolder = if (found != null && found.isBoundTo(targetRow)) found else null
        // The fast path moves focus within the holder already on screen. A wrapped move skips it,
        // because the jump is too far to animate.
        if (existingHolder != null && !wrapped) {
            if (!existingHolder.focusProgramme(target)) {
                // A failed focusProgramme is retried after the current frame with the captured
                // focusSequence.
                rv.post(ScrollRetryRunnable(capturedFocusSeq, this, idxBox, targetRow, rv, target, 1))
            }
            val layoutManager = rv.getLayoutManager() as? LinearLayoutManager
            val manager = layoutManager
            if (manager != null && rowHeight > 0) {
                val totalRows = rows.size
                val rHeight = rowHeight
                val viewHeight = rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom()
                val offsetY = (idxBox.element * rHeight - maxOf(0, (viewHeight - rHeight) / 2)).coerceIn(0, maxOf(0, totalRows * rHeight - viewHeight))
                val adjustedTop = idxBox.element * rowHeight + rv.getPaddingTop() - offsetY
                val topDelta = manager.getDecoratedTop(existingHolder.itemView) - adjustedTop
                var scrollOffsetWasSet = false
                val mgr = manager as? CentreScrollLinearLayoutManager
                // At the bottom end of the list the manager's maximum offset is preset. Such a
                // move counts as scrollOffsetWasSet, and the translation is then reset instead of
                // animated.
                if (mgr != null && offsetY > 0) {
                    val height = mgr.height - mgr.paddingTop - mgr.paddingBottom
                    val maxOffset = maxOf(0, rows.size * mgr.lastChildSize - height)
                    if (offsetY == maxOffset) {
                        mgr.pendingPosition = offsetY
                        scrollOffsetWasSet = true
                    }
                }
                if (topDelta != 0) {
                    // Stops any fling before repositioning, so the new offset is not overridden.
                    rv.stopScroll()
                    mgr?.pendingPosition = offsetY
                    // Disabled animation, a rapid move or the end-of-list case reset the
                    // translation. Otherwise a centred manager receives topDelta as pendingOffset.
                    if (!animateScrolling || isRapid || scrollOffsetWasSet) {
                        mgr?.resetTranslation()
                    } else if (mgr != null) {
                        if (mgr.isCentred() && topDelta != 0) {
                            mgr.pendingOffset = topDelta
                        } else {
                            mgr.resetTranslation()
                        }
                    }
                    manager.scrollToPositionWithOffset(idxBox.element, adjustedTop)
                    return
                }
                // The row is already in place; only the translation from earlier animated moves is
                // cleared when this move is not animated.
                if (!animateScrolling || isRapid || scrollOffsetWasSet) {
                    mgr?.resetTranslation()
                    return
                }
            }
            return
        }
        val mgr2 = rv.getLayoutManager() as? CentreScrollLinearLayoutManager
        if (mgr2 != null) {
            // For a row that is not bound, or a wrapped move, any preset offset and translation
            // are dropped before the plain scroll.
            mgr2.pendingPosition = -1
            mgr2.resetTranslation()
        }
        if (wrapped) {
            // Wrapping to the last row presets the manager's maximum offset, so the list ends
            // flush with the bottom.
            if (idxBox.element == rows.lastIndex && mgr2 != null) {
                val totalRows = rows.size
                val viewHeight = mgr2.height - mgr2.paddingTop - mgr2.paddingBottom
                val lastPos = maxOf(0, totalRows * mgr2.lastChildSize - viewHeight)
                if (lastPos > 0) {
                    mgr2.pendingPosition = lastPos
                }
            }
        }
        rv.scrollToPosition(idxBox.element)
        // The retry gets the same IntRef and VerticalSelection, and rebindIfVisible checks them
        // once the row is laid out.
        rv.post(ScrollRetryRunnable(capturedFocusSeq, this, targetRow, target, rv, idxBox))
    }

    fun bindHolder(holder: EpgChannelViewHolder, position: Int) {
        // Called first so the holder picks up any display-mode change before the fields below are
        // applied.
        holder.applyState()
        val row = rows[position]
        val selectedId = selectedStreamId
        val nowSec = this.nowSeconds
        val ctx0 = holder.itemView.getContext()
        val isSplitLayout = DisplayHelper.isSplitLayout(ctx0)
        val isWideSplit = if (isSplitLayout) DisplayHelper.isWideSplit(holder.itemView.getContext()) else false
        val channel = row.channel
        val titleText = holder.titleView
        val logoImg = holder.logoView
        val adapter = holder.owner
        var splitContainer: View? = null
        // Split layout example at density 2: the narrow variant gives a 248 px title container and
        // a 52 by 52 px logo, the wide variant 480 px and 80 by 60 px. The container's click
        // listener activates the channel directly.
        if (isSplitLayout) {
            val density = holder.itemView.getResources().getDisplayMetrics().density
            val titleContainer = holder.titleContainer
            val container = titleContainer.getParent() as? View
            if (container != null) {
                val p = container.getLayoutParams()
                if (p != null) { p.width = ((if (isWideSplit) 240.0f else 124.0f) * density).toInt() }
                container.setLayoutParams(p)
            }
            splitContainer = container
            val logoParams = logoImg.getLayoutParams()
            if (logoParams != null) {
                logoParams.width = ((if (isWideSplit) 40.0f else 26.0f) * density).toInt()
                logoParams.height = ((if (isWideSplit) 30.0f else 26.0f) * density).toInt()
            }
            logoImg.setLayoutParams(logoParams)
            val titleParams = titleContainer.getLayoutParams() as? ViewGroup.MarginLayoutParams
            if (titleParams != null) {
                titleParams.setMarginStart((8.0f * density).toInt())
                titleContainer.setLayoutParams(titleParams)
            }
            titleText.setMaxLines(2)
            if (splitContainer != null) {
                splitContainer.setOnClickListener { v -> adapter.onChannelActivatedFn(channel, v) }
            }
        }
        val prevFontScale = holder.startFraction
        val newFontScale = adapter.fontScale
        val nameText = holder.nameView
        // startFraction and lastHighlighted cache the last font scale and bold flag, so text sizes
        // are reapplied only on change. Clearing titleText forces the title text to be set again
        // below.
        if (prevFontScale != newFontScale || holder.lastHighlighted != adapter.boldChannelNames) {
            holder.startFraction = adapter.fontScale
            holder.lastHighlighted = adapter.boldChannelNames
            holder.titleText = null
            val scale = adapter.fontScale
            // Sizes in sp: 14 normal, 13 wide split and 12 narrow split, times fontScale. The
            // typeface style 1 is bold and 0 normal.
            titleText.setTextSize((if (!isSplitLayout) 14.0f else if (isWideSplit) 13.0f else 12.0f) * scale)
            titleText.setTypeface(null, if (adapter.boldChannelNames) 1 else 0)
            nameText.setTextSize((if (isSplitLayout) 11.5f else 13.0f) * adapter.fontScale)
        }
        // endFraction and lastFavourite cache the timeline's text scale and description flag, so
        // applyFontScale runs only when either changes.
        val rowWidthMatches = holder.endFraction == adapter.subtitleScale && holder.lastFavourite == adapter.showRowDescriptions
        if (!rowWidthMatches) {
            holder.endFraction = adapter.subtitleScale
            holder.lastFavourite = adapter.showRowDescriptions
            holder.timelineRow.applyFontScale(adapter.subtitleScale, adapter.showRowDescriptions)
        }
        // A row is selected when its stream id matches and selectedPlaylistId is null or equals
        // its playlist.
        val isSelected = if (channel.streamId == selectedId) {
            val selectedPlaylist = adapter.selectedPlaylistId
            selectedPlaylist == null || channel.playlistId == selectedPlaylist
        } else {
            false
        }
        val identityChanged = holder.boundPlaylistId != channel.playlistId || holder.channelId != channel.streamId
        holder.boundPlaylistId = channel.playlistId
        holder.channelId = channel.streamId
        holder.updateSelected(isSelected)
        // The number shown is the 1-based list position, not a channel number: position 0 shows
        // "1".
        val rowIndex = holder.bindingAdapterPosition + 1
        // lastRowIndex caches the last visibility applied.
        val targetNumberVisibility = if (adapter.showNumbers) View.VISIBLE else View.GONE
        if (holder.lastRowIndex != targetNumberVisibility) {
            holder.lastRowIndex = targetNumberVisibility
            nameText.setVisibility(targetNumberVisibility)
        }
        // focusedIndex caches the number last written, avoiding repeated setText calls on rebinds.
        if (adapter.showNumbers && holder.focusedIndex != rowIndex) {
            holder.focusedIndex = rowIndex
            nameText.setText(rowIndex.toString())
        }
        val titleString = holder.buildRowTitle(row, isSelected)
        // A different channel or title stops the old title scroll. If this holder was the focused
        // one, the adapter releases it, since it now shows another channel.
        if (identityChanged || holder.titleText != titleString) {
            holder.cancelScroll()
            if (identityChanged && holder.adapter.focusedRowHolder == holder) {
                holder.adapter.focusedRowHolder = null
                holder.adapter.focusBlockedUntil = Long.MIN_VALUE
            }
            holder.titleText = titleString
            titleText.setText(titleString)
            holder.updateTitleWidth()
        }
        holder.refreshTitle(holder.titleHighlighted)
        val titleVisibility = if (adapter.showChannelNames) View.VISIBLE else View.GONE
        if (holder.lastTitleVisibility != titleVisibility) {
            holder.lastTitleVisibility = titleVisibility
            titleText.setVisibility(titleVisibility)
        }
        val catchupVisible = holder.adapter.isChannelVisible(channel)
        // INVISIBLE, so the icon keeps its space and the row layout does not shift.
        val catchupVisibility = if (adapter.showCatchupIcon && catchupVisible) View.VISIBLE else View.INVISIBLE
        if (holder.lastCatchupVisibility != catchupVisibility) {
            holder.lastCatchupVisibility = catchupVisibility
            holder.epgContainer.setVisibility(catchupVisibility)
        }
        // With logos disabled, any load in progress is disposed and the placeholder is shown.
        if (adapter.logosDisabled) {
            holder.logoUrl = null
            CoilUtils.dispose(logoImg)
            logoImg.setImageResource(R.drawable.ic_logo_placeholder)
        } else {
            val url = adapter.resolveChannelLogo(channel)
            val imageCachedMatches = holder.logoUrl == url
            // The logo reloads when the URL changed, the image view is empty, or a nonblank URL is
            // not marked as cached. A rebind with the same cached logo skips the load.
            if (!imageCachedMatches || logoImg.getDrawable() == null || (url != null && !url.isBlank() && !holder.imageCached)) {
                holder.logoUrl = url
                if (url != null && !url.isBlank()) {
                    // The second argument comes from resolveLogoUrl, which skips the local logo
                    // store that resolveChannelLogo checks first.
                    holder.loadLogo(url, resolveLogoUrl(adapter, channel))
                } else {
                    holder.imageCached = false
                    CoilUtils.dispose(logoImg)
                    logoImg.setImageResource(R.drawable.ic_logo_placeholder)
                }
            }
        }
        adapter.bindEventTitle(holder, row)
        // Only the row named by pendingFocusKey gets a focus time during a full bind.
        val focusKey = if (holder.adapter.pendingFocusKey == Pair(channel.playlistId, channel.streamId)) {
            holder.adapter.pendingFocusTime
        } else {
            null
        }
        val ppm = adapter.pixelsPerMinute
        val coordiator = holder.coordinator.notifiedValue
        holder.timelineRow.bindChannel(row, nowSec, ppm, coordiator, focusKey, catchupVisible)
        // Listeners are rebuilt on every full bind so they capture this row and time.
        holder.itemView.setOnClickListener(ProgrammeClickListener(nowSec, row, holder))
        holder.itemView.setOnLongClickListener(AddonDetailLongClickListener(1, holder))
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The view must be stored first, because setDisplayMode and reloadPreferences return early
        // without it.
        this.recyclerView = recyclerView
        setDisplayMode(AppearanceHelper.getDisplayMode(recyclerView.getContext()))
        reloadPreferences()
        val density = recyclerView.getResources().getDisplayMetrics()
        // 3 dp are drawn per minute. At density 2, that is 6 px per minute, or
        // 360 px per hour.
        pixelsPerMinute = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, density)
        // Computed here as well because setDisplayMode returns before setting rowHeight when the
        // mode is unchanged. Density 2 gives 64 or 80 px; logos become 164 by 68 px.
        val rowDpDefault = if (displayMode.style == ChannelKind.BROADCAST) 32.0f else 40.0f
        rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowDpDefault, density).toInt()
        imageHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 34.0f, density).toInt()
        imageWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 82.0f, density).toInt()
        val listener = ScrollListener(3, this)
        scrollListener = listener
        // Removed again in onDetachedFromRecyclerView through the stored reference.
        recyclerView.addOnScrollListener(listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Full bind; the payload overload below also falls back to it.
        bindHolder(holder as EpgChannelViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_epg_channel_row, parent, false)
        val holder = EpgChannelViewHolder(this, view, coordinator, this)
        // The transparent background is applied once, at creation, using the display style current
        // at that time.
        if (transparentModeEnabled) {
            val bgResId = AppearanceHelper.rowBackground(displayMode.style, true)
            view.setBackgroundResource(bgResId)
            holder.timelineRow.setTransparentMode(true)
        }
        holder.applyState()
        return holder
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Cleanup runs while the view is still known; the sequence bumps then outdate any retry
        // still posted to the detached view.
        scrollListener?.let { recyclerView.removeOnScrollListener(it) }
        scrollListener = null
        resetVisibleRows()
        cancelLogoRequests()
        clearFocusedHolder()
        lastClickedHolder = null
        this.recyclerView = null
        scrollSequence++
        focusSequence++
        scrollTracker.lastPosition = 0L
        scrollTracker.active = false
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        val row = holder as EpgChannelViewHolder
        super.onViewAttachedToWindow(row)
        row.applyState()
        // Rows may have been swapped without notify calls while this view was off screen, so its
        // timeline is rebound from the current rows, with no focus key.
        val position = row.bindingAdapterPosition
        if (position != -1 && position >= 0 && position < rows.size) {
            val channelRow = rows[position]
            bindEventTitle(row, channelRow)
            val ppm = pixelsPerMinute
            val coordiator = coordinator.notifiedValue
            val focused = isChannelVisible(channelRow.channel)
            row.timelineRow.bindChannel(channelRow, nowSeconds, ppm, coordiator, null, focused)
        }
        val timelineRow = row.timelineRow
        // Registered on every attach and removed in onViewRecycled.
        row.coordinator.addListener(timelineRow)
        timelineRow.setFocusTime(System.currentTimeMillis() / 1000)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        val row = holder as EpgChannelViewHolder
        super.onViewDetachedFromWindow(row)
        // Stops the title scroll of a row leaving the screen and releases it if it was the focused
        // one.
        row.cancelScroll()
        if (focusedRowHolder == row) {
            focusedRowHolder = null
            focusBlockedUntil = Long.MIN_VALUE
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val row = holder as EpgChannelViewHolder
        super.onViewRecycled(row)
        // Undoes all per-channel state: pending seek, coordinator listener, logo load and cache
        // flags, title scroll, and the focused and clicked references. The recycled view is then
        // neutral for any other channel.
        row.timelineRow.cancelPendingSeek()
        row.coordinator.listeners.remove(row.timelineRow)
        CoilUtils.dispose(row.logoView)
        row.logoUrl = null
        row.imageCached = false
        row.cancelScroll()
        if (row.adapter.focusedRowHolder == row) {
            row.adapter.focusedRowHolder = null
            row.adapter.focusBlockedUntil = Long.MIN_VALUE
        }
        if (row.adapter.lastClickedHolder == row) {
            row.adapter.lastClickedHolder = null
        }
        row.itemView.setActivated(false)
        row.refreshTitle(false)
    }

    fun activateFocusedChannel() {
        // Needs both a focused channel and its holder on screen; otherwise the callback is not
        // called.
        val channel = focusedChannel ?: return
        val position = focusedPosition
        val rv = recyclerView
        val holder = if (rv == null || position < 0 || position >= rows.size) {
            null
        } else {
            rv.findViewHolderForAdapterPosition(position) as? EpgChannelViewHolder
        }
        if (holder != null) {
            onChannelActivatedFn.invoke(channel, holder.itemView)
        }
    }

    fun reloadPreferences() {
        val rv = recyclerView ?: return
        val context = rv.getContext() ?: return
        val prefs = AppearanceSettings(context)
        // animateScrolling is updated without a rebind, since it only affects later moves.
        animateScrolling = prefs.isAnimatedChannelScrolling()
        val sharedPrefs = prefs.preferences
        var speedChanged = true
        val numbers = sharedPrefs.getBoolean("show_channel_numbers", true)
        val disableLogos = sharedPrefs.getBoolean("disable_guide_logos", false)
        val highlight = sharedPrefs.getBoolean("highlight_current_channel", false)
        val showCatchup = sharedPrefs.getBoolean("show_catchup_icon", true)
        val channelNames = sharedPrefs.getBoolean("show_channel_names", true)
        val namePrefixes = prefs.getChannelNamePrefixes()
        val nameSuffixes = prefs.getChannelNameSuffixes()
        val fontScaleVal = prefs.fontScaleFor(prefs.getChannelsFontSize())
        val bold = sharedPrefs.getBoolean("channels_font_bold", true)
        val guideFontScale = prefs.getGuideFontScale()
        val showDescriptions = prefs.isEpgGuideFontBold()
        val newSpeed = prefs.getChannelScrollSpeed()
        // Speeds in dp: very_fast 45, fast 28, slow 10, off 0, and any other value 15. Example:
        // "fast" at density 2 becomes 56 px.
        val targetSpeed = when (newSpeed) {
            "very_fast" -> 45.0f
            "off" -> 0.0f
            "fast" -> 28.0f
            "slow" -> 10.0f
            else -> 15.0f
        }
        val scaledSpeed = if (targetSpeed <= 0.0f) 0.0f else TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetSpeed, context.resources.displayMetrics)
        if (scaledSpeed == autoScrollSpeed) {
            speedChanged = false
        }
        autoScrollSpeed = scaledSpeed
        // Hidden names or a zero speed stop any title scroll. A changed speed restarts the focused
        // holder's scroll only if it is still bound and focused; otherwise it is released.
        if (!channelNames || scaledSpeed <= 0.0f) {
            clearFocusedHolder()
        } else if (speedChanged) {
            val holder = focusedRowHolder
            holder?.cancelScroll()
            if (holder != null && holder.bindingAdapterPosition != -1 && holder.itemView.hasFocus()) {
                holder.scrollTitle(0)
            } else {
                focusedRowHolder = null
                focusBlockedUntil = Long.MIN_VALUE
            }
        }
        val settingsChanged = numbers != showNumbers || disableLogos != logosDisabled ||
                highlight != highlightCurrent || showCatchup != showCatchupIcon ||
                channelNames != showChannelNames || namePrefixes != excludedNames ||
                nameSuffixes != excludedPatterns || fontScaleVal != fontScale ||
                bold != boldChannelNames || guideFontScale != subtitleScale ||
                showDescriptions != showRowDescriptions
        if (settingsChanged) {
            // The shared LRU cache is cleared under its lock only when the guide text scale or the
            // description flag changes.
            if (guideFontScale != subtitleScale || showDescriptions != showRowDescriptions) {
                synchronized(SharedCaches.LOCK) { SharedCaches.lruCache.clear() }
            }
            showNumbers = numbers
            logosDisabled = disableLogos
            highlightCurrent = highlight
            showCatchupIcon = showCatchup
            showChannelNames = channelNames
            excludedNames = namePrefixes
            excludedPatterns = nameSuffixes
            fontScale = fontScaleVal
            boldChannelNames = bold
            subtitleScale = guideFontScale
            showRowDescriptions = showDescriptions
            // Any changed display preference triggers a full rebind, so bindHolder reapplies its
            // cached sizes, visibilities and logos.
            notifyDataSetChanged()
        }
    }

    fun setDisplayMode(mode: AppearanceSelection) {
        // An equal mode returns early, which is why onAttachedToRecyclerView sets rowHeight
        // itself.
        if (displayMode == mode) { return }
        displayMode = mode
        val rv = recyclerView ?: return
        val density = rv.getResources().getDisplayMetrics()
        val rowDpDefault = if (mode.style == ChannelKind.BROADCAST) 32.0f else 40.0f
        rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowDpDefault, density).toInt()
        // Only attached holders are updated here; the rest call applyState when next bound.
        for (i in 0 until rv.getChildCount()) {
            (rv.getChildViewHolder(rv.getChildAt(i)) as? EpgChannelViewHolder)?.applyState()
        }
    }

    fun refreshProgress() {
        val rv = recyclerView ?: return
        // Advances the clock without rebinding: each visible timeline gets the new focus time, and
        // rows with segments refresh their focus and redraw.
        val nowSec = System.currentTimeMillis() / 1000L
        nowSeconds = nowSec
        for (i in 0 until rv.getChildCount()) {
            val pos = rv.getChildAdapterPosition(rv.getChildAt(i))
            if (pos == -1) { continue }
            val holder = rv.findViewHolderForAdapterPosition(pos) as? EpgChannelViewHolder
            if (holder == null) { continue }
            val timelineRow = holder.timelineRow
            timelineRow.setFocusTime(nowSec)
            if (!timelineRow.segments.isEmpty()) {
                timelineRow.refreshFocus(nowSec)
                timelineRow.invalidate()
            }
        }
    }

    fun resolveChannelLogo(channel: Channel): String? {
        // Without a view, only preferredLogoUrl is returned, even if blank. Otherwise the order is
        // the local store, then the resolver by channel name, then a nonblank preferredLogoUrl.
        val rv = recyclerView ?: return channel.preferredLogoUrl
        val context = rv.getContext() ?: return channel.preferredLogoUrl
        val store = logoStore ?: PlaylistRefreshStore(context).also { logoStore = it }
        val resolver = logoResolver ?: RemoteControlController(context, 13).also { logoResolver = it }
        val cachedUrl = store.getLocalLogo(channel.streamId, channel.playlistId)
        return cachedUrl ?: resolver.resolveChannelLogo(context, channel.name)
            ?: channel.preferredLogoUrl?.takeIf { !it.isBlank() }
    }

    fun goBackToNow(): Boolean {
        resetVisibleRows()
        // A hook that returns true handles the request before any row is touched.
        val earlyExit = backToNowCondition
        if (earlyExit != null && earlyExit.invoke()) { return true }
        val rv = recyclerView ?: return false
        if (rows.isEmpty()) { return false }
        val nowSeconds = System.currentTimeMillis() / 1000L
        val focusedChild = rv.getFocusedChild()
        val focusedIndex = if (focusedChild != null) {
            val position = rv.getChildAdapterPosition(focusedChild)
            if (position == -1) null else position
        } else {
            null
        }
        // Prefers the row holding focus in the view and falls back to focusedPosition, clamped
        // into the list.
        val targetIndex = (focusedIndex ?: focusedPosition).coerceIn(0, rows.size - 1)
        val targetHolder = if (targetIndex >= 0 && targetIndex < rows.size) rv.findViewHolderForAdapterPosition(targetIndex) as? EpgChannelViewHolder else null
        val row = targetHolder?.timelineRow
        var rowIsInPast = true
        // rowIsInPast ends true when no row can be checked, or when the row already selects the
        // segment covering now. For a blank segment, the selected time must equal now snapped to a
        // step; for a programme, no selected time may be set. Another selected segment sets it
        // false.
        if (row != null && !row.segments.isEmpty() && row.selectedIndex >= 0 && row.selectedIndex < row.segments.size) {
            val currentSegmentIndex = AppHelpers.findSegmentIndex(nowSeconds, row.segments)
            if (row.selectedIndex == currentSegmentIndex) {
                val currentSegment = row.segments[currentSegmentIndex]
                rowIsInPast = if (currentSegment.programme == null) {
                    val existingBlankKey = row.selectedTime
                    val currentBlankKey = row.snapToStep(currentSegment, nowSeconds)
                    existingBlankKey != null && existingBlankKey == currentBlankKey
                } else {
                    row.selectedTime == null
                }
            } else {
                rowIsInPast = false
            }
        }
        val anyPastRows = coordinator.value != 0
        // Nothing to do when the row already shows now and the coordinator value is 0; false tells
        // the caller no action was taken.
        if (rowIsInPast && !anyPastRows) { return false }
        this.nowSeconds = nowSeconds
        val viewCount = rv.getChildCount()
        var i = 0
        while (i < viewCount) {
            val pos = rv.getChildAdapterPosition(rv.getChildAt(i))
            if (pos != -1) {
                val holderRow = rv.findViewHolderForAdapterPosition(pos) as? EpgChannelViewHolder
                if (holderRow != null) {
                    val tr = holderRow.timelineRow
                    tr.setFocusTime(nowSeconds)
                    if (!tr.segments.isEmpty()) {
                        tr.refreshFocus(nowSeconds)
                        tr.invalidate()
                    }
                }
            }
            i++
        }
        // The target row takes focus if needed and selects its current programme before the
        // coordinator is moved back to 0.
        row?.let { if (!it.hasFocus()) { it.requestFocus() }; it.focusCurrentProgramme() }
        coordinator.setValue(0, "Back-to-current-programme", animateScrolling)
        return true
    }

    fun setSelectedChannel(streamId: Int, playlistId: Long?) {
        // Only the visible rows showing the old or the new stream id are rebound. The filter
        // compares stream ids alone, and updateSelected then applies the playlist check.
        if (selectedStreamId != streamId || selectedPlaylistId != playlistId) {
            val oldStreamId = selectedStreamId
            selectedStreamId = streamId
            selectedPlaylistId = playlistId
            val rv = recyclerView
            if (rv != null) {
                val viewCount = rv.getChildCount()
                for (i in 0 until viewCount) {
                    val pos = rv.getChildAdapterPosition(rv.getChildAt(i))
                    if (pos == -1 || pos < 0 || pos >= rows.size) { continue }
                    val channelRow = rows[pos]
                    val rowStreamId = channelRow.channel.streamId
                    val channel = channelRow.channel
                    if (rowStreamId != oldStreamId && channel.streamId != streamId) { continue }
                    val holder = rv.findViewHolderForAdapterPosition(pos) as? EpgChannelViewHolder
                    if (holder == null) { continue }
                    holder.bind(channelRow, selectedStreamId)
                    var selected = false
                    if (channel.streamId == selectedStreamId) {
                        val curPlaylistId = selectedPlaylistId
                        if (curPlaylistId == null || channel.playlistId == curPlaylistId) {
                            selected = true
                        }
                    }
                    holder.updateSelected(selected)
                }
            }
        }
    }

    fun flushPendingUpdate(rv: RecyclerView) {
        // Only one GuideDiffCoroutine is launched at a time. While updatePending is set, newer
        // submits only replace pendingUpdate.
        if (updatePending) { return }
        // pendingUpdate is cleared before launching, so a submit arriving during the diff queues a
        // new PendingSubmit instead of altering this one.
        val pending = pendingUpdate ?: return
        pendingUpdate = null
        updatePending = true
        scope.launch { GuideDiffCoroutine(pending, this@ChannelGuideAdapter, rv).run() }
    }

    /** Empties the guide, for example after a profile switch; work posted for older rows goes stale. */
    fun clearRows() {
        // Unlike submitChannelRows, this clears synchronously and calls notifyDataSetChanged.
        cancelLogoRequests()
        loadGeneration++
        pendingUpdate = null
        pendingRowUpdate = null
        categoryKey = null
        rows = emptyList()
        notifyDataSetChanged()
    }

    fun submitChannelRows(newRows: List<EpgRowData>, newCategoryKey: String?, isFingerprintMatch: () -> Boolean, onComplete: () -> Unit) {
        nowSeconds = System.currentTimeMillis() / 1000
        pendingRowUpdate = null
        // Same list instance and key: nothing to apply; onComplete runs only if isFingerprintMatch
        // agrees.
        if (newRows === rows && newCategoryKey == categoryKey) {
            if (isFingerprintMatch.invoke()) {
                onComplete.invoke()
            }
            return
        }
        val rv = recyclerView
        // With no view there is nothing to notify, so the rows are stored directly, but only when
        // isFingerprintMatch returns true.
        if (rv == null) {
            if (isFingerprintMatch.invoke()) {
                rows = newRows
                categoryKey = newCategoryKey
                onComplete.invoke()
            }
            return
        }
        if (newCategoryKey != categoryKey) {
            cancelLogoRequests()
        }
        // Each applied submit gets a new generation, captured by the action or PendingSubmit
        // created below.
        val gen = loadGeneration + 1
        loadGeneration = gen
        // The first fill of an empty list skips the diff. It runs at once on the main thread
        // outside layout, and is otherwise posted.
        val shouldTakeFastPath = rows.isEmpty() && newRows.isNotEmpty()
        if (shouldTakeFastPath) {
            val applyUpdate = ListUpdateAction(gen, this, isFingerprintMatch, newRows, newCategoryKey, onComplete, 0)
            if (Looper.myLooper() == Looper.getMainLooper() && !rv.isComputingLayout) {
                applyUpdate.invoke()
                return
            }
            rv.post(DispatchRunnable(14, applyUpdate))
            return
        }
        // Same category: old and new lists go to the background diff. A different category
        // replaces the list through ListUpdateAction, either immediately or posted.
        if (newCategoryKey == categoryKey) {
            pendingUpdate = PendingSubmit(gen, rows, newRows, isFingerprintMatch, onComplete)
            flushPendingUpdate(rv)
        } else {
            val applyUpdate = ListUpdateAction(gen, this, isFingerprintMatch, newRows, newCategoryKey, onComplete, 1)
            if (Looper.myLooper() == Looper.getMainLooper() && !rv.isComputingLayout) {
                applyUpdate.invoke()
                return
            }
            rv.post(DispatchRunnable(15, applyUpdate))
        }
    }

    fun refreshChannelLogo(streamId: Int, playlistId: Long) {
        for (i in rows.indices) {
            val channel = rows[i].channel
            if (channel.playlistId == playlistId && channel.streamId == streamId) {
                // A payload update that only reloads the logo; every matching row is notified.
                notifyItemChanged(i, "payload_channel_logo")
            }
        }
    }

    fun setHighlightedChannel(streamId: Int) {
        val oldStreamId = highlightedStreamId
        // Rebinds the visible rows for the old and new highlighted stream ids only, compared by
        // stream id alone.
        if (oldStreamId == streamId) { return }
        highlightedStreamId = streamId
        val rv = recyclerView ?: return
        for (i in 0 until rv.getChildCount()) {
            val pos = rv.getChildAdapterPosition(rv.getChildAt(i))
            if (pos == -1 || pos < 0 || pos >= rows.size) { continue }
            val channelRow = rows[pos]
            if (channelRow.channel.streamId != oldStreamId && channelRow.channel.streamId != streamId) { continue }
            val holder = rv.findViewHolderForAdapterPosition(pos) as? EpgChannelViewHolder
            holder?.bind(channelRow, selectedStreamId)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val row = holder as EpgChannelViewHolder
        if (payloads.isEmpty()) {
            bindHolder(row, position)
            return
        }
        // Any payload other than a label or logo refresh needs a full rebind
        if (payloads.any { it != "payload_channel_label" && it != "payload_channel_logo" }) {
            // Label and logo payloads are handled separately below, so one update can refresh both
            // without a full bind.
            bindHolder(row, position)
            return
        }
        val channelRow = rows.getOrNull(position) ?: return
        if (payloads.contains("payload_channel_label")) {
            row.bind(channelRow, selectedStreamId)
            bindEventTitle(row, channelRow)
        }
        // Unlike bindHolder, this reloads without checking the cached URL, so a logo refresh
        // always requests the image again.
        if (payloads.contains("payload_channel_logo")) {
            val adapter = row.owner
            if (adapter.logosDisabled) { return }
            val channel = channelRow.channel
            val primaryUrl = adapter.resolveChannelLogo(channel)
            val cacheUrl = resolveLogoUrl(adapter, channel)
            row.logoUrl = primaryUrl
            if (primaryUrl != null && !primaryUrl.isBlank()) {
                row.loadLogo(primaryUrl, cacheUrl)
            } else {
                row.imageCached = false
                CoilUtils.dispose(row.logoView)
                row.logoView.setImageResource(R.drawable.ic_logo_placeholder)
            }
        }
    }

    companion object {
        @JvmField val accentColor: Int = Color.rgb(79, 195, 247)
        /**
         * Matches the -1 that selectedStreamId and highlightedStreamId start with.
         */
        @JvmField val unsetValue: Int = -1
        @JvmField val primaryColor: Int = Color.rgb(79, 195, 247)
        @JvmField val highlightColor: Int = Color.rgb(255, 213, 79)
        @JvmField val nowPlayingColor: Int = Color.rgb(0, 229, 255)

        /**
         * Resolves like resolveChannelLogo but without the local logo store, sharing the adapter's
         * lazily created resolver.
         */
        fun resolveLogoUrl(adapter: ChannelGuideAdapter, channel: Channel): String? {
            val context = adapter.recyclerView?.getContext()
            if (context == null) { return channel.preferredLogoUrl }
            var cached = adapter.logoResolver
            if (cached == null) {
                cached = RemoteControlController(context, 13)
                adapter.logoResolver = cached
            }
            return cached.resolveChannelLogo(context, channel.name)
                ?: channel.preferredLogoUrl?.takeIf { !it.isBlank() }
        }

        fun rebindIfVisible(generation: Long, adapter: ChannelGuideAdapter, row: EpgRowData, target: VerticalSelection, recyclerView: RecyclerView, position: Ref.IntRef): Boolean {
            // Acts only while generation is still the adapter's focusSequence and the row at the
            // box's position still has the same channel. It returns true only when that row's
            // holder is bound to it and focusProgramme succeeds.
            if (generation == adapter.focusSequence && adapter.rows.getOrNull(position.element)?.channel == row.channel) {
                val holder = recyclerView.findViewHolderForAdapterPosition(position.element) as? EpgChannelViewHolder
                if (holder != null && holder.isBoundTo(row)) {
                    return holder.focusProgramme(target)
                }
            }
            return false
        }
    }
}
