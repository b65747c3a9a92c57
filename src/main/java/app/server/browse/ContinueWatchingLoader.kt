/*
 * Turns stored addon resume entries into a single Continue Watching row, or that row plus an
 * Upcoming row, and decides when next-up episodes must be reloaded. loadContinueWatching reads
 * resume entries on the IO dispatcher and walks them newest first to collect in-progress items and
 * per-series markers. It then hands the in-progress list to applyContinueWatchingRows together
 * with the previously cached next-up list, so the rows appear at once. A cache key built from
 * settings, the current day and the candidate markers decides whether a new next-up job is
 * launched, and that job replaces any earlier one.
 */
package app.server.browse

import androidx.lifecycle.lifecycleScope
import app.addon.ui.BrowseItem
import app.addon.ui.BrowseRow
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import java.time.LocalDate

/**
 * Builds the Continue Watching rows from addon resume points and, when next-up is shown in
 * Continue Watching, starts loading next-up candidates for series with recorded progress.
 */
internal suspend fun ServersBrowseActivity.loadContinueWatching() {
    val enabled = repo.enabledServers()
    val enabledIds = enabled.map { it.id }.toSet()
    val resume = withContext(Dispatchers.IO) {
        ResumeItemsFilter(this@loadContinueWatching, enabledIds).filter()
    }

    val layoutStore = AddonLayoutStore(this@loadContinueWatching)
    // With Continue Watching off, every row and all next-up state are cleared; resetting the cache
    // key to empty means the next enabled call never matches it and reloads next-up.
    if (!layoutStore.continueWatchingEnabled) {
        continueWatchingRow = null
        _upNextRow = null
        _nextUpEpisodes = emptyList()
        _nextUpCacheKey = ""
        renderRows()
        return
    }

    val continueWatching = ArrayList<ResumeItem>()
    val hiddenCanonicalIds = HashSet<String>()

    // Latest fully watched (season, episode) per series.
    val watchedPointBySeries = linkedMapOf<String, Pair<Int, Int>>()
    // Series entries without a real duration, recorded at position 0.
    val oneOffSeriesMarkers = linkedMapOf<String, ResumePlaybackEntity>()
    // Most recent series entry with a real duration.
    val progressSeriesMarkers = linkedMapOf<String, ResumePlaybackEntity>()
    // Per series, the ids without the addon prefix (e.g. "abc:2:5") of each entry counted as
    // watched; the set's size feeds the next-up cache key.
    val completedBingeSeries = hashMapOf<String, HashSet<String>>()
    val shouldFurthestMode = layoutStore.nextUpFromFurthestEpisode
    // Newest first, so the first entry seen for a series is its latest one, and the `!in` checks
    // below keep only that entry as the series marker.
    for (entity in resume.sortedByDescending { it.updatedAtUnix }) {
        val isSeries = entity.contentId.startsWith("addon_series_")
        // Series ids lose everything from the first colon on, so "addon_series_abc:2:5" becomes
        // "abc"; movie ids keep everything after the prefix.
        val canonicalId = entity.contentId
            .removePrefix("addon_movie_")
            .removePrefix("addon_series_")
            .let { if (isSeries) it.substringBefore(':') else it }
        // Without a duration no percentage exists: such entries never reach the row, and only
        // series entries at position 0 with updatedAtUnix above 1 become one-off markers.
        if (entity.durationMs <= 0L) {
            if (isSeries && entity.positionMs == 0L && entity.updatedAtUnix > 1L && canonicalId !in oneOffSeriesMarkers) {
                oneOffSeriesMarkers[canonicalId] = entity
            }
            continue
        }

        // Example: 40 of 45 minutes gives 0.889, still in progress; 41 minutes gives 0.911 and
        // counts as watched.
        val pct = entity.positionMs.toDouble() / entity.durationMs.toDouble()
        val isWatched = pct >= 0.9 || (entity.positionMs == 1L && entity.durationMs == 1L)

        if (isSeries) {
            if (entity.updatedAtUnix > 1L && canonicalId !in progressSeriesMarkers) {
                progressSeriesMarkers[canonicalId] = entity
            }
            // Track latest-watched for next-episode hint (only treat fully-watched as watched)
            if (isWatched) {
                val watchedVideoId = entity.contentId.removePrefix("addon_movie_").removePrefix("addon_series_")
                val watchedSet = completedBingeSeries.getOrPut(canonicalId) { HashSet() }
                watchedSet.add(watchedVideoId)
                val watchedSeason = entity.season ?: 0
                val watchedEpisode = entity.episodeNum ?: 0
                // Only positive season and episode numbers move the watched point; season is
                // compared first, so S2E1 is newer than S1E10.
                if (watchedSeason > 0 && watchedEpisode > 0) {
                    val current = watchedPointBySeries[canonicalId]
                    val isNewer = current == null ||
                        watchedSeason > current.first ||
                        (watchedSeason == current.first && watchedEpisode > current.second)
                    if (isNewer) watchedPointBySeries[canonicalId] = Pair(watchedSeason, watchedEpisode)
                }
            }
        }

        // In-progress CW: only items the user actually started (≥2%) are worth showing.
        // Completed items should not block the candidate lookup (handled in next-up pass below).
        val shouldInclude = pct >= 0.02 && pct < 0.9
        // At 0.02 a 60-minute episode shows only after 72 seconds; hiddenCanonicalIds.add returns
        // false for a series already listed, so only its newest in-progress episode appears, while
        // movies are not deduplicated.
        if (shouldInclude) {
            // Guard against profiles carrying multiple progress rows for the same title.
            if (!isSeries || hiddenCanonicalIds.add(canonicalId)) continueWatching += ResumeItem(entity)
        }
    }

    // Shows the rows immediately with the next-up list from the last completed load.
    applyContinueWatchingRows(
        layoutStore = layoutStore,
        inProgressRowItems = continueWatching,
        hiddenCanonicalIds = hiddenCanonicalIds,
        cachedNextUp = _nextUpEpisodes,
    )

    // Next-up candidates: series with recorded progress that have no in-progress item shown.
    val nextUpCandidateSeriesIds = (progressSeriesMarkers.keys + oneOffSeriesMarkers.keys)
        .filter { it !in hiddenCanonicalIds }.take(25)

    // Candidates above are progress-marked series in recency order, then one-off series, joined as
    // a set so each id appears once, capped at 25.
    val showUnairedNextUp = layoutStore.showUnairedNextUp
    val showNextUpInCw = layoutStore.showNextUpInCw
    val today = LocalDate.now()
    // Each candidate adds its id, both marker timestamps and watched count, so new progress on any
    // candidate changes the key.
    val candidateState = nextUpCandidateSeriesIds.joinToString("|") { id ->
        "$id:${progressSeriesMarkers[id]?.updatedAtUnix}:${oneOffSeriesMarkers[id]?.updatedAtUnix}:${completedBingeSeries[id]?.size}"
    }
    // Next-up is only reloaded when settings, the day or the candidate state changed.
    val unairedCacheKey = "$showUnairedNextUp|$showNextUpInCw|$shouldFurthestMode|$today|$candidateState"

    // The key is stored before launching so a repeat call with unchanged state starts no second
    // load, and the previous job is cancelled so only the newest load runs.
    if (unairedCacheKey != _nextUpCacheKey && layoutStore.showNextUpInCw) {
        _nextUpCacheKey = unairedCacheKey
        _nextUpJob?.cancel()
        _nextUpJob = lifecycleScope.launch {
            loadNextUpCandidateRows(
                candidateSeriesIds = nextUpCandidateSeriesIds,
                progressSeriesMarkers = progressSeriesMarkers,
                watchedPointBySeries = watchedPointBySeries,
                oneOffSeriesMarkers = oneOffSeriesMarkers,
                completedBingeSeries = completedBingeSeries,
                nextUpFromFurthestEpisode = shouldFurthestMode,
                layoutStore = layoutStore,
                inProgressRowItems = continueWatching,
                hiddenCanonicalIds = hiddenCanonicalIds,
            )
        }
    }
}

/**
 * Next-up is empty when disabled, and otherwise loses series already shown as in progress and,
 * unless allowed, unaired episodes.
 */
internal fun ServersBrowseActivity.applyContinueWatchingRows(
    layoutStore: AddonLayoutStore,
    inProgressRowItems: ArrayList<ResumeItem>,
    hiddenCanonicalIds: HashSet<String>,
    cachedNextUp: List<NextUpEpisode>,
) {
    fun upNextList(): List<NextUpEpisode> {
        if (!layoutStore.showNextUpInCw) return emptyList()
        return cachedNextUp.filter { item -> item.seriesId !in hiddenCanonicalIds && (item.hasAired || layoutStore.showUnairedNextUp) }
    }
    val upNext = upNextList()
    val now = System.currentTimeMillis()
    // Aired episodes follow the in-progress items; unaired ones form the upcoming part.
    val aired = upNext.filter { it.hasAired }.sortedWith(compareBy<NextUpEpisode> { now - (it.releaseEpochMs ?: 0L) })
    val unaired = upNext.filter { !it.hasAired }.sortedWith(compareBy<NextUpEpisode> { it.releaseEpochMs ?: 0L })

    // In split_upcoming mode unaired episodes form their own row; otherwise they go at the end of
    // the single row and the Upcoming row is cleared.
    if (layoutStore.continueWatchingSortMode == "split_upcoming") {
        val combined = ArrayList<BrowseItem>(inProgressRowItems.size + aired.size)
        combined.addAll(inProgressRowItems)
        combined.addAll(aired)
        val cwRow = if (combined.isEmpty()) {
            null
        } else {
            BrowseRow("__server_continue_watching__", "Continue Watching", combined)
        }
        val upcomingRow = if (unaired.isEmpty()) {
            null
        } else {
            BrowseRow("up_next", "Upcoming", unaired)
        }

        // Rows are compared with != so renderRows runs only when a row differs from what is shown.
        if (continueWatchingRow != cwRow || _upNextRow != upcomingRow) {
            continueWatchingRow = cwRow
            _upNextRow = upcomingRow
            renderRows()
        }
        return
    }

    val combined = ArrayList<BrowseItem>(inProgressRowItems.size + aired.size + unaired.size)
    combined.addAll(inProgressRowItems)
    combined.addAll(aired)
    combined.addAll(unaired)
    val cwRow = if (combined.isEmpty()) null else BrowseRow("__server_continue_watching__", "Continue Watching", combined)
    if (continueWatchingRow != cwRow || _upNextRow != null) {
        continueWatchingRow = cwRow
        _upNextRow = null
        renderRows()
    }
}
