package tv.mitalin.iptv.ui.vod

import app.epg2.MultiActionReceiver
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import browse.BrowseItem
import app.addon.ui.CardRowAdapter
import browse.CatalogItem
import app.addon.ui.CollectionFolderItem
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
import coil.request.Disposable
import j.k
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import player.PreviewPlayer
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.StalkerItem
import tv.mitalin.iptv.data.StalkerSection
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream
import vodhome.HomeRowsLoader
import app.vod.MetaLookup
import vodhome.PreviewPanel
import app.vod.VodGridAdapter
import app.vod.VodHomeSnapshot
import widgets.FloatingBarView

class VodBrowseActivity : k() {

    lateinit var textEmptyTitle: TextView
    lateinit var textEmptyMessage: TextView
    lateinit var loadingIndicator: View
    lateinit var headerContainer: LinearLayout
    lateinit var layoutStore: AddonLayoutStore
    lateinit var repository: ContentRepository
    lateinit var database: AppDatabase
    var hasLoaded = false
    var gridVisible = false
    var currentContentKey: String? = null
    var currentMode: String? = null
    var focusIndex = 0
    var focusedItem: BrowseItem? = null
    var previewPanel: PreviewPanel? = null
    var currentBackdropUrl: String? = null
    var backdropRequest: Disposable? = null
    var logoRequest: Disposable? = null
    var rowsLoader: HomeRowsLoader? = null
    var playbackJob: Job? = null
    var categoryJob: Job? = null
    var fullGridJob: Job? = null
    var pendingRunnable: Runnable? = null
    var refreshJob: Job? = null
    var isLoadingRows = false
    var hasMoreRows = false
    var isRefreshing = false
    var isSearching = false
    var hasFocusRestored = false
    var activeSource: StalkerSection? = null
    var playlistId: Long = 0L
    var fullGridTotal = 0
    var categoryLoadJob: Job? = null
    lateinit var imageBackdrop: ImageView
    lateinit var textTitle: TextView
    lateinit var imageLogo: ImageView
    var lastCategoryKey: String? = null
    lateinit var textMeta: TextView
    var isSeriesCategory = false
    lateinit var textRating: TextView
    lateinit var textGenre: TextView
    var isPageLoading = false
    lateinit var textDescription: TextView
    var rowsJob: Job? = null
    lateinit var textCast: TextView
    lateinit var textDirector: TextView
    var isPreviewVisible = false
    lateinit var recyclerRows: RecyclerView
    var previewPlayer: PreviewPlayer? = null
    lateinit var homeAdapter: CardRowAdapter
    var lastFocusedRow = 0
    lateinit var fullCategoryContainer: LinearLayout
    var hasPendingRefresh = false
    lateinit var textFullCategoryTitle: TextView
    lateinit var textFullCategoryCount: TextView
    lateinit var recyclerFullGrid: RecyclerView
    lateinit var fullGridAdapter: VodGridAdapter
    lateinit var emptyStateContainer: LinearLayout
    var contentType: String = "movies"
    var movieCategories: List<Any> = emptyList()
    var seriesCategories: List<Any> = emptyList()
    var homeRows: List<Any> = emptyList()
    val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    var movieCategoryIndex: Map<String, Any> = emptyMap()
    @Volatile
    var seriesCategoryIndex: Map<String, Any> = emptyMap()
    var continueWatching: List<Any> = emptyList()

    // Stalker items keyed by buildCacheKey(playlistId, id, isSeries)
    val vodStreamsById = ConcurrentHashMap<String, StalkerItem>()
    val categoryItemCache = ConcurrentHashMap<String, Any>()
    var currentPage = 1
    val backHandler = MultiActionReceiver(3, this)

    fun startPlayback(
        index: Int,
        isSeries: Boolean,
        positionMs: Long,
        url: String,
        title: String,
        stream: VodStream? = null,
        seriesItem: SeriesItem? = null
    ) {
        // Only one openPlayer call runs at a time; a new request cancels the pending one.
        playbackJob?.cancel()
        playbackJob = lifecycleScope.launch {
            openPlayer(isSeries, seriesItem, title, stream, url, positionMs, index)
        }
    }

    companion object {
        @Volatile
        var sessionCache: VodHomeSnapshot? = null

        /**
         * A contentId starting with "addon_" is never a movie. Without an explicit movie or series
         * marker, the entity counts as a movie unless isSeriesEntity claims it. isSeriesEntity
         * never calls back into this function, so the check cannot recurse.
         */
        fun isMovieEntity(entity: ResumePlaybackEntity): Boolean =
            !entity.contentId.startsWith("addon_") && (
                entity.contentType.equals("movie", ignoreCase = true) ||
                    entity.addonType.equals("movie", ignoreCase = true) ||
                    entity.addonId?.startsWith("vod:") == true ||
                    entity.contentId.startsWith("vod_") ||
                    entity.contentId.startsWith("vod_movie_") ||
                    (entity.addonId?.startsWith("series:") != true &&
                        !entity.contentId.startsWith("series_") &&
                        !entity.contentId.startsWith("vod_series_") && !isSeriesEntity(entity)))

        /**
         * A contentId starting with "addon_" is never a series. Without explicit markers, a season
         * above zero makes it a series; a null season counts as 0. Both predicates can return true
         * for one entity when its markers disagree, for example contentType "movie" with addonType
         * "series".
         */
        fun isSeriesEntity(entity: ResumePlaybackEntity): Boolean =
            !entity.contentId.startsWith("addon_") && (
                entity.contentType.equals("series", ignoreCase = true) ||
                    entity.addonType.equals("series", ignoreCase = true) ||
                    entity.addonId?.startsWith("series:") == true ||
                    entity.contentId.startsWith("series_") ||
                    entity.contentId.startsWith("vod_series_") ||
                    entity.contentId.startsWith("addon_series_") ||
                    (entity.addonId?.startsWith("vod:") != true &&
                        !entity.contentId.startsWith("vod_movie_") &&
                        !entity.contentId.startsWith("vod_") &&
                        (entity.season ?: 0) > 0))

        /**
         * Key priority: any non-blank addonId, then a "series_" contentId, then the id itself.
         */
        fun getSeriesKey(entity: ResumePlaybackEntity): String {
            // Only the "series:" prefix is stripped, and the last two colon segments are kept. For
            // example, "series:src:tt42" gives "src:tt42", and "a:b:c" gives "b:c".
            val addon = entity.addonId
                ?.removePrefix("series:")
                ?.split(":")
                ?.takeLast(2)
                ?.joinToString(":")
            if (!addon.isNullOrBlank()) return addon
            if (entity.contentId.startsWith("series_")) {
                // "series_42_3" gives "series_42", so every episode id of one series maps to the
                // same key.
                entity.contentId.split("_").takeIf { it.size >= 2 }?.let { return "series_${it[1]}" }
            }
            return if (entity.contentId.startsWith("vod_series_")) {
                // Text after the first ':'; the whole id when there is no colon.
                entity.contentId.substringAfter(':', entity.contentId)
            } else {
                entity.contentId
            }
        }

        /**
         * Produces keys like "7:true:123". Lookups must pass the same playlistId, id and flag that
         * were used when vodStreamsById was filled, or they miss.
         */
        fun buildCacheKey(playlistId: Long, key: String, seriesFlag: Boolean): String =
            "$playlistId:$seriesFlag:$key"

        fun handleRowClick(activity: VodBrowseActivity, item: BrowseItem) {
            when (item) {
                is CatalogItem -> {
                    val preview = item.item
                    // The series detail screen opens either when the item says it is a series or
                    // when the whole screen is in series mode.
                    val seriesFlag = preview.type == "series" || activity.contentType == "series"
                    // A non-numeric id gives 0, and 0 disables the metadata lookups below.
                    var sid = preview.id.toIntOrNull() ?: 0

                    // Stalker items are only consulted for Stalker playlists; other playlists
                    // always go through MetaLookup.
                    val cached = if (activity.isStalkerPlaylist())
                        activity.vodStreamsById[buildCacheKey(activity.playlistId, preview.id, seriesFlag)]
                    else null

                    if (seriesFlag) {
                        // Cached metadata is only read when there is no Stalker item, the id is
                        // numeric and a playlist is set. Otherwise every extra falls back to the
                        // preview.
                        val cachedDetail = if (cached == null && sid > 0 && activity.playlistId > 0L)
                            MetaLookup.getCachedSeriesInfo(activity.playlistId, sid, preview.name)
                        else null
                        val intent = Intent(activity, SeriesDetailActivity::class.java)
                        if (cached != null) {
                            // A Stalker item's own id replaces the preview id for the detail
                            // screen.
                            sid = ChannelHelper.parseItemId(cached.id)
                        }
                        intent.putExtra("extra_series_id", sid)
                        intent.putExtra("extra_name", cachedDetail?.name ?: preview.name)
                        intent.putExtra("extra_playlist_id", activity.playlistId)
                        intent.putExtra("extra_poster", cachedDetail?.posterUrl ?: preview.poster)
                        // The background falls back to the poster, so the detail screen gets an
                        // image when either one is set.
                        intent.putExtra("extra_background", cachedDetail?.backdropUrl ?: preview.background ?: preview.poster)
                        intent.putExtra("extra_logo", cachedDetail?.logoUrl ?: preview.logo)
                        intent.putExtra("extra_rating", cachedDetail?.rating ?: preview.imdbRating)
                        // Empty name lists become null instead of an empty string.
                        intent.putExtra("extra_cast", cachedDetail?.cast ?: preview.castNames.joinToString(", ").takeIf { it.isNotBlank() })
                        intent.putExtra("extra_director", cachedDetail?.director ?: preview.directorNames.joinToString(", ").takeIf { it.isNotBlank() })
                        intent.putExtra("extra_synopsis", cachedDetail?.plot ?: preview.description)
                        // The Stalker JSON and module are only sent when a Stalker item was found.
                        // The module defaults to "series" when no source is active.
                        cached?.let {
                            intent.putExtra("extra_stalker_item_json", ChannelHelper.toJson(it))
                            intent.putExtra("extra_stalker_module", activity.activeSource?.module ?: "series")
                        }
                        activity.startActivity(intent)
                        // Turns off the transition animation.
                        activity.overridePendingTransition(0, 0)
                        return
                    }
                    val cachedDetail = if (cached == null && sid > 0 && activity.playlistId > 0L)
                        MetaLookup.getCachedVodDetail(activity.playlistId, sid, preview.name)
                    else null
                    val intent = Intent(activity, VodDetailActivity::class.java)
                    if (cached != null) {
                        sid = ChannelHelper.parseItemId(cached.id)
                    }
                    intent.putExtra("extra_stream_id", sid)
                    intent.putExtra("extra_name", cachedDetail?.name ?: preview.name)
                    intent.putExtra("extra_playlist_id", activity.playlistId)
                    intent.putExtra("extra_poster", cachedDetail?.posterUrl ?: preview.poster)
                    intent.putExtra("extra_background", cachedDetail?.backdropUrl ?: preview.background ?: preview.poster)
                    intent.putExtra("extra_logo", cachedDetail?.logoUrl ?: preview.logo)
                    intent.putExtra("extra_rating", cachedDetail?.rating ?: preview.imdbRating)
                    intent.putExtra("extra_cast", cachedDetail?.cast ?: preview.castNames.joinToString(", ").takeIf { it.isNotBlank() })
                    intent.putExtra("extra_director", cachedDetail?.director ?: preview.directorNames.joinToString(", ").takeIf { it.isNotBlank() })
                    // Movie details carry synopsis where series details carry plot.
                    intent.putExtra("extra_synopsis", cachedDetail?.synopsis ?: preview.description)
                    cached?.let {
                        intent.putExtra("extra_stalker_item_json", ChannelHelper.toJson(it))
                        // Defaults to "vod" when no source is active.
                        intent.putExtra("extra_stalker_module", activity.activeSource?.module ?: "vod")
                    }
                    activity.startActivity(intent)
                    activity.overridePendingTransition(0, 0)
                    return
                }
                is ResumeItem -> {
                    // The content key is recorded before either branch, so it is set whether
                    // playback or the detail screen follows.
                    activity.currentContentKey = buildContentKey(item.entity)
                    if (activity.layoutStore.getContinueWatchingAutoPlay()) {
                        activity.playEntity(item.entity, false)
                    } else {
                        activity.openDetail(item.entity)
                    }
                    return
                }
                is NextUpEpisode -> {
                    // Like the resume path, this records the key before leaving the screen.
                    activity.currentContentKey = playbackKey(item)
                    val sid = item.seriesId.toIntOrNull() ?: 0
                    val seriesDetail = if (sid > 0 && activity.playlistId > 0L)
                        MetaLookup.getCachedSeriesInfo(activity.playlistId, sid, item.name)
                    else null
                    val intent = Intent(activity, SeriesDetailActivity::class.java)
                    intent.putExtra("extra_series_id", sid)
                    intent.putExtra("extra_name", seriesDetail?.name ?: item.name)
                    intent.putExtra("extra_playlist_id", activity.playlistId)
                    intent.putExtra("extra_poster", seriesDetail?.posterUrl ?: item.posterUrl)
                    intent.putExtra("extra_background", seriesDetail?.backdropUrl ?: item.backgroundUrl ?: item.posterUrl)
                    intent.putExtra("extra_logo", seriesDetail?.logoUrl ?: item.logoUrl)
                    // Rating, cast and director only come from cached series info; the episode
                    // item supplies none, so they are null without a cache hit.
                    intent.putExtra("extra_rating", seriesDetail?.rating)
                    intent.putExtra("extra_cast", seriesDetail?.cast)
                    intent.putExtra("extra_director", seriesDetail?.director)
                    intent.putExtra("extra_synopsis", seriesDetail?.plot ?: item.synopsis)
                    // The target season and episode let the detail screen go straight to the
                    // next-up episode.
                    intent.putExtra("extra_target_season", item.season)
                    intent.putExtra("extra_target_episode", item.episode)
                    activity.startActivity(intent)
                    activity.overridePendingTransition(0, 0)
                    return
                }
                is SeeAllCategory -> {
                    val catId = item.categoryId
                    // This must match the home row keys for the row lookup below to find the row.
                    val fullKey = (if (item.isSeries) "series_cat_" else "vod_cat_") + catId

                    // Index of the last catalogue card in the row, used to restore focus
                    val row = activity.homeAdapter.rows.firstOrNull { it.key == fullKey }
                    val lastCardIndex = row?.items
                        ?.indexOfLast { it is CatalogItem }
                        ?.takeIf { it >= 0 } ?: 0
                    activity.currentMode = fullKey
                    activity.focusIndex = lastCardIndex
                    activity.gridVisible = true
                    // The home rows stop taking focus before they are hidden, so D-pad moves
                    // cannot land on invisible cards.
                    activity.homeAdapter.setFocusEnabled(false)
                    activity.recyclerRows.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    activity.recyclerRows.visibility = View.GONE
                    activity.recyclerFullGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    // Grid position and loaded count restart at 0 for each category.
                    activity.fullGridAdapter.focusedPosition = 0
                    activity.fullGridAdapter.loadedCount = 0

                    val title = item.categoryName
                    activity.textFullCategoryTitle.text = title
                    // The counter is shown only for a positive total; otherwise it is left empty.
                    activity.textFullCategoryCount.text = if (item.totalCount > 0) "1 / ${item.totalCount}" else ""
                    activity.fullCategoryContainer.visibility = View.VISIBLE

                    // Outside TV, hide the in-grid title and show a top back bar instead
                    val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    // Any one of the three checks counts as TV. A missing UiModeManager only skips
                    // the first check.
                    val isTV = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                            activity.packageManager.hasSystemFeature("android.hardware.type.television")
                    if (!isTV) {
                        (activity.textFullCategoryTitle.parent as? View)?.visibility = View.GONE
                        FloatingBarView.setVisible(activity, false)
                        FloatingBarView.addTopBackBar(activity, true, title) {
                            activity.onBackPressedDispatcher.onBackPressed()
                        }
                    }

                    // Earlier grid and row loads are cancelled, so they cannot write into views
                    // after the switch.
                    activity.fullGridJob?.cancel()
                    activity.rowsJob?.cancel()
                    // The category key is only kept for Stalker playlists.
                    activity.lastCategoryKey = if (activity.isStalkerPlaylist()) catId else null
                    activity.isSeriesCategory = item.isSeries
                    // Paging is reset before launch, so loadFullCategoryPage starts from the first
                    // page with no load in flight.
                    activity.currentPage = 1
                    activity.isPageLoading = false
                    activity.fullGridJob = activity.lifecycleScope.launch {
                        activity.loadFullCategoryPage(item)
                    }
                    return
                }
                is CollectionFolderItem -> {
                }
                else -> {
                }
            }
        }
    }
}
