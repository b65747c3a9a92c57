/*
 * Builds the addon home screen for one profile and publishes it as rows on the activity's home
 * adapter. invoke reads the profile's saved catalog order and disabled catalogs, styles the
 * adapter, and loads resume state and catalogue entries. It then filters and orders the entries,
 * works out which next-up episodes to show, and fetches only the catalogs it cannot reuse from
 * memory. Results pass through refreshHome, which can run several times per load: after the first
 * fetch, after each failed catalog is retried, and once at the end. State is shared through
 * activity fields such as homeRows, itemsByKey, nextUpEpisodes, pendingKey and hasLoadedRows. Only
 * a call with finished set shows the empty state or records pendingKey.
 */
package app.addon.ui

import android.content.Context
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.tracking.TraktSyncCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonCollection
import tv.mitalin.iptv.addon.AddonCollectionsStore
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.AddonUrlRules
import tv.mitalin.iptv.addon.CatalogOrderMerger
import tv.mitalin.iptv.addon.CustomPosterResolver
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.OrderableCatalog
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

/** Loads the addon home rows for [AddonsBrowseActivity]. */
class AddonsHomeLoader(
    private val activity: AddonsBrowseActivity,
    private val refreshing: Boolean,
    private val cacheOnly: Boolean,
) {
    /**
     * Database reads, row loading and catalog fetching run on Dispatchers.IO, while activity
     * fields and adapter settings are changed on the calling context; scope is passed through to
     * the catalog fetch and retry calls.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val sp = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        // The elvis fallback covers a stored null as well as a missing key, so the label is never
        // null.
        val lbl = sp.getString("active_profile", "Default") ?: "Default"
        val pso = ProfileSourceOrderStore(activity)
        val catOrder = pso.loadList(lbl, "addon_catalog_order")
        val disabledCats = pso.loadList(lbl, "addon_disabled_catalogs")
        // The layout value is replaced only when the profile has a stored value or a non-empty
        // list; an absent setting leaves the layout's own value, while a stored empty list clears
        // it.
        if (pso.hasStoredValue(lbl, "addon_catalog_order") || catOrder.isNotEmpty()) {
            activity.layout.catalogOrder = catOrder
        }
        if (pso.hasStoredValue(lbl, "addon_disabled_catalogs") || disabledCats.isNotEmpty()) {
            activity.layout.disabledCatalogs = disabledCats.toSet()
        }
        val currentKey = AddonsBrowseActivity.currentLoadKey(activity)
        // Memory reuse needs a refresh, rows already shown, and a pendingKey equal to the current
        // load key; refreshHome sets pendingKey only when a load finishes.
        val hasMemoryRows = refreshing && activity.hasLoadedRows && activity.pendingKey == currentKey
        // When the addon store has no addons installed yet, defaults may still be seeding.
        // Wait for them for at most 2.5 seconds.
        if (!hasMemoryRows && !activity.store.defaultsSeeded && activity.store.installedUrls().isEmpty()) {
            // withTimeoutOrNull returns null instead of throwing on timeout, so loading goes on
            // with whatever addons are installed by then.
            withTimeoutOrNull(2500L) {
                activity.store.awaitDefaultsSeeded()
            }
        }

        activity.homeAdapter.setCardWidth(activity.layout.posterCardWidthDp)
        activity.homeAdapter.setShowTitles(activity.layout.posterLabelsEnabled)
        activity.homeAdapter.setCardGap(activity.layout.posterCardCornerRadiusDp)
        activity.homeAdapter.setCardsEnabled(activity.layout.rgb565Enabled)
        val fastHorizontalNavigationEnabled = activity.layout.fastHorizontalNavigationEnabled
        val smoothBringIntoViewEnabled = activity.layout.smoothBringIntoViewEnabled
        activity.homeAdapter.instantScroll = fastHorizontalNavigationEnabled
        activity.homeAdapter.smoothScroll = smoothBringIntoViewEnabled
        activity.homeAdapter.setLandscapePosters(
            activity.layout.modernLandscapePostersEnabled,
            activity.layout.alwaysShowLandscapeClearlogo
        )
        activity.homeAdapter.setCardDepth(
            activity.layout.cardDepthEnabled,
            activity.layout.cardDepthEdgeStrength,
            activity.layout.cardDepthSheenStrength,
            activity.layout.cardDepthEdgeCoverage
        )

        // Load resume entries together with the watched state
        val resumeDao = AppDatabase.getInstance(activity).resumeDao()
        // Set through the callback inside loadResumeState; it later becomes part of the next-up
        // request key, so changed resume data forces a new next-up load.
        var resumeSignature = ""
        val (resumeState, hiddenIds) = withContext(Dispatchers.IO) {
            activity.loadResumeState(resumeDao, lbl) { resumeSignature = it }
        }
        val (resumeItems, watchedIds, extraMap) = resumeState
        activity.hiddenIds = hiddenIds
        activity.watchedIds = watchedIds
        activity.extraMap = extraMap

        // Reuse the catalogue entries from memory when the shown rows are still current.
        var entries: List<AddonRepository.CatalogueEntry> = if (hasMemoryRows && activity.homeRows.isNotEmpty()) {
            activity.homeRows
        } else {
            // hasMemoryRows is true here only when homeRows is empty, so the loader is told it is
            // on the reuse path.
            val loadedRows = withContext(Dispatchers.IO) {
                activity.loadRowItems(hasMemoryRows)
            }
            activity.homeRows = loadedRows
            loadedRows
        }

        // Keys are normalized on both sides so a disabled entry matches however its key was
        // written.
        val disabled = activity.layout.disabledCatalogs.map { CatalogOrderMerger.normalizeCatalogKey(it) }.toSet()
        if (disabled.isNotEmpty()) {
            entries = entries.filter { !disabled.contains(CatalogOrderMerger.normalizeCatalogKey(it.key)) }
        }
        val catalogOrder = activity.layout.catalogOrder
        // Without a saved order the entries keep their load order. mergeOrder returns keys, and
        // mapNotNull drops any key with no matching entry, such as a saved key for a catalog that
        // is no longer loaded.
        if (catalogOrder.isNotEmpty()) {
            val orderables = entries.map {
                // Each catalog is paired with its canonical addon URL, or the raw URL when
                // canonicalizeUrl returns null.
                OrderableCatalog(it.key, activity.store.canonicalizeUrl(it.addonUrl) ?: it.addonUrl)
            }
            val merged = CatalogOrderMerger.mergeOrder(catalogOrder, orderables)
            // If two entries normalize to the same key, associateBy keeps the last one.
            val byKey = entries.associateBy { CatalogOrderMerger.normalizeCatalogKey(it.key) }
            entries = merged.mapNotNull { byKey[CatalogOrderMerger.normalizeCatalogKey(it)] }
        }
        val disabledForCollections =
            activity.layout.disabledCatalogs.map { CatalogOrderMerger.normalizeCatalogKey(it) }.toSet()
        // Collections with no safe folders are dropped, since they would give an empty row. A
        // collection can be disabled under its "collection_<id>" key.
        val collections = AddonCollectionsStore(activity).getForProfile(lbl).filter {
            it.safeFolders.isNotEmpty() &&
                !disabledForCollections.contains(CatalogOrderMerger.normalizeCatalogKey("collection_" + it.id))
        }

        // Addon ids of everything in continue watching, without the ":season:episode" suffix
        val resumeSeriesIds = resumeItems.mapNotNull { item ->
            val entity = item.entity
            val addonId = entity.addonId?.takeUnless { it.isBlank() }
                ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_")
            // The regex strips a trailing season and episode, so "tt123:2:5" becomes "tt123"; an
            // id that ends up blank is skipped.
            Pattern.compile(":\\d+:\\d+$").matcher(addonId).replaceAll("").takeUnless { it.isBlank() }
        }.toSet()

        // Keys of the series in continue watching, by IMDb id, TMDB id and raw id
        val seriesKeys = buildSet {
            for (item in resumeItems) {
                val entity = item.entity
                // The type falls back from addonType to contentType, and then to "movie" when
                // there is no season or "series" when there is.
                val type = entity.addonType ?: entity.contentType ?: if (entity.season == null) "movie" else "series"
                if (!AddonsBrowseActivity.isSeriesLikeType(type)) continue
                val addonId = entity.addonId?.takeUnless { it.isBlank() }
                    ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_")
                val seriesId = Pattern.compile(":\\d+:\\d+$").matcher(addonId).replaceAll("")
                if (seriesId.isBlank()) continue
                val detail = AddonMetaCache.get(type, seriesId)
                // Each series is added in up to three forms, "s:i:<imdb>", "s:t:<tmdb>" (only for
                // a positive TMDB id) and "s:raw:<id>", so the next-up filter can match whichever
                // id an episode resolves to.
                val (imdbId, tmdbId) = TraktSyncCache.resolveIds(detail?.tmdbId, seriesId, detail?.imdbId)
                if (imdbId != null) add("s:i:$imdbId")
                if (tmdbId != null && tmdbId > 0) add("s:t:$tmdbId")
                add("s:raw:$seriesId")
            }
        }

        // Resume artwork is loaded only on a full load, and any earlier artwork job is cancelled
        // first so only one runs.
        if (!cacheOnly) {
            activity.resumeArtJob?.cancel()
            // At most the first 30 resume items get artwork.
            val recent = resumeItems.take(30)
            val wide = activity.layout.continueWatchingCardStyle == "wide"
            if (recent.isNotEmpty()) {
                activity.resumeArtJob = activity.lifecycleScope.launch(Dispatchers.IO) {
                    activity.loadResumeArtwork(recent, wide, resumeDao, lbl)
                }
            }
        }

        val syncStamp = TraktSyncCache.version.get()
        // Next-up is reloaded when it is enabled and either this is a full load, or the Trakt sync
        // version, the profile or the stored episode list has changed since the last next-up load.
        val refreshNextUp = activity.layout.showNextUpInCw && (!cacheOnly || activity.nextUpSyncStamp != syncStamp ||
            activity.nextUpProfile != lbl || activity.nextUpEpisodes.isEmpty())
        // Turning next-up off cancels any running next-up job and clears the stored episodes.
        val nextUpCandidates: List<NextUpEpisode> = if (!activity.layout.showNextUpInCw) {
            activity.nextUpJob?.cancel()
            activity.nextUpEpisodes = emptyList()
            emptyList()
        } else {
            // An episode is dropped when its series is already in continue watching, matched by
            // addon id, IMDb id, TMDB id or raw id, or when the show is hidden for this profile.
            activity.nextUpEpisodes.filter { episode ->
                if (resumeSeriesIds.contains(episode.seriesId)) return@filter false
                val seriesId = episode.seriesId
                val detail = AddonMetaCache.get("series", seriesId)
                val (imdbId, tmdbId) = TraktSyncCache.resolveIds(detail?.tmdbId, seriesId, detail?.imdbId)
                if (imdbId != null && seriesKeys.contains("s:i:$imdbId")) return@filter false
                if (tmdbId != null && seriesKeys.contains("s:t:$tmdbId")) return@filter false
                !seriesKeys.contains("s:raw:$seriesId") &&
                    !TraktSyncCache.isShowHidden(activity, lbl, seriesId, imdbId, tmdbId)
            }
        }
        // Checked after the IO-bound steps, so nothing more is done for an activity that is
        // closing.
        if (activity.isFinishing) return

        val nextUp: List<NextUpEpisode> = if (activity.layout.showNextUpInCw) {
            // Unaired episodes survive only when showUnairedNextUp is on.
            nextUpCandidates.filter { it.hasAired || activity.layout.showUnairedNextUp }
        } else {
            emptyList()
        }
        val now = System.currentTimeMillis()
        val airedNextUp = nextUp.filter { it.hasAired }.sortedWith(RecencyKey(now, 0))
        // Upcoming episodes are sorted by release time, earliest first; an episode with no release
        // time sorts last through Long.MAX_VALUE.
        val upcomingNextUp = nextUp.filter { !it.hasAired }.sortedWith(compareBy { it.releaseEpochMs ?: Long.MAX_VALUE })

        val parentalControl = ParentalControl(activity)
        val policy = parentalControl.activePolicy()
        val hideUnreleasedContent = activity.layout.hideUnreleasedContent
        val posterPattern = activity.layout.customPosterUrlPattern
        // loaded and missing are concurrent collections because retries later write to loaded from
        // several launched coroutines.
        val missing = ConcurrentHashMap.newKeySet<String>()
        val shownRows = activity.homeAdapter.rows.associateBy { it.key }
        val loaded = ConcurrentHashMap<String, List<CatalogItem>>()
        val failed = ArrayList<AddonRepository.CatalogueEntry>()
        val toFetch = ArrayList<AddonRepository.CatalogueEntry>()
        // On the reuse path a catalog takes its items from itemsByKey, or else from the
        // CatalogItems of the row on screen, and only entries with nothing cached are fetched. For
        // example, 10 entries with 8 cached leave 2 in toFetch.
        for (entry in entries) {
            if (hasMemoryRows) {
                val cached = activity.itemsByKey[entry.key]
                    ?: shownRows[entry.key]?.items?.filterIsInstance<CatalogItem>()
                    ?: emptyList()
                if (cached.isNotEmpty()) {
                    loaded[entry.key] = cached
                    continue
                }
            }
            toFetch.add(entry)
        }
        if (toFetch.isNotEmpty()) {
            withContext(Dispatchers.IO) {
                activity.fetchCatalogs(
                    toFetch, loaded, failed, missing, scope, policy, parentalControl,
                    hideUnreleasedContent, posterPattern, watchedIds, extraMap
                )
            }
        }
        // First publish; it counts as finished only when no catalog failed.
        refreshHome(
            activity, resumeItems, nextUp, airedNextUp, upcomingNextUp, collections, entries, loaded,
            hasMemoryRows, lbl, now, watchedIds, extraMap, failed.isEmpty()
        )

        // The request key joins the profile, sync version, next-up settings, today's date, the
        // resume signature and the sorted resume ids. A new day or changed resume data gives a new
        // key, and sorting keeps the key independent of set order.
        if (refreshNextUp) {
            val today = LocalDate.now().toString()
            val nextUpFromFurthestEpisode = activity.layout.nextUpFromFurthestEpisode
            val showUnairedNextUp = activity.layout.showUnairedNextUp
            val requestKey = "$lbl|$syncStamp|$nextUpFromFurthestEpisode|$showUnairedNextUp|$today|$resumeSignature|" +
                resumeSeriesIds.sorted().joinToString(",")
            val running = activity.nextUpJob
            // A job is launched only when none is active for this exact key and the key has not
            // already been loaded.
            if ((running == null || !running.isActive || activity.nextUpRequestKey != requestKey) &&
                activity.nextUpLoadedKey != requestKey
            ) {
                activity.nextUpJob?.cancel()
                activity.nextUpRequestKey = requestKey
                activity.nextUpJob = activity.lifecycleScope.launch {
                    activity.loadNextUp(syncStamp, lbl, requestKey, resumeSeriesIds, seriesKeys)
                }
            }
        }

        // Retry the catalogs that failed and refresh the rows as they arrive
        if (failed.isNotEmpty()) {
            // Each retry that completes republishes the rows, and the finished flag is set once
            // the count reaches the number of failures.
            var retried = 0
            // coroutineScope waits for every retry before the loading indicator is hidden and the
            // final refresh runs.
            coroutineScope {
                for (entry in failed) {
                    launch {
                        activity.retryCatalog(
                            entry, loaded, scope, policy, parentalControl, hideUnreleasedContent,
                            posterPattern, watchedIds, extraMap
                        )
                        retried++
                        refreshHome(
                            activity, resumeItems, nextUp, airedNextUp, upcomingNextUp, collections, entries,
                            loaded, hasMemoryRows, lbl, now, watchedIds, extraMap, retried == failed.size
                        )
                    }
                }
            }
            activity.hideLoading()
            // The last publish always passes finished, so the empty state can appear even if some
            // retries gave no items.
            refreshHome(
                activity, resumeItems, nextUp, airedNextUp, upcomingNextUp, collections, entries, loaded,
                hasMemoryRows, lbl, now, watchedIds, extraMap, true
            )
        }

        // Catalogs reported missing are retried in a separate lifecycle job, and the previous
        // retry job is cancelled first; cache-only loads skip this.
        if (missing.isNotEmpty() && !cacheOnly) {
            val missingEntries = entries.filter { missing.contains(it.key) }
            activity.catalogRetryJob?.cancel()
            activity.catalogRetryJob = activity.lifecycleScope.launch {
                activity.retryMissingCatalogs(missingEntries)
            }
        }
    }

    companion object {
        /**
         * Turns previews into catalog items. A preview is dropped when the parental policy blocks
         * its type ("series", or "vod" for every other type) or its classification, or when it is
         * unreleased and hiding is on. The watched flag and extra value are looked up by its
         * "addon_<type>_<id>" key.
         */
        suspend fun filterPreviews(activity: AddonsBrowseActivity, parental: ParentalPolicy, parentalControl: ParentalControl, hideUnreleasedFlag: Boolean, profileLabel: String, watchedIds: Set<String>, extra: Map<String, String>, metas: List<MetaPreview>, forceRefresh: Boolean): List<CatalogItem> {
            return metas.mapNotNull { m0 ->
                val type = if (m0.type == "series") "series" else "vod"
                if (!parental.permits(type)) return@mapNotNull null
                if (!parentalControl.allows(m0.classification)) return@mapNotNull null
                if (hideUnreleasedFlag && AddonsBrowseActivity.isUnreleased(m0)) return@mapNotNull null
                val ik = "addon_${m0.type}_${m0.id}"
                var poster = m0.poster
                // A custom poster is looked up only for a non-blank profile label and only when
                // the current poster is missing or not a rotating URL. Only an id starting with
                // "tt" is passed, and the original poster is kept when the resolver gives null.
                if (!profileLabel.isBlank()) {
                    val current = m0.poster
                    if (current == null || !AddonUrlRules.isRotatingPosterUrl(current)) {
                        poster = CustomPosterResolver.resolve(
                            profileLabel,
                            m0.id.takeIf { id -> id.startsWith("tt") },
                            m0.type,
                            m0.name
                        ) ?: m0.poster
                    }
                }
                // The cached rating wins when the cache returns one, otherwise the preview's own
                // rating is used.
                var rating = AddonMetaCache.rememberPreviewRating(
                    m0.type, m0.id, m0.imdbRating, forceRefresh
                ) ?: m0.imdbRating
                // A copy is made only when the poster or rating changed; otherwise the original
                // preview instance is kept.
                val updated = m0.copy(
                    poster = poster,
                    imdbRating = rating
                ).takeIf { it.poster != m0.poster || it.imdbRating != m0.imdbRating } ?: m0
                CatalogItem(updated, ik in watchedIds, extra[ik])
            }
        }

        // Builds the home rows from continue watching, collections and the loaded catalogs
        // and hands them to the home adapter.
        fun refreshHome(
            activity: AddonsBrowseActivity,
            resumeItems: List<ResumeItem>,
            nextUp: List<NextUpEpisode>,
            airedNextUp: List<NextUpEpisode>,
            upcomingNextUp: List<NextUpEpisode>,
            collections: List<AddonCollection>,
            catalogNavigator: List<AddonRepository.CatalogueEntry>,
            catalogCache: ConcurrentHashMap<String, List<CatalogItem>>,
            forceRefresh: Boolean,
            profileLabel: String,
            now: Long,
            watchedIds: Set<String>,
            extra: Map<String, String>,
            finished: Boolean
        ) {
            // Intermediate retries can finish after the activity has closed, so this guard stops
            // writes to its views.
            if (activity.isFinishing || activity.isDestroyed) return
            val rows = mutableListOf<BrowseRow>()

            if (activity.layout.continueWatchingEnabled && (resumeItems.isNotEmpty() || nextUp.isNotEmpty())) {
                // In split_upcoming mode, resume items and aired next-up episodes share one
                // recency-sorted row, and unaired episodes get their own "up_next" row. Otherwise
                // the unaired episodes are appended, unsorted by recency, after the sorted items
                // in the single row.
                if (activity.layout.continueWatchingSortMode == "split_upcoming") {
                    val cwItems = (resumeItems + airedNextUp).sortedWith(RecencyKey(now, 1))
                    if (cwItems.isNotEmpty()) {
                        rows += BrowseRow("continue_watching", activity.getString(R.string.row_continue_watching), cwItems)
                    }
                    if (upcomingNextUp.isNotEmpty()) rows += BrowseRow("up_next", "Upcoming", upcomingNextUp)
                } else {
                    val merged = (resumeItems + airedNextUp).sortedWith(RecencyKey(now, 1)) + upcomingNextUp
                    if (merged.isNotEmpty()) rows += BrowseRow("continue_watching", activity.getString(R.string.row_continue_watching), merged)
                }
            }

            // Build collection rows
            val collectionRows = collections.associateBy { "collection_${it.id}" }
                .mapValues { (_, c) ->
                    BrowseRow("collection_${c.id}", c.title, c.safeFolders.map { CollectionFolderItem(c, it) })
                }

            // Build catalog rows
            val catalogBuilt = LinkedHashMap<String, BrowseRow>()
            var col = mutableListOf<CatalogItem>()
            for (e in catalogNavigator) {
                // A catalog with no loaded items gets no row and leaves itemsByKey unchanged.
                var all = catalogCache[e.key] ?: emptyList()
                if (all.isEmpty()) continue
                col.addAll(all)
                activity.catalogueByKey[e.key] = e
                // On the reuse path, the longer of the shown and loaded lists is kept (the shown
                // list on a tie), and watched flags and extra values are re-derived from the
                // current data. For example, 40 shown and 20 loaded keeps the 40 shown items.
                if (forceRefresh && activity.itemsByKey.containsKey(e.key)) {
                    val shown = activity.itemsByKey[e.key] ?: emptyList()
                    val base = if (shown.size >= all.size) shown else all
                    all = base.map {
                        val ik = "addon_${it.preview.type}_${it.preview.id}"
                        it.copy(it.preview, ik in watchedIds, extra[ik])
                    }
                    activity.itemsByKey[e.key] = all
                } else {
                    // A freshly loaded catalog replaces the stored items and loses its stale mark.
                    activity.itemsByKey[e.key] = all
                    activity.staleCatalogs.remove(e.key)
                }
                // Apply catalog type suffix when enabled: "Name - Movies" / "Name - Series"
                var rowLabel = e.catalog.safeName
                if (activity.layout.catalogTypeSuffixEnabled) {
                    val suffix = when (e.catalog.type?.lowercase() ?: "") {
                        "movie" -> "Movies"
                        "series", "tv" -> "Series"
                        else -> null
                    }
                    if (suffix != null) rowLabel = "$rowLabel - $suffix"
                }
                var rowItems: List<BrowseItem> = all
                // Rows with 20 or more items are cut to 20 plus a see-all tile that carries the
                // full count. For example, 35 items give 20 cards and a tile with totalCount 35,
                // and exactly 20 items still get the tile.
                if (all.size >= 20) {
                    rowItems = all.take(20) + SeeAllCategory(categoryId = e.key, categoryName = rowLabel, totalCount = all.size)
                }
                catalogBuilt[e.key] = BrowseRow(e.key, rowLabel, rowItems)
            }

            val catalogOrder = activity.layout.catalogOrder
            val orderedKeys = HashSet<String>()
            for (key in catalogOrder) {
                orderedKeys.add(CatalogOrderMerger.normalizeCatalogKey(key))
            }
            val placed = LinkedHashSet<String>()
            // Catalog rows are inserted after collection rows, so a catalog whose normalized key
            // equals a collection's replaces that row.
            val rowsByKey = LinkedHashMap<String, BrowseRow>(collectionRows.size + catalogBuilt.size)
            for ((key, row) in collectionRows) rowsByKey[CatalogOrderMerger.normalizeCatalogKey(key)] = row
            for ((key, row) in catalogBuilt) rowsByKey[CatalogOrderMerger.normalizeCatalogKey(key)] = row

            // Pinned collections come first unless the saved order already places them
            for (c in collections) {
                val key = CatalogOrderMerger.normalizeCatalogKey("collection_${c.id}")
                // pinToTop is compared with true so a null flag counts as not pinned.
                if (c.pinToTop == true && !orderedKeys.contains(key)) {
                    val row = rowsByKey[key]
                    if (row != null) {
                        rows.add(row)
                        placed.add(key)
                    }
                }
            }

            // The canonical addon URL is passed to mergeOrder as each catalog's addon; a catalog
            // with no URL entry uses its own key.
            val addonUrls = LinkedHashMap<String, String>()
            for (e in catalogNavigator) {
                addonUrls[CatalogOrderMerger.normalizeCatalogKey(e.key)] =
                    activity.store.canonicalizeUrl(e.addonUrl) ?: e.addonUrl
            }
            val orderables = ArrayList<OrderableCatalog>()
            for (key in catalogBuilt.keys) {
                val normalized = CatalogOrderMerger.normalizeCatalogKey(key)
                if (!placed.contains(normalized)) {
                    orderables.add(OrderableCatalog(key, addonUrls[normalized] ?: key))
                }
            }
            for (c in collections) {
                val key = "collection_${c.id}"
                val normalized = CatalogOrderMerger.normalizeCatalogKey(key)
                // Collections take part in the merge with their own key as the addon value.
                if (!placed.contains(normalized) && rowsByKey.containsKey(normalized)) {
                    orderables.add(OrderableCatalog(key, key))
                }
            }
            for (key in CatalogOrderMerger.mergeOrder(catalogOrder, orderables)) {
                val normalized = CatalogOrderMerger.normalizeCatalogKey(key)
                // placed.add returns false for a key already placed, so each row is added at most
                // once even if mergeOrder repeats it.
                if (placed.add(normalized)) {
                    rowsByKey[normalized]?.let { rows.add(it) }
                }
            }

            // An open category grid is refreshed from itemsByKey and restyled with the current
            // layout on every publish.
            if (activity.categoryOpen) {
                val categoryKey = activity.categoryRowKey
                if (categoryKey != null) {
                    val items = activity.itemsByKey[categoryKey] ?: emptyList()
                    val posterLabelsEnabled = activity.layout.posterLabelsEnabled
                    val posterCardCornerRadiusDp = activity.layout.posterCardCornerRadiusDp
                    activity.categoryGridAdapter.applyStyle(
                        posterCardCornerRadiusDp,
                        posterLabelsEnabled,
                        activity.layout.rgb565Enabled
                    )
                    activity.categoryGridAdapter.setItems(items)
                }
            }

            // An empty result is shown only on a finished pass. Earlier empty passes return
            // without touching the screen, so the empty state does not flash while retries are
            // still running.
            if (rows.isEmpty()) {
                if (finished) {
                    val title = activity.getString(R.string.addons_empty_title)
                    val subtitle = activity.getString(R.string.addons_empty_subtitle)
                    activity.textEmptyTitle.text = title
                    activity.textEmptySubtitle.text = subtitle
                    activity.emptyState.visibility = View.VISIBLE
                    activity.homeAdapter.submitRows(rows)
                    AddonsBrowseActivity.rowCacheByProfile[profileLabel] = rows
                }
                return
            }

            // Move the focus back to the resume item that was opened last
            val focusId = activity.focusRestoreKey
            // The restore key is cleared whether or not a matching item was found, so restoring is
            // tried only once.
            if (focusId != null) {
                val resumeRow = rows.firstOrNull { it.key == "continue_watching" }
                if (resumeRow != null) {
                    val index = resumeRow.items.indexOfFirst { AddonsBrowseActivity.keyForItem(it) == focusId }
                    if (index >= 0) {
                        activity.homeAdapter.setPendingFocus(index, resumeRow.key)
                    }
                }
                activity.focusRestoreKey = null
            }
            activity.emptyState.visibility = View.GONE
            activity.homeAdapter.submitRows(rows)
            AddonsBrowseActivity.rowCacheByProfile[profileLabel] = rows
            // pendingKey is recorded only on a finished pass, so only a completed load lets the
            // next refresh reuse rows from memory.
            if (finished) {
                activity.pendingKey = AddonsBrowseActivity.currentLoadKey(activity)
            }
            // On the first rows shown, onFirstRowsShown is called and automatic focus below is
            // skipped.
            if (!activity.hasLoadedRows) {
                activity.hasLoadedRows = true
                activity.onFirstRowsShown()
                return
            }
            // Initial focus is requested only when no category is open, auto focus is not
            // suppressed, no focus restore is pending, and focus is not already inside the rows
            // list.
            if (!activity.categoryOpen && !activity.suppressAutoFocus) {
                if (activity.homeAdapter.pendingFocusRowId != null) return
                val currentFocus = activity.currentFocus
                if (currentFocus != null && AddonsBrowseActivity.isDescendantOf(currentFocus, activity.recyclerRows)) return
                activity.homeAdapter.requestInitialFocus()
            }
        }
    }
}
