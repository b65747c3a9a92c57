package tv.mitalin.iptv.ui.vod

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.BrowseItem
import app.addon.ui.CardRowAdapter
import app.host.HostActivity
import app.sports.hub.CallbackLambda
import app.tracking.ActionLambda
import app.ui.AppearanceHelper
import app.ui.DialogHelper
import app.vod.ContentItem
import app.vod.MetaLookup
import app.vod.PreviewRequestListener
import app.vod.ShowItemOptionsAction
import app.vod.VodBrowseLoader4
import app.vod.VodBrowsePreviewTask
import app.vod.VodGridAdapter
import app.vod.VodHomeSnapshot
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.toStreamId

// Members used here that are declared elsewhere in this class:
// fun buildCacheKey(playlistId: Long, itemId: String, isSeries: Boolean): String
// fun dpToPx(dp: Float): Int
// fun hideFullGrid()
// fun isSeriesEntity(): Boolean
// fun updateTabSelection()
class VodBrowseActivity : HostActivity() {

    lateinit var dimOverlay: View
    lateinit var railContainer: LinearLayout
    lateinit var db: AppDatabase
    var isLoadingRows: Boolean = false
    var gridVisible: Boolean = false
    var lastSelectedId: String? = null
    var lastSelectedPosition: Int = 0
    var browseItem: BrowseItem? = null
    var contentItem: ContentItem? = null
    var pendingRowKey: String? = null
    var backdropRequest: Disposable? = null
    var backdropRequest2: Disposable? = null
    var previewTask: VodBrowsePreviewTask? = null
    var refreshJob: Job? = null
    var hasMoreRows: Boolean = false
    var playlistId: Long = 0L
    lateinit var imageBackdrop: ImageView
    lateinit var textPreviewTitle: TextView
    lateinit var imagePreviewLogo: ImageView
    lateinit var textPreviewRating: TextView
    lateinit var textPreviewMeta: TextView
    lateinit var textPreviewCast: TextView
    lateinit var textPreviewDirector: TextView
    lateinit var textPreviewSynopsis: TextView
    lateinit var recyclerRows: RecyclerView
    var heroRow: (() -> Unit)? = null
    lateinit var homeAdapter: CardRowAdapter
    var focusIndex: Int = 0
    lateinit var textHeader: TextView
    lateinit var recyclerFullGrid: RecyclerView
    lateinit var gridAdapter: VodGridAdapter
    lateinit var emptyState: LinearLayout
    var contentType: String = "movies"
    var pendingList: List<Any?> = listOf()
    var playlists: List<PlaylistEntity> = listOf()
    val mainHandler: Handler = Handler(Looper.getMainLooper())
    @Volatile
    var vodStreamsById: Map<*, *> = mapOf<Any, Any>()
    @Volatile
    var cachedBackdrops: Map<*, *> = mapOf<Any, Any>()
    var emptyList: List<Any?> = listOf()
    val itemCache: ConcurrentHashMap<String, CatalogItem> = ConcurrentHashMap()

    companion object {
        @Volatile
        @JvmField
        var sessionCache: VodHomeSnapshot? = null
    }

    /**
     * Any earlier load is cancelled first, so only the newest refresh can apply its results.
     */
    fun refreshContent(force: Boolean) {
        refreshJob?.cancel()
        val profilePref = getSharedPreferences("profile_prefs", MODE_PRIVATE)
        val active = profilePref.getString("active_profile", "Default") ?: "Default"
        val vodPrefs = getSharedPreferences("vod_prefs", MODE_PRIVATE)
        // A per-profile playlist id takes precedence over the global key; 0 means none is
        // selected, and then any cached playlist is accepted.
        val expectedPid = if (vodPrefs.contains("selected_playlist_id_$active")) {
            vodPrefs.getLong("selected_playlist_id_$active", 0L)
        } else {
            vodPrefs.getLong("selected_playlist_id", 0L)
        }
        // Only reuse the cross-activity session cache when it was built for the current
        // profile, playlist and content type, VOD is still enabled for that playlist,
        // and it has something to show.
        val cached = sessionCache?.takeIf {
            it.key.profile == active &&
            it.key.contentType == contentType &&
            (expectedPid <= 0L || it.key.playlistId == expectedPid) &&
            PlaylistSettingsStore(this).getSettings(it.key.playlistId).includeVod &&
            (ProfileStore(this).getPlaylistFlags(profilePref.getString("active_profile", "Default") ?: "Default")[it.key.playlistId]?.vodEnabled ?: true) &&
            (it.vodById.isNotEmpty() || it.seriesById.isNotEmpty() || (it.key.playlistId == playlistId && emptyList.isNotEmpty()))
        }
        // The cache is applied only to an empty adapter, so rows already on screen are never
        // replaced by older cached rows.
        if (cached != null && homeAdapter.rows.isEmpty()) {
            playlistId = cached.key.playlistId
            vodStreamsById = cached.vodById
            cachedBackdrops = cached.seriesById
            emptyState.visibility = View.GONE
            recyclerRows.visibility = View.VISIBLE
            homeAdapter.updateRows(cached.rows)
            // A forced refresh with hasMoreRows already true keeps the current scroll and focus;
            // otherwise the list restarts at the top with initial focus.
            if (hasMoreRows && force) {
                // While isLoadingRows is true (set by updateRailFocus), refocusing is skipped so
                // focus stays in the rail.
                if (!isLoadingRows) homeAdapter.refocusSelected()
            } else {
                hasMoreRows = true
                (recyclerRows.layoutManager as? LinearLayoutManager)?.w1(0, 0)
                homeAdapter.requestInitialFocus()
            }
        }

        // The loader runs even when cached rows were just shown, so cached content is displayed
        // first and then refreshed.
        refreshJob = lifecycleScope.launch(block = VodBrowseLoader4(this, force))
    }

    fun showPreview(
        mediaUri: String?,
        title: String?,
        logo: String?,
        rating: String?,
        meta: String?,
        cast: String?,
        director: String?,
        synopsis: String?,
    ) {
        textPreviewTitle.text = title

        // The pending preview task and the previous logo request are cancelled so a slow load for
        // an earlier item cannot land on the current one.
        previewTask?.let { mainHandler.removeCallbacks(it) }
        backdropRequest2?.dispose()

        val logoUrl = logo?.trim()?.takeIf { it.isNotEmpty() && !MetaLookup.isBlockedLogo(it) }
        if (logoUrl != null) {
            textPreviewTitle.visibility = View.GONE
            // INVISIBLE keeps the logo's layout space while it loads, with the text title hidden.
            imagePreviewLogo.visibility = View.INVISIBLE
            val prefetchTask = VodBrowsePreviewTask(this, 0)
            previewTask = prefetchTask
            // Posted with a 300 ms delay; the next call to showPreview cancels it if it has not
            // run yet.
            mainHandler.postDelayed(prefetchTask, 300L)
            // The logo is decoded at no more than 300 x 56 dp.
            val maxW = dpToPx(300f)
            val maxH = dpToPx(56f)
            backdropRequest2 = Coil.imageLoader(imagePreviewLogo.context).enqueue(
                ImageRequest.Builder(imagePreviewLogo.context)
                    .data(logoUrl)
                    .target(imagePreviewLogo)
                    .size(maxW, maxH)
                    .allowRgb565(true)
                    .crossfade(false)
                    .listener(PreviewRequestListener(this, logoUrl))
                    .build()
            )
        } else {
            // No logo: clear any previous one and show the text title instead.
            imagePreviewLogo.setImageDrawable(null)
            imagePreviewLogo.visibility = View.GONE
            textPreviewTitle.visibility = View.VISIBLE
        }

        AddonMetaFormat.bindMetadataBlock(
            textPreviewRating, textPreviewMeta, textPreviewCast, textPreviewDirector, textPreviewSynopsis,
            rating, meta, cast, director, synopsis,
        )

        // Backdrop keyed by URL so rebinds with a new art URL still fetch.
        val backdrop = mediaUri
        // A blank URL clears the backdrop only when one was set, so repeated blank items do not
        // redo the work.
        if (backdrop.isNullOrBlank()) {
            if (pendingRowKey != null) {
                pendingRowKey = null
                backdropRequest?.dispose()
                imageBackdrop.setImageDrawable(null)
            }
            return
        }
        // The same URL as the last request is skipped, which avoids reloading and a new crossfade
        // while the list rebinds.
        if (backdrop == pendingRowKey) return
        pendingRowKey = backdrop

        // coerceAtLeast(1) keeps the request size positive.
        val w = resources.displayMetrics.widthPixels.coerceAtLeast(1)
        val h = resources.displayMetrics.heightPixels.coerceAtLeast(1)
        backdropRequest?.dispose()
        backdropRequest = Coil.imageLoader(imageBackdrop.context).enqueue(
            ImageRequest.Builder(imageBackdrop.context)
                .data(backdrop)
                .target(imageBackdrop)
                .size(w.coerceAtMost(1920), h.coerceAtMost(1080))
                .allowRgb565(true)
                .crossfade(200)
                .build()
        )
    }

    fun switchMode(newMode: String) {
        if (contentType == newMode) return
        contentType = newMode
        focusIndex = 0
        if (gridVisible) hideFullGrid()
        homeAdapter.resetState()
        updateTabSelection()
        // With hasMoreRows false, refreshContent takes the branch that scrolls to the top and
        // requests initial focus.
        hasMoreRows = false
        refreshContent(false)
    }

    fun loadMetaDetails(preview: MetaPreview) {
        // Either the preview's own type or the series tab makes the item a series.
        val isSeries = preview.type == "series" || contentType == "series"

        val cache = if (isSeriesEntity()) itemCache[buildCacheKey(playlistId, preview.id, isSeries)] else null

        // The cached item's id in stream-id form is preferred over the raw preview id. With
        // playlistId 5 and canonical "123", a movie gets stableId "vod_movie_5_123" and favoriteId
        // "vod_123".
        val canonical = cache?.let { it.id.toStreamId().toString() } ?: preview.id
        val stableId = if (isSeries) "vod_series_${playlistId}_$canonical"
                        else "vod_movie_${playlistId}_$canonical"
        val favoriteId = (if (isSeries) "series_" else "vod_") + canonical

        lifecycleScope.launch(
            block = ShowItemOptionsAction(this, preview, stableId, favoriteId, canonical, cache, isSeries),
        )
    }

    fun showPlaylistPicker() {
        val pls = playlists
        if (pls.isEmpty()) {
            Toast.makeText(this, "No playlists available", Toast.LENGTH_SHORT).show()
            return
        }
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // A device counts as TV if it is in television UI mode or has the leanback or television
        // feature.
        val isTV = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature("android.software.leanback")
            || packageManager.hasSystemFeature("android.hardware.type.television")
        val isTouch = !isTV
        val names = pls.map { pl ->
            if (pl.type == 3) "${pl.label} \u00B7 Stalker" else pl.label
        }
        // If the current playlist is not in the list, the first entry is preselected.
        val currentIdx = pls.indexOfFirst { it.id == playlistId }.coerceAtLeast(0)
        // D-pad anchor for the dialog on TV.
        val plpAnchor = if (isTV) findViewById<View>(R.id.rail_home) else null
        if (isTV) updateRailFocus()
        DialogHelper.showChoiceDialog(
            this, "Select Playlist", names, currentIdx, plpAnchor,
            CallbackLambda(pls, this, isTouch, plpAnchor),
        )
    }

    fun updateRailFocus() {
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val isTV = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            || packageManager.hasSystemFeature("android.software.leanback")
            || packageManager.hasSystemFeature("android.hardware.type.television")
        if (!isTV) return

        // Focus is blocked in the rows and the full grid so D-pad input stays in the rail.
        heroRow?.invoke()
        homeAdapter.setFocusEnabled(false)
        recyclerRows.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        recyclerFullGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS

        isLoadingRows = true
        railContainer.visibility = View.VISIBLE
        val railIds = listOf(
            R.id.rail_profile, R.id.rail_channels, R.id.rail_home,
            R.id.rail_radio, R.id.rail_stats,
            R.id.rail_sort, R.id.rail_playlist, R.id.rail_favorites, R.id.rail_settings
        )
        // The dim overlay is shown only when a rail item already has focus.
        dimOverlay.visibility = if (railIds.any { findViewById<View>(it)?.hasFocus() == true })
            View.VISIBLE
        else View.GONE
        val contentArea = findViewById<LinearLayout>(R.id.content_area)
        // This requires content_area's parent to be a FrameLayout; the cast throws otherwise.
        val params = contentArea.layoutParams as FrameLayout.LayoutParams
        params.marginStart = dpToPx(AppearanceHelper.getStyleHeightDp(AppearanceHelper.loadAppearance(this).railStyle))
        contentArea.layoutParams = params
    }

    fun showResumeOptions(entry: ResumePlaybackEntity) {
        val options = listOf("Resume Playback", "Play from Beginning", "Open Details", "Remove from Continue Watching", "Cancel")
        // When nothing has focus, the rows list anchors the dialog.
        val anchor: View = currentFocus ?: recyclerRows
        DialogHelper.showChoiceDialog(this, entry.title, options, 0, anchor, ActionLambda(this, 1, entry))
    }

    fun cacheMetaEntries(playlistId: Long, isSeries: Boolean, items: ArrayList<CatalogItem>) {
        items.forEach { item ->
            itemCache[buildCacheKey(playlistId, item.id, isSeries)] = item
            // Each item is stored under both its raw id and its stream-id form, so a lookup by
            // either id finds it.
            itemCache[buildCacheKey(playlistId, item.id.toStreamId().toString(), isSeries)] = item
        }
    }

    /** Builds an XtreamClient from a PlaylistEntity, returning null if unsupported type. */
    fun createClient(pl: PlaylistEntity): XtreamClient? {
        // Only type 0 playlists get a client; every other type, including type 3, returns null.
        if (pl.type != 0) return null
        val ps = PlaylistSettingsStore(this).getSettings(pl.id)
        return XtreamClient(
            pl.serverUrl.trimEnd('/'),
            pl.username,
            SecureStringStore.CredentialDecoder.decrypt(this, pl.password),
            16,
            ps.userAgent,
        )
    }
}
