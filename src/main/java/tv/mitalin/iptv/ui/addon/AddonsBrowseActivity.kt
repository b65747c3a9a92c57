/*
 * Runs the add-ons home screen: rows of catalogue cards with continue watching and next up, a
 * preview pane that shows the focused card's backdrop, logo and metadata, a full grid for one open
 * category or collection folder, and a side menu on TV. reloadRows first shows the cached rows of
 * the active profile, then launches AddonsHomeLoader, which calls back into loadRowItems,
 * fetchCatalogs, retryCatalog, loadResumeState, loadResumeArtwork and loadNextUp. Focusing a card
 * schedules a delayed PollingRunnable, which ends in bindPreview. Catalogue and folder state is
 * shared through concurrent maps keyed by catalogue or folder key. Until initialized is set, the
 * key, pause, resume and destroy hooks only pass through to the superclass.
 */
package tv.mitalin.iptv.ui.addon

import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.ui.AppearanceHelper
import app.ui.DialogHelper

import app.host.HostActivity

import app.addon.ui.AddonsBrowseAction
import app.addon.ui.AddonsHomeLoader
import app.addon.ui.BrowseItem
import app.addon.ui.BrowseRow
import app.addon.ui.CardRowAdapter
import app.addon.ui.CatalogAdapter
import app.addon.ui.CatalogKey
import app.addon.ui.CategoryLoader
import app.addon.ui.CollectionFolderItem
import app.addon.ui.ContentMenuBuilder
import app.addon.ui.DelayedRefreshRunnable
import app.addon.ui.FocusRunnable
import app.addon.ui.NextUpCandidate
import app.addon.ui.NextUpEpisode
import app.addon.ui.AddonsBrowseHandler
import app.addon.ui.BrowseLoader
import app.addon.ui.AddonsBrowseLoadJob
import app.addon.ui.AddonsLoadBlock
import app.addon.ui.CatalogItem
import app.addon.ui.CatalogLoader
import app.addon.ui.ContinueWatchingRowsLoader
import app.addon.ui.LoadCatalogItemsJob
import app.addon.ui.preloadAddonCatalogues
import app.addon.ui.loadCategoryGrid
import app.addon.ui.previewBatchEnricher
import app.addon.ui.refreshWatchState
import app.addon.ui.PreviewImageListener
import app.addon.ui.ResumeItem
import app.addon.ui.AddonCatalogueLoader
import app.addon.ui.TraktList
import app.addon.ui.TraktListSpec

import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest

import com.google.common.util.concurrent.PollingRunnable

import java.time.Year
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore

import app.dialog.ParentalGate

import app.tracking.TraktSync
import app.tracking.Snapshot
import app.tracking.TraktNextUpSeed
import app.tracking.TraktSyncCache
import kotlin.jvm.internal.Ref

import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonCollection
import tv.mitalin.iptv.addon.AddonCollectionFolder
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.CollectionFolderMatcher
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.isSeriesType
import tv.mitalin.iptv.addon.parseSeriesSeasonEpisode
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Setup runs only after ParentalGate allows the "addons" section, so the lateinit views and stores
 * stay unset until that callback has run.
 */
class AddonsBrowseActivity : HostActivity() {

    // UI
    lateinit var textPreviewRuntime: TextView
    lateinit var textPreviewSubtitle: TextView
    lateinit var textPreviewTitle: TextView
    lateinit var imagePreviewLogo: ImageView
    lateinit var textPreviewRating: TextView
    lateinit var textPreviewMeta: TextView
    lateinit var textPreviewCast: TextView
    lateinit var textPreviewDirector: TextView
    lateinit var textPreviewSynopsis: TextView
    lateinit var repository: AddonRepository
    lateinit var store: AddonStore
    lateinit var layout: AddonLayoutStore
    /**
     * The backdrop URL now on screen. bindPreview compares against it to skip reloading the same
     * image, and onItemFocused uses null to choose the shorter preview delay.
     */
    var backdropUrl: String? = null
    var detailJob: Job? = null
    var contentMenu: ContentMenuBuilder? = null
    /**
     * The delayed row refresh posted on refreshHandler. cancelPendingRefresh removes it and clears
     * this field.
     */
    var pendingRefresh: DelayedRefreshRunnable? = null
    /**
     * Set from resumeKeyFor by openResumeDetail and playResume, so it holds a "series:" or
     * "movie:" key.
     */
    var lastPlaybackKey: String? = null
    /**
     * Becomes true the first time rows are put on screen here; onResume only restores focus once
     * it is true.
     */
    var hasLoadedRows = false
    var rowsLoadJob: Job? = null
    var pendingFocusKey: String? = null
    var watchStateJob: Job? = null
    var categoryLoadJob: Job? = null
    var previewJob: Job? = null
    var focusedItem: BrowseItem? = null
    var resumeLoadJob: Job? = null
    var pendingRowId: String? = null
    var pendingItemKey: String? = null
    lateinit var recyclerRows: RecyclerView
    /** prefsSignature() of the last load that finished with every catalogue loaded. */
    var pendingKey: String? = null
    lateinit var homeAdapter: CardRowAdapter
    lateinit var textCategoryGridHeader: TextView
    lateinit var recyclerCategoryGrid: RecyclerView
    /**
     * The pending preview task. Each focus change removes it from previewDelayHandler before
     * posting a new one, so at most one is queued.
     */
    var pendingPreviewRunnable: PollingRunnable? = null
    lateinit var categoryGridAdapter: CatalogAdapter
    var backdropRequest: Disposable? = null
    var logoRequest: Disposable? = null

    // Category expansion mode
    var categoryOpen = false
    /**
     * Key under which the open grid's cards sit in itemsByKey, for example "folder_<collection
     * id>_<folder id>".
     */
    var categoryRowKey: String? = null
    var categoryTitle: String? = null
    var listenerRegistered = false
    /**
     * Position of the opened card in its home row; closeCategoryGrid hands it to
     * homeAdapter.setPendingFocus so focus returns to that card.
     */
    var categoryRowIndex = 0
    var categoryRowOffset = 0
    var initialized = false
    var sidebarOpen = false
    var isLoadingPage = false
    /**
     * Invoked on each resume and each time the TV side menu is shown.
     */
    var lifecycleEnd: (() -> Unit)? = null
    var lastResumeMs = 0L
    /**
     * When true, the card lists are faded; the next focused card turns it off and sets both lists
     * back to full alpha.
     */
    var focusDimmed = false
    /**
     * Keeps updateGridSpan from adding its padding and system-bar insets more than once per
     * activity.
     */
    var paddingApplied = false
    lateinit var imageBackdrop: ImageView
    lateinit var emptyState: LinearLayout

    /**
     * Coroutine semaphore with three permits.
     */
    val catalogSemaphore = Semaphore(3)

    // Per-key state for category pagination
    /** Cards of each catalogue row and of each open category or folder, by key. */
    val itemsByKey = ConcurrentHashMap<String, List<CatalogItem>>()
    /** Raw previews a collection folder resolved to, before filtering, by key. */
    val entriesByKey = ConcurrentHashMap<String, List<MetaPreview>>()
    /**
     * The catalogue behind each key; loadCategoryPage uses it to fetch further pages of a
     * catalogue row.
     */
    val catalogueByKey = ConcurrentHashMap<String, AddonRepository.CatalogueEntry>()
    /**
     * Sources of each opened collection folder, by folder key, as stored by resolveMetaPreviews.
     * An empty list means the folder has nothing to page.
     */
    val folderSources = ConcurrentHashMap<String, List<Any>>()
    /**
     * Keys with a page load under way. loadCategoryPage only starts a load when adding the key
     * succeeds, so a second call for the same key while one is in flight does nothing.
     */
    val inFlightKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Keys that loadCategoryPage no longer pages.
     */
    val loadedKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /** Catalogues shown from a stale cache entry and not yet reloaded. */
    val staleCatalogs: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    // State
    var rows: List<BrowseRow> = emptyList()
    /** Catalogues of the home rows, in order, as last loaded. */
    var homeRows: List<AddonRepository.CatalogueEntry> = emptyList()
    /** Content ids of continue-watching rows taken over from the tracking service. */
    var hiddenIds: Set<String> = emptySet()
    /** Content ids ("addon_<type>_<id>") of titles watched to the end. */
    var watchedIds: Set<String> = emptySet()
    /** Stored rating per content id. */
    var extraMap: Map<String, String> = emptyMap()
    /** Resume rows filled in while their content id was in excludedKeys, by "<profile>:<content id>". */
    val pendingRowsByKey = ConcurrentHashMap<String, ResumePlaybackEntity>()
    var nextUpEpisodes: List<NextUpEpisode> = emptyList()
    var nextUpJob: Job? = null
    /**
     * Sync stamp the stored next-up episodes were built for; -1 until loadNextUp has stored a
     * result.
     */
    var nextUpSyncStamp = -1L
    var nextUpProfile: String? = null
    /**
     * Key of the newest next-up request. loadNextUp drops a result whose key no longer matches, so
     * a slow older request cannot overwrite a newer one.
     */
    var nextUpRequestKey: String? = null
    /**
     * Key of the request whose episodes are now stored in nextUpEpisodes.
     */
    var nextUpLoadedKey: String? = null
    var resumeArtJob: Job? = null
    var catalogRetryJob: Job? = null
    /** Key (keyForItem) of the card to focus again when the rows come back. */
    var focusRestoreKey: String? = null
    var suppressAutoFocus = false
    var leanbackMode = false
    var backPressAction: (() -> Unit)? = null
    var selectedNavId = 0
    var rowsLoaded = false
    var lastRowsKey: String? = null
    var desiredHomeRowKeys: List<String>? = null
    /** Catalogue fetches of this screen run one at a time. */
    val catalogMutex = Mutex()
    lateinit var textEmptyTitle: TextView
    lateinit var textEmptySubtitle: TextView
    /**
     * Main-thread handler for pendingRefresh and autoRefreshRunnable.
     */
    val refreshHandler = Handler(Looper.getMainLooper())
    var lastLoadedAt = -1L
    /**
     * Main-thread handler that runs the delayed preview tasks from onItemFocused.
     */
    val previewDelayHandler = Handler(Looper.getMainLooper())
    /**
     * Alias of hiddenIds, under the name the next-up code uses for the keys to leave out.
     */
    val excludedKeys: Set<String> get() = hiddenIds
    /**
     * Added to the TraktSyncCache listeners in onStart and removed in onStop and onDestroy;
     * listenerRegistered keeps it from being added twice.
     */
    val catalogListener = AddonsBrowseAction(this, 12)
    /**
     * The view showSidebar focuses, if it is visible and focusable; otherwise focus goes to the
     * browse icon.
     */
    var defaultFocusId = R.id.icon_browse
    val focusHandler = Handler(Looper.getMainLooper())
    /**
     * Removed from focusHandler whenever a card takes focus, on pause and on destroy.
     */
    val focusRunnable = FocusRunnable(this, 3)
    val pendingFocusIndex = -1

    /**
     * The seven settings names are read in a fixed order and joined with "|", so the same settings
     * always give the same seven-part string with six separators. Each part is what
     * AddonsBrowseHandler returns for that name, cast to String.
     */
    fun prefsSignature(): String =
        listOf(
            "addon_prefs", "addon_layout_prefs", "addon_collections_prefs",
            "parental_profiles", "profile_addons", "profile_prefs", "profile_source_order"
        ).joinToString("|") { AddonsBrowseHandler(this, 0).invoke(it) as String }

    /**
     * Builds the next-up row. Series-like library entries (not "vod_" ids) and resume rows supply
     * local progress, and the tracking snapshot adds remote progress. All candidates are merged by
     * their canonical watch keys in addCandidateIfEligible. The 36 most recently watched
     * candidates are then resolved to cards with LoadCatalogItemsJob, given the watched-episode
     * sets.
     */
    suspend fun loadNextUp(excludedIds: Set<String>, excludedKeys: Set<String>, profileName: String): List<BrowseItem> {
        val db = AppDatabase.getInstance(this)
        TraktSyncCache.ensureLoaded(this, profileName)
        val library = db.addonLibraryDao().getAll().filter { entry ->
            !entry.contentId.startsWith("vod_") && isSeriesLikeType(entry.type)
        }
        val resumes = db.resumeDao().getAllByPrefix("addon_")
        val watchedEpisodes = HashSet<String>()
        val watchedAliases = HashSet<String>()
        val lastUpdated = HashMap<String, Long>()
        val furthestSeasonBySeries = LinkedHashMap<String, Pair<Int, Int>>()
        val activeIds = ArrayList<String>()
        // First pass: a series counts as active only if one of its resume rows has a stream URL or
        // a positive position. Later passes track progress only for active series.
        for (entity in resumes) {
            val hasPosition = entity.positionMs > 0L
            // A row with a blank stream URL and a zero position adds nothing, even when its addon
            // id is set.
            val seriesId = if (entity.streamUrl.isBlank() && !hasPosition) {
                null
            } else {
                entity.addonId?.stripSeriesEpisodeSuffix(true)?.takeIf { it.isNotBlank() }
            }
            if (seriesId != null) {
                activeIds.add(seriesId)
            }
        }
        val activeSet = activeIds.toSet()
        val nextUpFromFurthestEpisode = layout.nextUpFromFurthestEpisode
        val furthestUpdated = HashMap<String, Long>()
        // Second pass: records watched episodes and picks, per active series, the episode next up
        // should follow.
        for (entity in resumes) {
            val addonId = entity.addonId ?: continue
            val seriesId = addonId.stripSeriesEpisodeSuffix(true).takeIf { it.isNotBlank() } ?: continue
            val season = entity.season ?: continue
            val episode = entity.episodeNum ?: continue
            // A position/duration of 1/1 marks an episode as explicitly watched.
            val finished = (entity.positionMs == 1L && entity.durationMs == 1L) ||
                (entity.durationMs > 0L && entity.positionMs * 100L / entity.durationMs >= 90L)
            // Season or episode 0 is never recorded as watched. Aliases repeat each watched
            // episode under every key from watchKeys, so a later lookup by imdb, tmdb or raw id
            // finds it.
            if (finished && season > 0 && episode > 0) {
                watchedEpisodes.add("$seriesId:$season:$episode")
                for (key in watchKeys(null, seriesId, null)) {
                    watchedAliases.add("$key:$season:$episode")
                }
            }
            if (seriesId in activeSet) {
                // lastUpdated keeps the newest update of any row of the series, whichever episode
                // is picked below.
                if (entity.updatedAtUnix > (lastUpdated[seriesId] ?: 0L)) {
                    lastUpdated[seriesId] = entity.updatedAtUnix
                }
                val current = furthestSeasonBySeries[seriesId]
                val currentUpdated = furthestUpdated[seriesId] ?: 0L
                // In furthest mode, a row replaces the current pick only if its episode is
                // further. Otherwise a newer row always replaces it, a row with the same timestamp
                // replaces it only if further, and an older row never does. Example: current S1E5
                // at 100 and row S1E3 at 200: last-watched mode picks S1E3, furthest mode keeps
                // S1E5.
                if (current != null) {
                    val isFurther = season > current.first || (season == current.first && episode > current.second)
                    if (nextUpFromFurthestEpisode) {
                        if (!isFurther) continue
                    } else if (entity.updatedAtUnix <= currentUpdated) {
                        if (entity.updatedAtUnix != currentUpdated || !isFurther) continue
                    }
                }
                furthestSeasonBySeries[seriesId] = season to episode
                furthestUpdated[seriesId] = entity.updatedAtUnix
            }
        }
        val candidates = LinkedHashMap<String, NextUpCandidate>()
        val keyIndex = HashMap<String, String>()
        // Library entries become candidates only for active series, and they supply the name and
        // artwork from the library.
        for (entry in library) {
            val tracked = furthestSeasonBySeries[entry.id] ?: continue
            val detail = AddonMetaCache.get(entry.type, entry.id)
            val (imdbId, tmdbId) = TraktSyncCache.resolveIds(detail?.tmdbId, entry.id, detail?.imdbId)
            addCandidateIfEligible(
                excludedIds, profileName, candidates, nextUpFromFurthestEpisode, excludedKeys, keyIndex,
                NextUpCandidate(
                    entry.id, entry.type, imdbId, tmdbId, watchKeys(tmdbId, entry.id, imdbId),
                    tracked.first, tracked.second, lastUpdated[entry.id] ?: 0L,
                    entry.name, entry.poster, entry.background
                )
            )
        }
        // Resume rows grouped by series id with the episode suffix removed; rows without an addon
        // id fall under the null key, which no tracked series matches.
        val resumesBySeries = resumes.groupBy { entity -> entity.addonId?.stripSeriesEpisodeSuffix(true) }
        // Every tracked series is offered again, with fallbacks from its first resume row. When a
        // library candidate already holds a matching key, the two merge and the library name and
        // artwork stay, because the merge keeps existing fallbacks first.
        for ((seriesId, tracked) in furthestSeasonBySeries) {
            val detail = AddonMetaCache.get("series", seriesId)
            val (imdbId, tmdbId) = TraktSyncCache.resolveIds(detail?.tmdbId, seriesId, detail?.imdbId)
            val resumeItem = resumesBySeries[seriesId]?.firstOrNull()
            // A resume row with a type that is not series-like still yields "series" here.
            val seriesType = resumeItem?.addonType?.takeIf { isSeriesLikeType(it) } ?: "series"
            addCandidateIfEligible(
                excludedIds, profileName, candidates, nextUpFromFurthestEpisode, excludedKeys, keyIndex,
                NextUpCandidate(
                    seriesId, seriesType, imdbId, tmdbId, watchKeys(tmdbId, seriesId, imdbId),
                    tracked.first, tracked.second, lastUpdated[seriesId] ?: 0L,
                    resumeItem?.title, resumeItem?.posterUrl, resumeItem?.backgroundUrl
                )
            )
        }
        val snapshot = TraktSyncCache.loadState(this, profileName)
        // Remote seeds are built only when the snapshot has watched episodes under an imdb or a
        // tmdb key.
        val traktSeeds = if (snapshot.episodesByShowImdb.isNotEmpty() || snapshot.episodesByShowTmdb.isNotEmpty()) {
            val nowSec = System.currentTimeMillis() / 1000L
            // Reverse lookup from imdb key to tmdb id. putIfAbsent keeps the first tmdb id met
            // when several map to one key.
            val tmdbByKey = HashMap<String, Int>(snapshot.showTmdbToImdb.size)
            for ((tmdbId, key) in snapshot.showTmdbToImdb) {
                tmdbByKey.putIfAbsent(key, tmdbId)
            }
            // Capacity is capped at 64; the list itself may grow beyond that.
            val seeds = ArrayList<app.tracking.TraktNextUpSeed>(
                minOf(snapshot.episodesByShowTmdb.size + snapshot.episodesByShowImdb.size, 64)
            )
            for ((key, episodes) in snapshot.episodesByShowImdb) {
                // A show hidden under its imdb key, or under the tmdb id mapped to that key, gives
                // no seed.
                if (key in snapshot.hiddenShowImdb) continue
                val tmdbId = tmdbByKey[key]
                if (tmdbId != null && tmdbId in snapshot.hiddenShowTmdb) continue
                // A minimum watch time of 0 lets every positive watch time count.
                nextUpSeed(nextUpFromFurthestEpisode, 0L, snapshot, nowSec, key, key, tmdbId, episodes)
                    ?.let { seeds.add(it) }
            }
            if (snapshot.episodesByShowTmdb.isNotEmpty()) {
                for ((tmdbId, episodes) in snapshot.episodesByShowTmdb) {
                    // Only tmdb ids without an imdb mapping are seeded here, under a "tmdb:<id>"
                    // catalogue id and no imdb id. On a merge, addCandidateIfEligible gives way to
                    // a real id.
                    if (tmdbId in snapshot.hiddenShowTmdb || snapshot.showTmdbToImdb.containsKey(tmdbId)) continue
                    nextUpSeed(
                        nextUpFromFurthestEpisode, 0L, snapshot, nowSec, "tmdb:$tmdbId", null, tmdbId, episodes
                    )?.let { seeds.add(it) }
                }
            }
            // Only the 48 most recently watched remote seeds go on.
            seeds.sortedByDescending { it.lastWatchedUnix }.take(48)
        } else {
            emptyList()
        }
        // Remote seeds carry no name or artwork. They are added after the local candidates, so a
        // merged candidate keeps the local fallbacks.
        for (seed in traktSeeds) {
            addCandidateIfEligible(
                excludedIds, profileName, candidates, nextUpFromFurthestEpisode, excludedKeys, keyIndex,
                NextUpCandidate(
                    seed.catalogId, "series", seed.imdbId, seed.tmdbId, watchKeys(seed.tmdbId, seed.catalogId, seed.imdbId),
                    seed.season, seed.episode, seed.lastWatchedUnix, null, null, null
                )
            )
        }
        // At most 36 candidates, newest watch first; with none, no cards are resolved.
        val picked = candidates.values.sortedByDescending { it.lastWatchedUnix }.take(36)
        if (picked.isEmpty()) {
            return emptyList()
        }
        val origins = PlaybackOriginStore(this)
        val addonUrls = store.visibleUrls()
        val parental = ParentalControl(this)
        // Four permits bound how many candidates LoadCatalogItemsJob resolves at once.
        val semaphore = Semaphore(4)
        val resolved: List<BrowseItem> = coroutineScope {
            LoadCatalogItemsJob(
                picked, semaphore, parental, addonUrls, origins, this@AddonsBrowseActivity, profileName,
                watchedEpisodes, watchedAliases
            ).run(this)
        }
        return resolved.toList()
    }

    /**
     * Turns a collection folder into fetchable sources: a CatalogKey for each catalogue source
     * that matches an installed add-on with a manifest, then a TraktList for each list source.
     * Unmatched catalogue sources are dropped. distinct removes equal entries and keeps first-seen
     * order.
     */
    suspend fun resolveFolderSources(folder: AddonCollectionFolder): List<Any> {
        val catalogSources = folder.effectiveCatalogSources
        val traktSources = folder.effectiveTraktSources
        if (catalogSources.isEmpty() && traktSources.isEmpty()) {
            return emptyList()
        }
        val folderKeys = ArrayList<Any>()
        if (catalogSources.isNotEmpty()) {
            val addons = repository.installedAddons(false).filter { it.manifest != null }
            // With no installed add-on that has a manifest, every catalogue source is skipped.
            if (addons.isNotEmpty()) {
                for (source in catalogSources) {
                    val match = CollectionFolderMatcher.matchAddonCatalogSource(source, addons) ?: continue
                    folderKeys.add(CatalogKey(match.addonUrl, match.type, match.catalogId, match.genre))
                }
            }
        }
        // Trakt lists are only resolvable with a signed-in account.
        if (traktSources.isNotEmpty() && AccountSessionStore(this).readSession() != null) {
            for (source in traktSources) {
                folderKeys.add(TraktList(source.traktListId, source.mediaType, source.sortBy, source.sortHow))
            }
        }
        return folderKeys.distinct()
    }

    /**
     * Cancels the preview under way and posts one for the new card: after 40 ms when no backdrop
     * is shown yet, 220 ms otherwise. Because each focus change removes the pending task first,
     * moving quickly across cards binds only the card where focus stops.
     */
    fun onItemFocused(item: BrowseItem) {
        focusHandler.removeCallbacks(focusRunnable)
        // Undoes the fade that focusDimmed marks, on both card lists.
        if (focusDimmed) {
            focusDimmed = false
            findViewById<View>(R.id.recyclerCategoryCard)?.alpha = 1.0f
            findViewById<View>(R.id.recyclerMovies)?.alpha = 1.0f
        }
        focusedItem = item
        previewJob?.cancel()
        pendingPreviewRunnable?.let { previewDelayHandler.removeCallbacks(it) }
        val runnable = PollingRunnable(this, 3, item)
        pendingPreviewRunnable = runnable
        previewDelayHandler.postDelayed(runnable, if (backdropUrl == null) 40L else 220L)
    }

    /**
     * Adds a next-up candidate or merges it into one already indexed under any of its canonical
     * keys. keyIndex maps every key to the primary key of the stored candidate. Candidates whose
     * id or keys are excluded, or that the tracking cache marks as hidden, are dropped.
     */
    fun addCandidateIfEligible(
        excludedIds: Set<String>, profileName: String, candidates: LinkedHashMap<String, NextUpCandidate>,
        nextUpFromFurthestEpisode: Boolean, excludedKeys: Set<String>, keyIndex: HashMap<String, String>,
        candidate: NextUpCandidate
    ) {
        val seriesId = candidate.seriesId
        if (seriesId in excludedIds) return
        val keys = candidate.canonicalKeys
        if (keys.any { it in excludedKeys }) return
        if (TraktSyncCache.isShowHidden(this, profileName, seriesId, candidate.imdbId, candidate.tmdbId)) return
        val existingKey = keys.firstNotNullOfOrNull { keyIndex[it] }
        if (existingKey == null) {
            // The first key becomes the primary key. In the calls here the keys come from
            // watchKeys, which always returns at least one key.
            val primaryKey = keys.first()
            candidates[primaryKey] = candidate
            for (key in keys) {
                keyIndex[key] = primaryKey
            }
            return
        }
        val existing = candidates[existingKey] ?: return
        val newTimestamp = candidate.lastWatchedUnix
        val newEpisode = candidate.episode
        val newSeason = candidate.season
        val existingTimestamp = existing.lastWatchedUnix
        val existingEpisode = existing.episode
        val existingSeason = existing.season
        // Furthest mode compares only season and episode. Otherwise the newer timestamp wins, and
        // a tie goes to the further episode. Example: existing S2E3 at 100 and new S1E8 at 200
        // gives S1E8 in last-watched mode and S2E3 in furthest mode; the merged timestamp is 200
        // either way.
        val newIsFurther = if (nextUpFromFurthestEpisode) {
            newSeason > existingSeason || (newSeason == existingSeason && newEpisode > existingEpisode)
        } else {
            newTimestamp > existingTimestamp || (newTimestamp == existingTimestamp &&
                (newSeason > existingSeason || (newSeason == existingSeason && newEpisode > existingEpisode)))
        }
        // Prefer a real id over a synthetic "tmdb:" one.
        val mergedId = if (seriesId.startsWith("tmdb:") && !existing.seriesId.startsWith("tmdb:")) {
            existing.seriesId
        } else {
            seriesId
        }
        // The merged entry keeps the existing type, ids and fallbacks where set, and fills gaps
        // from the new candidate.
        val mergedKeys = existing.canonicalKeys + keys
        candidates[existingKey] = NextUpCandidate(
            mergedId, existing.seriesType, existing.imdbId ?: candidate.imdbId, existing.tmdbId ?: candidate.tmdbId,
            mergedKeys, if (newIsFurther) newSeason else existingSeason,
            if (newIsFurther) newEpisode else existingEpisode,
            maxOf(existingTimestamp, newTimestamp), existing.fallbackName ?: candidate.fallbackName,
            existing.fallbackPoster ?: candidate.fallbackPoster,
            existing.fallbackBackground ?: candidate.fallbackBackground
        )
        // Every key of the merged entry now points to the same slot, so a later candidate reached
        // through any alias merges here as well.
        for (key in mergedKeys) {
            keyIndex[key] = existingKey
        }
    }

    /**
     * Fills the preview pane for a next-up card; item must be a NextUpEpisode. The episode's video
     * is matched by season and by episode, taking the number when episode is null. Text falls back
     * from the card to the cached detail.
     */
    fun bindNextUpPreview(item: BrowseItem, detail: MetaDetail?) {
        val cast = detail?.castNames?.take(5) ?: emptyList()
        val directors = detail?.directorNames?.take(2) ?: emptyList()
        val episode = item as NextUpEpisode
        val video = detail?.videos?.firstOrNull {
            it.season == episode.season && (it.episode ?: it.number ?: 0) == episode.episode
        }
        val videoOverview = video?.overview?.takeIf { it.isNotBlank() }
            ?: video?.description?.takeIf { it.isNotBlank() }
        // Synopsis order: the card's own synopsis, the video overview, the video description, the
        // series synopsis, then the detail description.
        val synopsis = episode.synopsis?.takeIf { it.isNotBlank() }
            ?: videoOverview
            ?: episode.seriesSynopsis?.takeIf { it.isNotBlank() }
            ?: detail?.description
        val name = episode.name
        // With a cached detail the meta line is rebuilt from its name, genres, runtime, year and
        // release date. Without one, the card's stored meta line is used, or a line made from
        // season, episode and episode title.
        var metaLine = if (detail != null) {
            AddonMetaFormat.continueWatchingMetaLine(
                episode.season, episode.episode, episode.episodeTitle, detail.name ?: name, detail.genres,
                detail.runtime?.takeIf { it.isNotBlank() } ?: video?.runtime ?: episode.runtime,
                detail.year, detail.released ?: episode.released
            )
        } else {
            episode.meta?.takeIf { it.isNotBlank() }
                ?: AddonMetaFormat.continueWatchingMetaLine(episode.season, episode.episode, episode.episodeTitle, name)
        }
        // The status label goes in front of the meta line with a bullet separator. Blank parts are
        // dropped, so no stray separator appears.
        run {
            val label = episode.getBadgeText().takeIf { it.isNotBlank() }
            // Example: badge "New" and meta "S1 E2" give "New", a bullet between double spaces,
            // then "S1 E2". A blank badge leaves the meta line alone.
            metaLine = listOfNotNull(label, metaLine.takeIf { it.isNotBlank() }).joinToString("  \u2022  ")
        }
        val background = detail?.background ?: episode.backgroundUrl ?: item.imageUrl()
        val title = detail?.name?.takeIf { it.isNotBlank() } ?: name
        val logo = episode.logoUrl?.takeIf { it.isNotBlank() } ?: detail?.logo
        val rating = formatRating(detail?.imdbRating ?: episode.rating)
        // Unlike bindResumePreview, the card's own cast and director text win over the cached
        // detail's names.
        val castText = episode.cast?.takeIf { it.isNotBlank() }
            ?: if (cast.isNotEmpty()) "Cast: ".plus(cast.joinToString(", ")) else ""
        val directorText = episode.director?.takeIf { it.isNotBlank() }
            ?: if (directors.isNotEmpty()) "Director: ".plus(directors.joinToString(", ")) else ""
        bindPreview(background, title, logo, rating, metaLine, castText, directorText, synopsis)
    }

    /**
     * Fills the preview pane for a continue-watching row. The episode video is looked up only when
     * both season and episode are stored. Cast and director come from the cached detail first,
     * then from the row.
     */
    fun bindResumePreview(entity: ResumePlaybackEntity, item: BrowseItem, detail: MetaDetail?) {
        val cast = detail?.castNames?.take(5) ?: emptyList()
        val directors = detail?.directorNames?.take(2) ?: emptyList()
        val video = if (entity.season != null && entity.episodeNum != null) {
            detail?.videos?.firstOrNull {
                it.season == entity.season && (it.episode ?: it.number ?: 0) == entity.episodeNum
            }
        } else {
            null
        }
        val overview = video?.overview?.takeIf { it.isNotBlank() }
            ?: video?.description?.takeIf { it.isNotBlank() }
            ?: entity.synopsis?.takeIf { it.isNotBlank() }
            ?: detail?.description
        val metaLine: String
        if (detail != null) {
            metaLine = AddonMetaFormat.continueWatchingMetaLine(
                entity.season, entity.episodeNum,
                entity.episodeTitle?.takeIf { it.isNotBlank() } ?: video?.displayName,
                detail.name ?: entity.title, detail.genres,
                detail.runtime?.takeIf { it.isNotBlank() } ?: video?.runtime,
                detail.year, detail.released
            )
        } else {
            // Without a cached detail, "S<season> E<episode>" goes in front of the stored meta
            // unless it already starts with that tag. An episode title that only reads "Episode
            // <n>" is dropped. Example: season 2, episode 4, title "Episode 4", meta "2021" gives
            // "S2 E4", a bullet, then "2021".
            var stored = entity.meta?.trim() ?: ""
            val season = entity.season ?: 0
            val episodeNum = entity.episodeNum ?: 0
            if (season > 0 && episodeNum > 0 && !stored.startsWith("S${entity.season} E${entity.episodeNum}")) {
                val episodeTag = "S${entity.season} E${entity.episodeNum}"
                val episodeTitle = entity.episodeTitle?.takeIf {
                    it.isNotBlank() && !it.equals("Episode ${entity.episodeNum}", ignoreCase = true)
                }
                stored = listOfNotNull(episodeTag, episodeTitle, stored.takeIf { it.isNotBlank() })
                    .joinToString("  \u2022  ")
            } else if (stored.isBlank()) {
                stored = (item as ResumeItem).progressLabel ?: ""
            }
            metaLine = stored
        }
        val background = detail?.background ?: entity.backgroundUrl ?: entity.posterUrl
        val title = detail?.name?.takeIf { it.isNotBlank() } ?: entity.title
        val logo = entity.logoUrl?.takeIf { it.isNotBlank() } ?: detail?.logo
        val rating = formatRating(detail?.imdbRating ?: entity.rating)
        val castText = if (cast.isNotEmpty()) "Cast: ".plus(cast.joinToString(", ")) else entity.cast ?: ""
        val directorText = if (directors.isNotEmpty()) {
            "Director: ".plus(directors.joinToString(", "))
        } else {
            entity.director ?: ""
        }
        bindPreview(background, title, logo, rating, metaLine, castText, directorText, overview)
    }

    /**
     * Starts loading the next page of a catalogue row or an open folder. Keys already in
     * loadedKeys or in flight are skipped. A key with neither a catalogue nor folder sources
     * leaves the in-flight set again at once.
     */
    fun loadCategoryPage(key: String) {
        if (key in loadedKeys) return
        if (!inFlightKeys.add(key)) return
        val entry = catalogueByKey[key]
        val sources = folderSources[key]
        if (entry == null && (sources == null || sources.isEmpty())) {
            inFlightKeys.remove(key)
            return
        }
        val loaded = itemsByKey[key] ?: emptyList()
        // A folder's offset is its per-source share of the loaded cards, at least 20: 45 cards
        // over 3 sources gives max(15, 20) = 20, and 90 gives 30. A catalogue's offset is simply
        // the number of cards loaded.
        val offset = if (sources != null && sources.isNotEmpty()) {
            maxOf(loaded.size / sources.size, 20)
        } else {
            loaded.size
        }
        categoryLoadJob = lifecycleScope.launch { CategoryLoader(this@AddonsBrowseActivity, key, loaded, entry, offset, sources).load() }
    }

    /**
     * Switches the screen from the rows to the grid for one folder of a collection. Focus returns
     * to the folder's card when the grid closes, or to the row's first card if that folder is not
     * found in the row.
     */
    fun openCollectionFolder(collection: AddonCollection, folder: AddonCollectionFolder) {
        val rowId = "collection_${collection.id}"
        val key = "folder_${collection.id}_${folder.id}"
        val title = "${collection.title}  \u2022  ${folder.title}"
        val row = homeAdapter.rows.firstOrNull { it.key == rowId }
        val index = row?.items
            ?.indexOfFirst { it is CollectionFolderItem && it.folder.id == folder.id }
            ?.takeIf { it >= 0 }
            ?: 0
        categoryOpen = true
        categoryRowKey = key
        categoryTitle = title
        categoryRowIndex = index
        categoryRowOffset = 0
        // The rows stop taking focus and are hidden, so directional keys stay inside the grid.
        homeAdapter.setRowsFocusable(false)
        homeAdapter.setPendingFocus(index, rowId)
        recyclerRows.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        recyclerRows.visibility = View.GONE
        val items = itemsByKey[key] ?: emptyList()
        textCategoryGridHeader.text = if (items.isEmpty()) "Loading ${folder.title}\u2026" else title
        textCategoryGridHeader.visibility = View.VISIBLE
        recyclerCategoryGrid.visibility = View.VISIBLE
        recyclerCategoryGrid.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // The header with a back action and the hidden bottom navigation apply only off TV: not in
        // television UI mode, and without the leanback or television features.
        val uiModeManager = getSystemService("uimode") as? UiModeManager
        if (uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            if (!packageManager.hasSystemFeature("android.software.leanback") &&
                !packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                textCategoryGridHeader.visibility = View.GONE
                DialogHelper.setBottomNavVisible(this, false)
                DialogHelper.showBackHeader(this, true, title, AddonsBrowseAction(this, 10))
            }
        }
        val posterLabelsEnabled = layout.posterLabelsEnabled
        val posterCardCornerRadiusDp = layout.posterCardCornerRadiusDp
        categoryGridAdapter.applyStyle(posterCardCornerRadiusDp, posterLabelsEnabled, layout.rgb565Enabled)
        categoryGridAdapter.setItems(items)
        // Cards already cached show at once and focus is posted to the grid; otherwise the header
        // reads "Loading <folder>" and loadCategoryGrid fills the grid.
        if (items.isNotEmpty()) {
            (recyclerCategoryGrid.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(0, 0)
            recyclerCategoryGrid.post(FocusRunnable(this, 4))
            return
        }
        categoryLoadJob = lifecycleScope.launch { loadCategoryGrid(folder, title, key) }
    }

    /**
     * Opens the detail screen for a catalogue card. The cached meta detail is preferred field by
     * field over the preview when both type and id are set. Cast is cut to five names and
     * directors to two, and empty lists send no extra.
     */
    fun openPreviewDetail(preview: MetaPreview) {
        val type = preview.type
        val id = preview.id
        val detail = if (type != null && type.isNotBlank() && id != null && id.isNotBlank()) {
            AddonMetaCache.get(type, id)
        } else {
            null
        }
        var cast: List<String>? = (detail?.castNames?.takeIf { it.isNotEmpty() } ?: preview.castNames).take(5)
        var directors: List<String>? =
            (detail?.directorNames?.takeIf { it.isNotEmpty() } ?: preview.directorNames).take(2)
        val intent = Intent(this, AddonDetailActivity::class.java)
        intent.putExtra("extra_addon_type", preview.type)
        intent.putExtra("extra_addon_id", preview.id)
        intent.putExtra("extra_addon_name", detail?.name ?: preview.name)
        intent.putExtra("extra_addon_poster", detail?.poster ?: preview.poster)
        intent.putExtra("extra_addon_background", detail?.background ?: preview.background)
        intent.putExtra(
            "extra_addon_rating",
            AddonMetaCache.getRating(preview.type, preview.id, detail?.imdbRating ?: preview.imdbRating)
        )
        val year = detail?.year ?: preview.year
        val released = detail?.released ?: preview.released
        val runtime = detail?.runtime ?: preview.runtime
        val genres = detail?.genres?.takeIf { it.isNotEmpty() } ?: preview.genres
        intent.putExtra("extra_addon_meta", AddonMetaFormat.metaLine(released, year, runtime, genres, false))
        if (cast!!.isEmpty()) {
            cast = null
        }
        intent.putExtra("extra_addon_cast", cast?.let { "Cast: ".plus(it.joinToString(", ")) })
        if (directors!!.isEmpty()) {
            directors = null
        }
        intent.putExtra("extra_addon_director", directors?.let { "Director: ".plus(it.joinToString(", ")) })
        intent.putExtra(
            "extra_addon_synopsis",
            detail?.description?.takeIf { it.isNotBlank() } ?: preview.description
        )
        intent.putExtra("extra_addon_logo", detail?.logo?.takeIf { it.isNotBlank() } ?: preview.logo)
        startActivity(intent)
    }

    fun openResumeDetail(entity: ResumePlaybackEntity) {
        lastPlaybackKey = resumeKeyFor(entity)
        // Without an addon id, the id is what follows "addon_<type>_": "addon_movie_abc" gives
        // "abc".
        var addonId = entity.addonId?.takeIf { it.isNotBlank() }
            ?: entity.contentId.substringAfter("addon_").substringAfter('_')
        val seasonEpisode = parseSeriesSeasonEpisode(addonId) ?: parseSeriesSeasonEpisode(entity.contentId)
        // The row counts as a series when any stored type is a series type, the content id starts
        // with "addon_series_", a positive season or episode is stored, or an id carries a season
        // and episode.
        val isSeries = isSeriesType(entity.addonType) || isSeriesType(entity.contentType) ||
            entity.contentId.startsWith("addon_series_", ignoreCase = true) ||
            (entity.season ?: 0) > 0 || (entity.episodeNum ?: 0) > 0 || seasonEpisode != null
        val type = if (isSeries) "series" else entity.addonType ?: entity.contentType ?: "movie"
        if (isSeries) {
            addonId = addonId.stripSeriesEpisodeSuffix(true)
        }
        val detail = AddonMetaCache.get(type, addonId)
        val targetSeason = entity.season ?: seasonEpisode?.first ?: -1
        val targetEpisode = entity.episodeNum ?: seasonEpisode?.second ?: -1
        val meta = detail?.let {
            AddonMetaFormat.metaLine(it.released, it.year, it.runtime, it.genres, false)
        }?.takeIf { it.isNotBlank() } ?: entity.meta
        val castText = detail?.castNames?.takeIf { it.isNotEmpty() }
            ?.let { "Cast: ".plus(it.take(5).joinToString(", ")) }
            ?: entity.cast?.takeIf { it.isNotBlank() }
                ?.let { if (it.startsWith("Cast:", ignoreCase = true)) it else "Cast: ".plus(it) }
        val directorText = detail?.directorNames?.takeIf { it.isNotEmpty() }
            ?.let { "Director: ".plus(it.take(2).joinToString(", ")) }
            ?: entity.director?.takeIf { it.isNotBlank() }
                ?.let { if (it.startsWith("Director:", ignoreCase = true)) it else "Director: ".plus(it) }
        val intent = Intent(this, AddonDetailActivity::class.java)
        intent.putExtra("extra_addon_type", type)
        intent.putExtra("extra_addon_id", addonId)
        intent.putExtra("extra_addon_name", detail?.name?.takeIf { it.isNotBlank() } ?: entity.title)
        intent.putExtra("extra_addon_poster", detail?.poster?.takeIf { it.isNotBlank() } ?: entity.posterUrl)
        intent.putExtra(
            "extra_addon_background",
            detail?.background?.takeIf { it.isNotBlank() } ?: entity.backgroundUrl
        )
        intent.putExtra("extra_addon_rating", detail?.imdbRating?.takeIf { it.isNotBlank() } ?: entity.rating)
        intent.putExtra("extra_addon_meta", meta)
        intent.putExtra("extra_addon_cast", castText)
        intent.putExtra("extra_addon_director", directorText)
        intent.putExtra(
            "extra_addon_synopsis",
            detail?.description?.takeIf { it.isNotBlank() } ?: entity.synopsis
        )
        intent.putExtra("extra_addon_logo", detail?.logo?.takeIf { it.isNotBlank() } ?: entity.logoUrl)
        // The target season and episode go only to series, and only when positive.
        if (isSeries && targetSeason > 0) {
            intent.putExtra("extra_target_season", targetSeason)
        }
        if (isSeries && targetEpisode > 0) {
            intent.putExtra("extra_target_episode", targetEpisode)
        }
        startActivity(intent)
    }

    /**
     * Starts stream selection for a continue-watching row. forceManual also sets the "from
     * continue watching" extra to its inverse. Unless startFromZero is set, the tracking cache's
     * remote progress is passed on as a percentage.
     */
    fun playResume(entity: ResumePlaybackEntity, forceManual: Boolean, startFromZero: Boolean) {
        lastPlaybackKey = resumeKeyFor(entity)
        val type = entity.addonType ?: entity.contentType ?: "movie"
        // Only a type equal to "series" (any case) is treated as a series here, unlike the wider
        // test in openResumeDetail.
        val isSeries = type.equals("series", ignoreCase = true)
        // Without an addon id, the id is taken from the content id after "addon_<type>_":
        // "addon_movie_abc_x" gives "abc_x".
        val addonId = entity.addonId ?: entity.contentId.substringAfter("addon_").substringAfter('_')
        val metaId = if (isSeries) addonId.stripSeriesEpisodeSuffix() else addonId
        val seasonEpisode = parseSeriesSeasonEpisode(addonId) ?: parseSeriesSeasonEpisode(entity.contentId)
        val season = entity.season ?: seasonEpisode?.first ?: -1
        val episode = entity.episodeNum ?: seasonEpisode?.second ?: -1
        // For a series whose ids carry no season and episode, the stream id is built from the
        // stored numbers: meta id "tt1", season 1, episode 2 gives "tt1:1:2". Otherwise the addon
        // id is used as is.
        val streamId = if (isSeries && seasonEpisode == null && season > 0 && episode > 0) {
            "$metaId:$season:$episode"
        } else {
            addonId
        }
        val intent = Intent(this, AddonStreamsActivity::class.java)
        intent.putExtra("extra_addon_force_manual", forceManual)
        intent.putExtra("extra_addon_from_continue_watching", !forceManual)
        intent.putExtra("extra_addon_start_from_zero", startFromZero)
        intent.putExtra("extra_addon_type", type)
        intent.putExtra("extra_addon_id", streamId)
        intent.putExtra("extra_addon_meta_id", metaId)
        intent.putExtra("extra_addon_name", entity.title)
        intent.putExtra("extra_addon_poster", entity.posterUrl)
        intent.putExtra("extra_addon_background", entity.backgroundUrl)
        intent.putExtra("extra_addon_logo", entity.logoUrl)
        intent.putExtra("extra_addon_rating", entity.rating)
        intent.putExtra("extra_addon_meta", entity.meta)
        val cast = entity.cast?.takeIf { it.isNotBlank() }
            ?.let { if (it.startsWith("Cast:", ignoreCase = true)) it else "Cast: ".plus(it) }
        intent.putExtra("extra_addon_cast", cast)
        val director = entity.director?.takeIf { it.isNotBlank() }
            ?.let { if (it.startsWith("Director:", ignoreCase = true)) it else "Director: ".plus(it) }
        intent.putExtra("extra_addon_director", director)
        intent.putExtra("extra_addon_synopsis", entity.synopsis)
        if (season > 0) {
            intent.putExtra("extra_addon_season", season)
        }
        if (episode > 0) {
            intent.putExtra("extra_addon_episode", episode)
        }
        intent.putExtra("extra_addon_episode_title", entity.episodeTitle)
        intent.putExtra("extra_addon_episode_thumbnail", entity.episodeThumbnailUrl)
        if (entity.streamUrl.isNotBlank()) {
            intent.putExtra("extra_addon_preferred_stream_url", entity.streamUrl)
        }
        if (!startFromZero) {
            val profile = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
            val detail = AddonMetaCache.get(type, metaId)
            // Season is passed only for series with a season that is not negative, and episode
            // only when positive.
            val progress = TraktSyncCache.findPlaybackItem(
                this, profile, metaId,
                if (!isSeries || season < 0) null else season,
                if (isSeries && episode > 0) episode else null,
                detail?.imdbId, detail?.tmdbId
            )
            if (progress != null) {
                val percent = progress.progress
                // Only progress strictly between 0 and 95 percent is passed on. The pause time
                // goes with it only when positive.
                if (percent > 0.0f && percent < 95.0f) {
                    intent.putExtra("extra_addon_resume_percent", percent)
                    val updatedUnix = progress.pausedAtUnix
                    if (updatedUnix > 0L) {
                        intent.putExtra("extra_addon_resume_percent_updated_unix", updatedUnix)
                    }
                }
            }
        }
        startActivity(intent)
    }

    /**
     * Cancels the load under way and any pending refresh, then starts a new AddonsHomeLoader run.
     * Cached rows of the active profile are shown only when the adapter holds none, so rows
     * already on screen are not replaced before the fresh load ends.
     */
    fun reloadRows(showEmpty: Boolean = false, refresh: Boolean = false) {
        rowsLoadJob?.cancel()
        cancelPendingRefresh()
        val profile = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
        // Show cached rows immediately while the fresh load runs.
        val cached = rowCacheByProfile[profile]
        if (cached != null && cached.isNotEmpty() && homeAdapter.rows.isEmpty()) {
            emptyState.visibility = View.GONE
            homeAdapter.submitRows(cached)
            // The scroll is reset only the first time rows appear, so later reloads keep the
            // position.
            if (!hasLoadedRows) {
                hasLoadedRows = true
                resetRowScroll()
            }
        }
        rowsLoadJob = lifecycleScope.launch { AddonsHomeLoader(this@AddonsBrowseActivity, refresh, showEmpty)(this) }
    }

    /**
     * Binds the preview pane. The logo is loaded at most 300 by 56 dp after the previous request
     * is disposed. With no logo, the title text shows instead. The rating is blanked when the
     * layout setting hides ratings.
     */
    fun bindPreview(
        backdrop: String?, title: String?, logo: String?, rating: String, meta: String,
        cast: String, director: String, synopsis: String?
    ) {
        textPreviewTitle.text = title
        logoRequest?.dispose()
        if (logo != null && logo.isNotBlank()) {
            val maxWidth = dpToPx(300.0f)
            val maxHeight = dpToPx(56.0f)
            val loader = Coil.imageLoader(imagePreviewLogo.context)
            val builder = ImageRequest.Builder(imagePreviewLogo.context).data(logo).target(imagePreviewLogo)
            builder.size(maxWidth, maxHeight)
            builder.allowRgb565(true)
            builder.listener(PreviewImageListener(this))
            logoRequest = loader.enqueue(builder.build())
        } else {
            imagePreviewLogo.setImageDrawable(null)
            imagePreviewLogo.visibility = View.GONE
            textPreviewTitle.visibility = View.VISIBLE
        }
        val shownRating = if (!layout.homeImdbRatingsShown) "" else rating
        AddonMetaFormat.bindMetadataBlock(
            textPreviewRating, textPreviewMeta, textPreviewCast, textPreviewDirector, textPreviewSynopsis,
            shownRating, meta, cast, director, synopsis ?: ""
        )
        // The backdrop is fetched only when its URL changes, at the screen size capped to 1920 by
        // 1080: a 2560 by 1440 screen asks for 1920 by 1080, a 720 by 1280 one for 720 by 1080. A
        // blank URL clears the image only if one is shown.
        if (backdrop != null && backdrop.isNotBlank()) {
            if (backdrop != backdropUrl) {
                backdropUrl = backdrop
                val width = resources.displayMetrics.widthPixels.coerceAtLeast(1).coerceAtMost(1920)
                val height = resources.displayMetrics.heightPixels.coerceAtLeast(1).coerceAtMost(1080)
                backdropRequest?.dispose()
                val loader = Coil.imageLoader(imageBackdrop.context)
                val builder = ImageRequest.Builder(imageBackdrop.context).data(backdrop).target(imageBackdrop)
                builder.size(width, height)
                builder.allowRgb565(true)
                builder.crossfade(250)
                backdropRequest = loader.enqueue(builder.build())
            }
        } else if (backdropUrl != null) {
            backdropUrl = null
            backdropRequest?.dispose()
            imageBackdrop.setImageDrawable(null)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!initialized) {
            return super.dispatchKeyEvent(event)
        }
        // Card menus are dialogs with their own window, so every key here goes to the screen.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Off TV, sizes the category grid to the span DisplayHelper gives for this screen. A plain
     * GridLayoutManager gets the new span; a missing one or a TopAlignGridLayoutManager is
     * replaced by a new GridLayoutManager. The bound cards are then rebound and redrawn at the new
     * span.
     */
    fun updateGridSpan() {
        if (DisplayHelper.isTelevision(this)) return
        val span = DisplayHelper.gridSpanCount(this, 0, 6)
        val manager = recyclerCategoryGrid.layoutManager as? GridLayoutManager
        if (manager != null && manager !is TopAlignGridLayoutManager) {
            manager.spanCount = span
        } else {
            recyclerCategoryGrid.layoutManager = GridLayoutManager(this, span)
        }
        categoryGridAdapter.spanCount = span
        findViewById<View>(R.id.search_bar)?.visibility = View.GONE
        // Top and bottom padding with clipToPadding off let cards scroll under the bars; this runs
        // once because paddingApplied stays set.
        if (!paddingApplied) {
            paddingApplied = true
            recyclerRows.clipToPadding = false
            recyclerRows.setPadding(0, DisplayHelper.dpToPx(this, 16), 0, DisplayHelper.dpToPx(this, 96))
            DisplayHelper.applySystemBarPadding(true, false, recyclerRows)
            recyclerCategoryGrid.clipToPadding = false
            recyclerCategoryGrid.setPadding(
                DisplayHelper.dpToPx(this, 12), DisplayHelper.dpToPx(this, 58),
                DisplayHelper.dpToPx(this, 12), DisplayHelper.dpToPx(this, 96)
            )
            DisplayHelper.applySystemBarPadding(true, false, recyclerCategoryGrid)
        }
        ViewCompat.requestApplyInsets(recyclerRows)
        ViewCompat.requestApplyInsets(recyclerCategoryGrid)
        val attached = categoryGridAdapter.recyclerView
        if (attached != null) {
            categoryGridAdapter.rebind(attached)
            categoryGridAdapter.notifyDataSetChanged()
        }
    }

    fun cancelPendingRefresh() {
        pendingRefresh?.let { refreshHandler.removeCallbacks(it) }
        pendingRefresh = null
    }

    /**
     * Returns from the grid to the rows. It does nothing when no grid is open. The row key and
     * card index are read before the mode flag is cleared, so focus returns to the card that
     * opened the grid.
     */
    fun closeCategoryGrid() {
        if (!categoryOpen) return
        val rowKey = categoryRowKey
        val rowIndex = categoryRowIndex
        categoryOpen = false
        categoryGridAdapter.clear()
        if (rowKey != null) {
            homeAdapter.setPendingFocus(rowIndex, rowKey)
        }
        recyclerCategoryGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        textCategoryGridHeader.visibility = View.GONE
        recyclerCategoryGrid.visibility = View.GONE
        recyclerRows.visibility = View.VISIBLE
        recyclerRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        homeAdapter.setRowsFocusable(true)
        homeAdapter.restoreFocus()
        val uiModeManager = getSystemService("uimode") as? UiModeManager
        // The back header and bottom navigation are restored only off TV, by the same test
        // openCollectionFolder uses.
        if (uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            if (!packageManager.hasSystemFeature("android.software.leanback") &&
                !packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                DialogHelper.hideBackHeader(this)
                DialogHelper.setBottomNavVisible(this, true)
            }
        }
    }

    /**
     * Only mobile devices reconfigure the window and the grid span after a rotation or resize.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (DisplayHelper.isMobile(this)) {
            DisplayHelper.configureWindow(this, false)
            updateGridSpan()
        }
    }

    /**
     * The theme is applied before super.onCreate so that the views created later take it. The
     * remaining setup runs only if the parental gate grants access to "addons"; the saved state is
     * passed on to that callback.
     */
    override fun onCreate(bundle: Bundle?) {
        AppearanceHelper.applyTheme(this, AppearanceHelper.settings(this).theme)
        super.onCreate(bundle)
        if (DisplayHelper.isMobile(this)) {
            DisplayHelper.configureWindow(this, false)
        }
        ParentalGate.checkAccess(this, "addons", AddonsBrowseAction(this, bundle))
    }

    override fun onDestroy() {
        // The tracking listener is removed even when setup never ran, because onStart registers it
        // regardless.
        if (listenerRegistered) {
            TraktSyncCache.removeListener(catalogListener)
            listenerRegistered = false
        }
        if (!initialized) {
            super.onDestroy()
            return
        }
        pendingPreviewRunnable?.let { previewDelayHandler.removeCallbacks(it) }
        previewJob?.cancel()
        detailJob?.cancel()
        resumeLoadJob?.cancel()
        backdropRequest?.dispose()
        logoRequest?.dispose()
        focusHandler.removeCallbacks(focusRunnable)
        cancelPendingRefresh()
        super.onDestroy()
    }

    /**
     * setIntent makes getIntent return this newest intent from then on.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Stops everything tied to the visible screen: rows stop taking focus, the grid adapter is
     * cleared, and all preview, load, refresh, watch-state and image work is cancelled.
     */
    override fun onPause() {
        if (!initialized) {
            super.onPause()
            return
        }
        homeAdapter.setRowsFocusable(false)
        categoryGridAdapter.clear()
        pendingPreviewRunnable?.let { previewDelayHandler.removeCallbacks(it) }
        previewJob?.cancel()
        detailJob?.cancel()
        resumeLoadJob?.cancel()
        backdropRequest?.dispose()
        logoRequest?.dispose()
        rowsLoadJob?.cancel()
        cancelPendingRefresh()
        watchStateJob?.cancel()
        focusHandler.removeCallbacks(focusRunnable)
        categoryLoadJob?.cancel()
        super.onPause()
    }

    override fun onResume() {
        if (!initialized) {
            super.onResume()
            return
        }
        super.onResume()
        // A later launch of the app in this process returns to the add-ons (DeferredAction kind 3).
        tv.mitalin.iptv.IptvApplication.appDataStore = app.dispatch2.ContentSection.ADDONS
        tv.mitalin.iptv.IptvApplication.playbackActive = true
        // The hook is invoked before focus is restored below.
        lifecycleEnd?.invoke()
        // Restore the sidebar margin, which may have changed while paused.
        if (sidebarOpen) {
            val sidebar = findViewById<LinearLayout>(R.id.sidebar_content)
            val params = sidebar?.layoutParams as? FrameLayout.LayoutParams
            if (sidebar != null && params != null) {
                val margin = dpToPx(AppearanceHelper.sidebarWidthDp(AppearanceHelper.settings(this).style).toFloat())
                if (params.marginStart != margin) {
                    params.marginStart = margin
                    sidebar.layoutParams = params
                }
            }
        }
        // Rows take focus only when neither the side menu nor a grid is open.
        homeAdapter.setRowsFocusable(!sidebarOpen && !categoryOpen)
        if (hasLoadedRows && !sidebarOpen) {
            if (categoryOpen) {
                recyclerCategoryGrid.post(FocusRunnable(this, 2))
            } else {
                homeAdapter.restoreFocus()
            }
        }
        // Each resume reloads the rows, starts a tracking sync for the active profile and restarts
        // the watch-state refresh.
        reloadRows(refresh = true)
        val profile = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
        TraktSync.startSync(this, profile, false)
        watchStateJob?.cancel()
        watchStateJob = lifecycleScope.launch { refreshWatchState(this@AddonsBrowseActivity) }
    }

    override fun onStart() {
        super.onStart()
        if (!listenerRegistered) {
            TraktSyncCache.listeners.add(catalogListener)
            listenerRegistered = true
        }
    }

    override fun onStop() {
        if (listenerRegistered) {
            TraktSyncCache.removeListener(catalogListener)
            listenerRegistered = false
        }
        super.onStop()
    }

    /**
     * Rounds down: 56 dp at density 1.5 is 84 px, and 300 dp at density 2.625 is 787.5 px, giving
     * 787.
     */
    fun dpToPx(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    /**
     * Fetches fuller previews for up to limit previews without a poster, in list order. Each
     * result replaces its preview wherever an equal preview appears in the list. A null result
     * leaves the original preview. Example: 10 previews, 3 without a poster and limit 2: only the
     * first two of those are fetched.
     */
    suspend fun fetchMissingPosters(previews: List<MetaPreview>, limit: Int): List<MetaPreview> {
        val missing = previews.filter { it.poster.isNullOrBlank() }.take(limit)
        if (missing.isEmpty()) {
            return previews
        }
        val enriched: List<MetaPreview?> = coroutineScope { previewBatchEnricher(missing, this@AddonsBrowseActivity) }
        // previewBatchEnricher's results are paired with missing by index, so they must come back
        // in the same order and number.
        val replacements = missing.mapIndexed { index, preview -> preview to enriched[index] }.toMap()
        return previews.map { replacements[it] ?: it }
    }

    fun resetRowScroll() {
        (recyclerRows.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
        homeAdapter.resetScroll()
    }

    /**
     * Opens the side menu only on TV-like devices, blocking focus in rows and grid. Settings
     * entries follow the active parental profile, and Discover shows only when enabled with
     * location "sidebar". On every device, focus then goes to defaultFocusId if that view is
     * visible and focusable, else to the browse icon.
     */
    fun showSidebar() {
        val uiModeManager = getSystemService("uimode") as? UiModeManager
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            packageManager.hasSystemFeature("android.hardware.type.television")
        ) {
            lifecycleEnd?.invoke()
            homeAdapter.setRowsFocusable(false)
            recyclerRows.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            recyclerCategoryGrid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            val canAccessSettings = ParentalControl(this).activeProfile().canAccessSettings
            findViewById<View>(R.id.addons_nav_settings)?.visibility = if (canAccessSettings) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addons_rail_settings)?.visibility = if (canAccessSettings) View.VISIBLE else View.GONE
            val discoverInSidebar = layout.discoverEnabled && layout.discoverLocation == "sidebar"
            findViewById<View>(R.id.addons_nav_discover)?.visibility = if (discoverInSidebar) View.VISIBLE else View.GONE
            // The width margin is set only on opening, so repeated calls do not redo the layout.
            if (!sidebarOpen) {
                sidebarOpen = true
                findViewById<LinearLayout>(R.id.addons_sidebar_panel).visibility = View.VISIBLE
                val sidebar = findViewById<LinearLayout>(R.id.sidebar_content)
                val params = sidebar.layoutParams as FrameLayout.LayoutParams
                params.marginStart = dpToPx(AppearanceHelper.sidebarWidthDp(AppearanceHelper.settings(this).style).toFloat())
                sidebar.layoutParams = params
            }
        }
        val lastFocused = findViewById<View>(defaultFocusId)
        val target = lastFocused?.takeIf { it.visibility == View.VISIBLE && it.isFocusable }
            ?: findViewById<View>(R.id.icon_browse)
        target.requestFocus()
    }

    fun openActivity(target: Class<*>) {
        if (sidebarOpen) {
            hideSidebar()
        }
        startActivity(Intent(this, target))
    }

    /**
     * Rows take focus again only when no grid is open, so a grid opened behind the menu keeps
     * focus.
     */
    fun hideSidebar() {
        sidebarOpen = false
        findViewById<View>(R.id.addons_sidebar_panel).visibility = View.GONE
        val sidebar = findViewById<LinearLayout>(R.id.sidebar_content)
        val params = sidebar.layoutParams as FrameLayout.LayoutParams
        params.marginStart = 0
        sidebar.layoutParams = params
        if (!categoryOpen) {
            recyclerRows.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            homeAdapter.setRowsFocusable(true)
        }
    }

    /** Posted by scheduleAutoRefresh: reloads the rows once filled-in resume rows are saved. */
    val autoRefreshRunnable = FocusRunnable(this, 7)

    /** Focus goes back into the open category grid, at the card last focused there. */
    fun restoreCategoryGrid() {
        recyclerCategoryGrid.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        recyclerCategoryGrid.post(FocusRunnable(this, 1))
    }

    /**
     * reloadRows with its defaults; syncFromProvider reuses the rows in memory and only brings
     * watched state and continue watching up to date.
     */
    fun reloadRowsWithDefaults(syncFromProvider: Boolean = false) = reloadRows(refresh = syncFromProvider)

    /** The catalogues of the enabled add-ons; the first load also fetches missing manifests. */
    suspend fun loadRowItems(refresh: Boolean): List<AddonRepository.CatalogueEntry> =
        CatalogLoader(refresh, this).run()

    /**
     * Continue watching of [profileName]: (items, watched content ids, rating per content id) and
     * the content ids taken over from the tracking service. [onSignature] gets the "<rows>:<latest
     * update>" summary of the stored rows.
     */
    suspend fun loadResumeState(
        resumeDao: ResumeDao, profileName: String, onSignature: (String) -> Unit
    ): Pair<Triple<List<ResumeItem>, Set<String>, Map<String, String>>, Set<String>> {
        // The loader writes the row signature into this holder. It starts as "" so onSignature
        // receives "" if nothing is written.
        val signature = Ref.ObjectRef<String>()
        signature.element = ""
        val state = ContinueWatchingRowsLoader(this, resumeDao, signature, profileName).load()
        onSignature(signature.element)
        return state
    }

    /**
     * Catalogues with cached previews go filtered into [loaded]; the others into [failed], which
     * the caller fetches. Keys served from a stale cache entry go into [missing].
     */
    suspend fun fetchCatalogs(
        entries: List<AddonRepository.CatalogueEntry>,
        loaded: ConcurrentHashMap<String, List<CatalogItem>>,
        failed: MutableList<AddonRepository.CatalogueEntry>,
        missing: ConcurrentHashMap.KeySetView<String, Boolean>,
        scope: CoroutineScope,
        policy: ParentalPolicy,
        parentalControl: ParentalControl,
        hideUnreleased: Boolean,
        posterPattern: String,
        watchedIds: Set<String>,
        extraMap: Map<String, String>,
    ) = preloadAddonCatalogues(
        entries, this, loaded, failed, missing, policy, parentalControl, hideUnreleased, posterPattern,
        watchedIds, extraMap
    )

    /** Fetches one catalogue from its add-on; a catalogue that gives nothing stays out of [loaded]. */
    suspend fun retryCatalog(
        entry: AddonRepository.CatalogueEntry,
        loaded: ConcurrentHashMap<String, List<CatalogItem>>,
        scope: CoroutineScope,
        policy: ParentalPolicy,
        parentalControl: ParentalControl,
        hideUnreleased: Boolean,
        posterPattern: String,
        watchedIds: Set<String>,
        extraMap: Map<String, String>,
    ) {
        val items = AddonCatalogueLoader(
            this, entry, scope, policy, parentalControl, hideUnreleased, posterPattern, watchedIds, extraMap
        )()
        // An empty result leaves an earlier entry for this key in place.
        if (items.isNotEmpty()) {
            loaded[entry.key] = items
        }
    }

    /** Refetches catalogues shown from a stale cache and reloads the rows if any changed. */
    suspend fun retryMissingCatalogs(entries: List<AddonRepository.CatalogueEntry>) =
        AddonsBrowseLoadJob(ArrayList<Any?>(entries), this).run()

    /** Fills in titles and artwork of resume rows saved without them. */
    suspend fun loadResumeArtwork(items: List<ResumeItem>, wide: Boolean, resumeDao: ResumeDao, profileName: String) =
        BrowseLoader(items, wide, this, resumeDao, profileName).load()

    /**
     * Next up for [requestKey]: the episodes are kept with the sync stamp and profile they were
     * built for, and the rows are rebuilt from memory. A request overtaken by a newer one is
     * dropped.
     */
    suspend fun loadNextUp(
        syncStamp: Long, profileName: String, requestKey: String, excludedIds: Set<String>, excludedKeys: Set<String>
    ) {
        // The request key is checked after the long suspending build, so a result overtaken while
        // it ran is dropped.
        val episodes = loadNextUp(excludedIds, excludedKeys, profileName).filterIsInstance<NextUpEpisode>()
        if (nextUpRequestKey != requestKey) return
        nextUpEpisodes = episodes
        nextUpSyncStamp = syncStamp
        nextUpProfile = profileName
        nextUpLoadedKey = requestKey
        // The rows are rebuilt only while the activity is still alive.
        if (!isFinishing && !isDestroyed) {
            reloadRows(showEmpty = true, refresh = true)
        }
    }

    fun hideLoading() {
        findViewById<View>(R.id.loading_indicator)?.visibility = View.GONE
    }

    /** The first rows are on screen: the loading mark goes and, on TV, the first card takes focus. */
    fun onFirstRowsShown() {
        hideLoading()
        resetRowScroll()
        if (!sidebarOpen && !categoryOpen) {
            homeAdapter.requestInitialFocus()
        }
    }

    /** Reloads the rows a second after the last filled-in resume row, once for a burst of them. */
    fun scheduleAutoRefresh() {
        // Removing before posting debounces: three calls within a second give one refresh, a
        // second after the last call.
        refreshHandler.removeCallbacks(autoRefreshRunnable)
        refreshHandler.postDelayed(autoRefreshRunnable, 1000L)
    }

    /** The previews a collection folder's sources give (their first page); the sources are kept under [key]. */
    suspend fun AddonCollectionFolder.resolveMetaPreviews(key: String): List<MetaPreview> {
        val sources = resolveFolderSources(this)
        // The sources are stored even when empty, so loadCategoryPage later finds nothing to page
        // for this key.
        folderSources[key] = sources
        if (sources.isEmpty()) return emptyList()
        return coroutineScope {
            // Only sources that are TraktListSpec values are passed to AddonsLoadBlock, starting
            // at offset 0.
            AddonsLoadBlock(sources.filterIsInstance<TraktListSpec>(), 0, this@AddonsBrowseActivity).load(this)
        }
    }

    /**
     * The show's next-up seed from its watched episodes (season -> episode -> watched at, in
     * seconds): the furthest episode, or the one watched last, as [fromFurthest] asks. Watches at
     * or before [minWatchedAt] are ignored. A show marked caught up at that episode until after
     * [nowSec] gives none.
     */
    private fun nextUpSeed(
        fromFurthest: Boolean, minWatchedAt: Long, snapshot: Snapshot, nowSec: Long, catalogId: String,
        imdbId: String?, tmdbId: Int?, episodes: Map<Int, Map<Int, Long>>
    ): TraktNextUpSeed? {
        // Scans every season and episode above 0 watched after minWatchedAt. Example: {1: {1: 100,
        // 2: 200}, 2: {1: 150}} gives S2E1 in furthest mode and S1E2 otherwise. The seed's time is
        // the latest watch found, 200 in both cases, not the picked episode's time.
        var season = 0
        var episode = 0
        var watchedAt = 0L
        var latest = 0L
        for ((s, byEpisode) in episodes) {
            if (s <= 0) continue
            for ((e, at) in byEpisode) {
                if (e <= 0 || at <= minWatchedAt) continue
                latest = maxOf(latest, at)
                val better = if (fromFurthest) {
                    s > season || (s == season && e > episode)
                } else {
                    at > watchedAt
                }
                if (better) {
                    season = s
                    episode = e
                    watchedAt = at
                }
            }
        }
        if (season <= 0) return null
        // Caught-up markers are looked up as "<id>:<season>:<episode>" in lower case, for the
        // catalogue id, the imdb id and "tmdb:<id>".
        val markerKeys = listOfNotNull(catalogId, imdbId, tmdbId?.let { "tmdb:$it" })
            .map { "${it.trim().lowercase(Locale.ROOT)}:$season:$episode" }
        // A marker time after nowSec suppresses the seed until then; a missing marker counts as 0.
        if (markerKeys.any { (snapshot.caughtUpShows[it] ?: 0L) > nowSec }) return null
        return TraktNextUpSeed(catalogId, imdbId, tmdbId, season, episode, latest)
    }

    companion object {
        /** Home rows per profile name, shown instantly while a fresh load runs. */
        val rowCacheByProfile = ConcurrentHashMap<String, List<BrowseRow>>()

        /** The key of the current add-on, layout and profile settings (see prefsSignature). */
        fun currentLoadKey(activity: AddonsBrowseActivity): String = activity.prefsSignature()

        /**
         * Case-insensitive; null or any other type is not series-like.
         */
        fun isSeriesLikeType(type: String?): Boolean =
            when (type?.lowercase(Locale.ROOT)) {
                "series", "tv", "anime" -> true
                else -> false
            }

        /**
         * Unreleased means the first year of the year text is after the current calendar year. In
         * "2019–2022" only the part before the last en dash is read. Text that does not parse, or
         * no year at all, counts as released.
         */
        fun isUnreleased(preview: MetaPreview): Boolean {
            val year = preview.year ?: return false
            val trimmed = year.trim()
            val startYear = trimmed.substringBeforeLast('\u2013', trimmed).trim().toIntOrNull() ?: return false
            return startYear > Year.now().value
        }

        /**
         * Canonical keys for one series: "s:i:<imdb>" and "s:t:<tmdb>" for ids resolved through
         * the metadata cache and tracking cache, with tmdb only when above 0. Example: imdb "tt1"
         * and tmdb 0 give just "s:i:tt1". When neither resolves, the one key is "s:raw:" plus the
         * id without its episode suffix, so the set is never empty.
         */
        fun watchKeys(tmdbId: Int?, seriesId: String, imdbId: String?): Set<String> {
            val detail = AddonMetaCache.get("series", seriesId)
            val (resolvedImdbId, resolvedTmdbId) = TraktSyncCache.resolveIds(
                tmdbId ?: detail?.tmdbId, seriesId, imdbId ?: detail?.imdbId
            )
            return buildSet {
                if (resolvedImdbId != null) add("s:i:".plus(resolvedImdbId))
                if (resolvedTmdbId != null && resolvedTmdbId > 0) add("s:t:$resolvedTmdbId")
                if (isEmpty()) add("s:raw:" + seriesId.stripSeriesEpisodeSuffix(true))
            }
        }

        /**
         * Resume and next-up cards of the same show share one "series:" key, which focus restore
         * uses; other cards have no key.
         */
        fun keyForItem(item: BrowseItem): String? = when (item) {
            is ResumeItem -> resumeKeyFor(item.entity)
            is NextUpEpisode -> "series:" + item.seriesId.stripSeriesEpisodeSuffix(true)
            else -> null
        }

        /**
         * Only a type equal to "series" in any case gets a "series:" key without the episode
         * suffix. Every other type, "movie" when none is stored, is keyed "movie:" plus the addon
         * id.
         */
        fun resumeKeyFor(entity: ResumePlaybackEntity): String {
            val type = entity.addonType ?: entity.contentType ?: "movie"
            val addonId = entity.addonId ?: entity.contentId.substringAfter("addon_").substringAfter('_')
            if (type.equals("series", ignoreCase = true)) {
                return "series:" + addonId.stripSeriesEpisodeSuffix(true)
            }
            return "movie:".plus(addonId)
        }

        /**
         * Non-blank text that parses to a number above 0 is shown with one decimal in the default
         * locale: "8" gives "8.0", "7.25" gives "7.3". Blank, non-numeric, zero or negative input
         * gives "".
         */
        fun formatRating(raw: String?): String {
            if (raw != null && raw.isNotBlank()) {
                val value = raw.toDoubleOrNull()
                if (value != null && !(value <= 0.0)) {
                    return String.format("%.1f", value)
                }
            }
            return ""
        }

        /** True when [page] is [view] or one of its ancestors. */
        fun isDescendantOf(view: View?, page: View): Boolean {
            // Walks up the parent chain from view and stops at the first parent that is not a
            // View, such as the window root.
            var current: View? = view
            while (current != null) {
                if (current === page) return true
                current = current.parent as? View
            }
            return false
        }
    }
}
