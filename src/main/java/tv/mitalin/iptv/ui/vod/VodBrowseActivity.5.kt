package tv.mitalin.iptv.ui.vod

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import browse.GridAdapter
import browse.MetaCache
import browse.PreviewBinder
import coil.request.Disposable
import j.k
import kotlinx.coroutines.Job
import rows.CardRow
import rows.MetaCard
import rows.ResumeCard
import rows.RowsAdapter
import rows.SeeAllCard
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.CatalogCursor
import tv.mitalin.iptv.data.CatalogueManager
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.StalkerCatalog
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream
import java.util.concurrent.CancellationException

/**
 * Screen that browses one playlist's movies or series as rows of cards. A full-width grid, paging
 * state and a preview area sit alongside the rows.
 */
class VodBrowseActivity : k() {
    lateinit var headerTitle: TextView
    lateinit var headerSubtitle: TextView
    lateinit var layoutStore: AddonLayoutStore
    lateinit var catalogueManager: CatalogueManager
    lateinit var db: AppDatabase
    var isLoading = false
    var selectedCategoryId: String? = null
    var selectedCategoryName: String? = null
    var focusIndex = 0
    var posterLoad: Disposable? = null
    var backdropLoad: Disposable? = null
    lateinit var previewBinder: PreviewBinder
    var loadJob: Job? = null
    var gridShown = false
    var started = false
    var pageCursor: CatalogCursor? = null
    var activePlaylistId = 0L
    var pageIndex = 0
    lateinit var previewBackdrop: ImageView
    lateinit var previewLogo: ImageView
    lateinit var previewTitle: TextView
    lateinit var previewMeta: TextView
    lateinit var previewPlot: TextView
    lateinit var previewGenres: TextView
    lateinit var previewCast: TextView
    var pageLoading = false
    lateinit var rowsList: RecyclerView
    lateinit var rowsAdapter: RowsAdapter
    lateinit var rowsContainer: LinearLayout
    lateinit var gridList: RecyclerView
    lateinit var gridAdapter: GridAdapter
    lateinit var gridContainer: LinearLayout
    var mode = "movies"
    var currentRows: List<CardRow> = emptyList()
    var playlists: List<PlaylistEntity> = emptyList()

    @Volatile
    var vodsById: Map<Int, VodStream> = emptyMap()

    @Volatile
    var seriesById: Map<Int, SeriesItem> = emptyMap()
    var pageItems: List<Any> = emptyList()

    /**
     * Builds the browse rows of one playlist for [requestedMode] ("series" or movies),
     * filling the catalogue cache from the server when it is empty, and puts the
     * continue-watching rows first. [onError] is called when a fetch or a save fails.
     */
    suspend fun buildRows(requestedMode: String, playlistId: Long, onError: () -> Unit): List<CardRow> {
        val rows = ArrayList<CardRow>()
        // With no playlist or a profile that may not use it, the result is fully empty. Not even
        // continue-watching rows are built.
        if (playlistId <= 0L || !ProfileRepository(this).canUsePlaylist(playlistId)) {
            return rows
        }
        // The in-memory playlist list is checked before the database, so a playlist missing from
        // it can still be found by id.
        val playlist = playlists.firstOrNull { it.id == playlistId }
            ?: db.playlistDao().getById(playlistId)
        // Portal playlists (type 3) are built by their own loader.
        if (playlist != null && playlist.type == 3) {
            // This path returns before the paging state is reset and before any continue-watching
            // rows are added here.
            return loadPortalRows(requestedMode, playlist, onError)
        }
        // Paging state from an earlier build is dropped so a new build starts from the first page.
        pageCursor = null
        pageItems = emptyList()
        pageIndex = 0
        if (requestedMode != "series") {
            var streams: List<VodStream> = catalogueManager.cachedVodStreams(playlistId) ?: emptyList()
            val cachedCategories: List<Category> = catalogueManager.cachedVodCategories(playlistId) ?: emptyList()
            var categories = cachedCategories
            if (cachedCategories.isEmpty() && playlist != null) {
                val client = clientFor(playlist)
                // runCatching would also catch coroutine cancellation, so it is rethrown.
                // Otherwise a cancelled load would carry on as if it were a fetch error. A missing
                // client yields no categories without calling onError.
                val fetched = runCatching { client?.fetchVodCategories() ?: emptyList() }.getOrElse {
                    if (it is CancellationException) throw it
                    onError()
                    emptyList()
                }
                if (fetched.isNotEmpty()) {
                    // Categories are cached only when the server returned some. An empty answer
                    // leaves the cache empty, so the next build asks again.
                    catalogueManager.saveVodCategories(playlistId, fetched, true)
                    categories = fetched
                }
            }
            if (streams.isEmpty() && playlist != null) {
                val client = clientFor(playlist)
                if (client != null) {
                    var failed = false
                    // A null category asks the server for the full list.
                    var fetched: List<VodStream> = runCatching { client.fetchVodStreams(null) }.getOrElse {
                        if (it is CancellationException) throw it
                        failed = true
                        emptyList()
                    }
                    // When the full list comes back empty, ask for each category on its own.
                    if (fetched.isEmpty() && categories.isNotEmpty()) {
                        // The error from the full fetch is forgiven once the per-category pass
                        // runs. A failure in any single category marks the whole pass failed, so a
                        // partial list is never cached.
                        failed = false
                        val collected = ArrayList<VodStream>()
                        for (category in categories) {
                            collected += runCatching { client.fetchVodStreams(category.categoryId) }.getOrElse {
                                if (it is CancellationException) throw it
                                failed = true
                                emptyList()
                            }
                        }
                        fetched = collected
                    }
                    if (failed) {
                        onError()
                    }
                    if (!failed && fetched.isNotEmpty()) {
                        // distinctBy keeps the first stream per vodId. A stream returned by
                        // several categories is saved once.
                        if (!catalogueManager.saveVodStreams(playlistId, fetched.distinctBy { it.vodId })) {
                            onError()
                        }
                        // The list is re-read from the cache even when the save failed, so rows
                        // always reflect what was actually stored.
                        streams = catalogueManager.cachedVodStreams(playlistId) ?: emptyList()
                    }
                }
            }
            // The continue-watching filter below reads this map to hide entries whose movie is no
            // longer in the catalogue.
            vodsById = streams.associateBy { it.vodId }
            // Streams whose category is unknown get a placeholder group.
            if (categories.isEmpty() && streams.isNotEmpty()) {
                categories = streams.map { it.categoryId }.distinct().map { Category(it, "Group $it") }
            } else if (streams.isNotEmpty()) {
                val byId = categories.associateBy { it.categoryId }
                // Known categories keep their server order, and unknown ids from streams follow in
                // first-seen order. Example: categories [1, 2] with stream categories [2, 5, 1, 5]
                // give [1, 2, 5], and 5 is named "Group 5".
                categories = (categories.map { it.categoryId } + streams.map { it.categoryId })
                    .distinct()
                    .map { byId[it] ?: Category(it, "Group $it") }
            }
            val policy = ParentalControl(this).currentPolicy()
            val savedOrder = GroupOrderStore(this).savedOrder("vod", playlistId)
            // Parental blocks are keyed as "vod:<playlistId>:<categoryId>".
            var visible: List<Category> = categories.filter { !policy.blocks("vod:$playlistId:${it.categoryId}") }
            if (savedOrder.isNotEmpty()) {
                val position = savedOrder.withIndex().associate { it.value to it.index }
                // sortedBy is stable, so categories absent from the saved order go last and keep
                // their relative order. Example: saved [7, 3] with visible [3, 9, 7] gives [7, 3,
                // 9].
                visible = visible.sortedBy { position[it.categoryId] ?: Int.MAX_VALUE }
            }
            for (category in visible) {
                val inCategory: List<VodStream> =
                    catalogueManager.vodStreamsInCategory(category.categoryId, playlistId) ?: emptyList()
                if (inCategory.isNotEmpty()) {
                    val cards = ArrayList<Any>()
                    cards.addAll(
                        inCategory.take(20).map { stream ->
                            val detail = MetaCache.cachedVodDetail(playlistId, stream.vodId, stream.name)
                            val genre = detail?.genre ?: stream.genre
                            val cast = detail?.cast ?: stream.cast
                            val director = detail?.director ?: stream.director
                            // When a cached detail exists its runtime wins even if it is zero; the
                            // stream's value is not used as a fallback.
                            val runtimeSecs = if (detail != null) detail.runtimeSecs else stream.runtimeSecs
                            // Comma lists are split, trimmed and emptied of blanks. "Drama,
                            // ,Crime" becomes ["Drama", "Crime"]. Runtime uses integer minutes:
                            // 5400 s gives "90m", 59 s gives "0m", and 0 or less gives no runtime.
                            val preview = MetaPreview(
                                stream.vodId.toString(),
                                "movie",
                                stream.name,
                                stream.posterUrl,
                                detail?.backdropUrl ?: stream.backdropUrl,
                                detail?.logoUrl ?: stream.logoUrl,
                                detail?.synopsis ?: stream.synopsis,
                                (detail?.year ?: stream.year)?.toString(),
                                rating = detail?.rating ?: stream.rating,
                                genres = genre?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                cast = cast?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                director = director?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                runtime = if (runtimeSecs > 0) "${runtimeSecs / 60}m" else null,
                            )
                            MetaCard(preview)
                        },
                    )
                    // Only the first 20 items become cards. With 35 items the row holds 20 cards
                    // plus a see-all card carrying the count 35.
                    if (inCategory.size > 20) {
                        cards.add(SeeAllCard(category.categoryId, category.categoryName, inCategory.size, false))
                    }
                    rows.add(CardRow("vod_cat_${category.categoryId}", category.categoryName, cards))
                }
            }
        } else {
            var items: List<SeriesItem> = catalogueManager.cachedSeries(playlistId) ?: emptyList()
            val cachedCategories: List<Category> = catalogueManager.cachedSeriesCategories(playlistId) ?: emptyList()
            var categories = cachedCategories
            if (cachedCategories.isEmpty() && playlist != null) {
                val client = clientFor(playlist)
                val fetched = runCatching { client?.fetchSeriesCategories() ?: emptyList() }.getOrElse {
                    if (it is CancellationException) throw it
                    onError()
                    emptyList()
                }
                if (fetched.isNotEmpty()) {
                    catalogueManager.saveSeriesCategories(playlistId, fetched, true)
                    categories = fetched
                }
            }
            if (items.isEmpty() && playlist != null) {
                val client = clientFor(playlist)
                if (client != null) {
                    var failed = false
                    var fetched: List<SeriesItem> = runCatching { client.fetchSeries(null) }.getOrElse {
                        if (it is CancellationException) throw it
                        failed = true
                        emptyList()
                    }
                    // When the full list comes back empty, ask for each category on its own.
                    if (fetched.isEmpty() && categories.isNotEmpty()) {
                        failed = false
                        val collected = ArrayList<SeriesItem>()
                        for (category in categories) {
                            collected += runCatching { client.fetchSeries(category.categoryId) }.getOrElse {
                                if (it is CancellationException) throw it
                                failed = true
                                emptyList()
                            }
                        }
                        fetched = collected
                    }
                    if (failed) {
                        onError()
                    }
                    if (!failed && fetched.isNotEmpty()) {
                        if (!catalogueManager.saveSeries(playlistId, fetched.distinctBy { it.seriesId })) {
                            onError()
                        }
                        items = catalogueManager.cachedSeries(playlistId) ?: emptyList()
                    }
                }
            }
            seriesById = items.associateBy { it.seriesId }
            // Series whose category is unknown get a placeholder group.
            if (categories.isEmpty() && items.isNotEmpty()) {
                categories = items.map { it.categoryId }.distinct().map { Category(it, "Group $it") }
            } else if (items.isNotEmpty()) {
                val byId = categories.associateBy { it.categoryId }
                categories = (categories.map { it.categoryId } + items.map { it.categoryId })
                    .distinct()
                    .map { byId[it] ?: Category(it, "Group $it") }
            }
            val policy = ParentalControl(this).currentPolicy()
            val savedOrder = GroupOrderStore(this).savedOrder("series", playlistId)
            var visible: List<Category> = categories.filter { !policy.blocks("series:$playlistId:${it.categoryId}") }
            if (savedOrder.isNotEmpty()) {
                val position = savedOrder.withIndex().associate { it.value to it.index }
                visible = visible.sortedBy { position[it.categoryId] ?: Int.MAX_VALUE }
            }
            for (category in visible) {
                val inCategory: List<SeriesItem> =
                    catalogueManager.seriesInCategory(category.categoryId, playlistId) ?: emptyList()
                if (inCategory.isNotEmpty()) {
                    val cards = ArrayList<Any>()
                    cards.addAll(
                        inCategory.take(20).map { item ->
                            val info = MetaCache.cachedSeriesInfo(playlistId, item.seriesId, item.name)
                            val genre = info?.genre ?: item.genre
                            val cast = info?.cast ?: item.cast
                            val director = info?.director ?: item.director
                            // Series runtime is already in minutes, so it is shown without
                            // division.
                            val runtime = if (info != null) info.runtime else item.runtime
                            val preview = MetaPreview(
                                item.seriesId.toString(),
                                "series",
                                item.name,
                                item.posterUrl,
                                info?.backdropUrl ?: item.backdropUrl,
                                info?.logoUrl ?: item.logoUrl,
                                info?.plot ?: item.plot,
                                (info?.year ?: item.year)?.toString(),
                                rating = info?.rating ?: item.rating,
                                genres = genre?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                cast = cast?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                director = director?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() },
                                runtime = if (runtime > 0) "${runtime}m" else null,
                            )
                            MetaCard(preview)
                        },
                    )
                    if (inCategory.size > 20) {
                        cards.add(SeeAllCard(category.categoryId, category.categoryName, inCategory.size, true))
                    }
                    rows.add(CardRow("series_cat_${category.categoryId}", category.categoryName, cards))
                }
            }
        }
        // Movie entries that still carry episode data are cleared and written back.
        val entries = db.resumeDao().getAll().map { stored ->
            val addonId = stored.addonId
            if (addonId != null && addonId.startsWith("vod:") &&
                (stored.season != null || stored.episodeNum != null)
            ) {
                val fixed = stored.copy(
                    season = null,
                    episodeNum = null,
                    episodeTitle = null,
                    contentType = "movie",
                    mediaType = "movie",
                    seriesId = null,
                )
                // Writing back inside the read makes the correction persist. Later builds find no
                // episode fields and skip the upsert.
                db.resumeDao().upsert(fixed)
                fixed
            } else {
                stored
            }
        }
        val continueRows: List<CardRow> = if (requestedMode == "series") {
            val matching = entries.filter { entity ->
                if (!isSeriesEntity(entity)) return@filter false
                // Both zero marks a "next up" entry that has not been started yet.
                val isNextUp = entity.positionMs == 0L && entity.durationMs == 0L
                // Entries with position and duration both at most 1 ms count as never played. The
                // only exception is the 0/0 next-up entry, which is then kept only when next-up
                // display is on.
                if (entity.positionMs <= 1L && entity.durationMs <= 1L && !isNextUp) return@filter false
                if (isNextUp && !layoutStore.showNextUpInCw) return@filter false
                val addonId = entity.addonId
                if (addonId != null && addonId.startsWith("stalker:")) {
                    // Portal entries carry "stalker:<playlistId>:…". They must belong to this
                    // playlist and still be present in the portal cache.
                    val owner = addonId.removePrefix("stalker:").substringBefore(':').toLongOrNull()
                    owner == playlistId && StalkerCatalog.findCachedItem(this, entity.contentId) != null
                } else {
                    // An entry without a readable owner is treated as belonging to the current
                    // playlist.
                    val owner = addonId?.removePrefix("series:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                    if (owner != playlistId) return@filter false
                    // The id is read from "series:<playlist>:<seriesId>" first. Otherwise it comes
                    // from a content id such as "vod_series_12_345:1:2", which gives 345, or from
                    // "series_345_…".
                    val seriesId = addonId?.removePrefix("series:")?.split(":")?.getOrNull(1)?.toIntOrNull()
                        ?: entity.contentId.removePrefix("vod_series_").substringAfter('_').substringBefore(':')
                            .toIntOrNull()
                        ?: entity.contentId.removePrefix("series_").substringBefore('_').toIntOrNull()
                    seriesId != null && seriesById.containsKey(seriesId)
                }
            }
            // getSeriesKey keeps one card per series: the first matching entry in the order
            // returned by getAll.
            seriesContinueWatchingRows(matching.distinctBy { getSeriesKey(it) })
        } else {
            val matching = entries.filter { entity ->
                if (!isMovieEntity(entity) || entity.positionMs <= 1L && entity.durationMs <= 1L) {
                    return@filter false
                }
                val addonId = entity.addonId
                if (addonId != null && addonId.startsWith("stalker:")) {
                    val owner = addonId.removePrefix("stalker:").substringBefore(':').toLongOrNull()
                    owner == playlistId && StalkerCatalog.findCachedItem(this, entity.contentId) != null
                } else {
                    val owner = addonId?.removePrefix("vod:")?.substringBefore(':')?.toLongOrNull() ?: playlistId
                    if (owner != playlistId) return@filter false
                    // For "vod:4:123" the id after the owner gives 123. Otherwise it falls back to
                    // "vod_movie_<x>_<id>" or "vod_<id>".
                    val vodId = addonId?.removePrefix("vod:")?.substringAfter(':')?.toIntOrNull()
                        ?: entity.contentId.removePrefix("vod_movie_").substringAfter('_').toIntOrNull()
                        ?: entity.contentId.removePrefix("vod_").toIntOrNull()
                    vodId != null && vodsById.containsKey(vodId)
                }
            }
            // Finished items are removed after matching, so a playlist whose entries are all
            // finished shows no row.
            val cards = matching.map { ResumeCard(it) }.filter { !it.isFinished }
            if (layoutStore.continueWatchingEnabled && cards.isNotEmpty()) {
                listOf(CardRow("continue_watching", "Continue Watching", cards))
            } else {
                emptyList()
            }
        }
        if (continueRows.isNotEmpty()) {
            // Continue-watching rows always go above every category row.
            rows.addAll(0, continueRows)
        }
        return rows
    }
}
