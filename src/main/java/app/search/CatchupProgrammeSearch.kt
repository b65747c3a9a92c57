/*
 * Finds past guide programmes that match a text query and can still be replayed from a channel's
 * catchup archive, and pairs each with the channels that cover it. search() keeps channels with an
 * archive and maps their lowercased tvg ids to those channels and to per-key retention days. It
 * then fetches candidate rows by full-text search, or failing that by batched queries per
 * retention window over guide keys, or by raw tvg id batches plus one unfiltered query. Every row
 * passes through addIfMatches, which relies on the fields search() fills first. The results are
 * sorted newest first, deduplicated and capped at 301 pairs.
 */
package app.search

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.coroutines.coroutineContext

/**
 * Keeps only finished programmes whose channel exposes a valid catchup window.
 */
internal class CatchupProgrammeSearch(
    private val activity: SearchActivity,
    private val db: AppDatabase,
    private val query: String,
    private val channels: List<Channel>,
    private val timings: SearchTimer
) {
    /**
     * Unix seconds, taken once per search so every window check uses the same instant.
     */
    private var now: Long = 0
    /**
     * Earliest start sent to the queries: now minus the smaller of the longest channel archive and
     * the past-days preference.
     */
    private var cutoff: Long = 0
    /**
     * Lowercased tvg id, and its stripped-prefix form, to every catchup channel sharing it; read
     * through activity.lookupCachedList.
     */
    private var catchupByTvgId: HashMap<String, MutableList<Channel>>? = null
    /**
     * Original-case ids in insertion order, used only by the last fallback.
     */
    private var allTvgIds: LinkedHashSet<String>? = null
    /**
     * For each lowercased key, the longest retention of any channel using it, each capped by the
     * preference; stripped-prefix keys get no entry.
     */
    private var tvgIdToKeepDays: HashMap<String, Int>? = null
    /**
     * Candidates keyed by programme id; insertion order is irrelevant since results are re-sorted.
     */
    private var byId: LinkedHashMap<Long, EpgSearchProgramme>? = null
    private var epgQueries: EpgSearchQueries? = null

    // Adds the elapsed time of the block to the total kept for the label, also when the block throws.
    private inline fun <T> timed(label: String, block: () -> T): T {
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the totals.
        val start = SystemClock.elapsedRealtime()
        try {
            return block()
        } finally {
            val totals = timings.timings
            // Totals accumulate per label, so every catchupSql block adds into one figure.
            totals[label] = (totals[label] ?: 0L) + (SystemClock.elapsedRealtime() - start)
        }
    }

    /**
     * Accepts a row only if some channel mapped to its tvg id has tvArchive 1 and an archive
     * window that reaches back to the programme start; rows with no mapped channel are dropped.
     */
    private fun addIfMatches(p: EpgSearchProgramme) {
        val chList = activity.lookupCachedList(catchupByTvgId!!, p.channelTvgId) ?: return
        val okForAny = chList.any { ch ->
            val start = p.startUnix
            val stop = p.endUnix
            // Clamped to 1..30, so a channel declaring 45 days gets a 30-day window, 2,592,000
            // seconds.
            val keepDays = ch.tvArchiveDuration.coerceIn(1, 30).toLong()
            val horizonStart = now - keepDays * 86400L
            // This does not require the programme to have ended; the final pass in search() does.
            ch.tvArchive == 1 && stop > start && start < now && start >= horizonStart
        }
        if (!okForAny) return
        // The first copy of an id wins; later duplicates from other queries are ignored.
        byId!!.putIfAbsent(p.id, p)
        // Once the candidates grow past 1204, only the first 602 in sort order are kept.
        if (byId!!.size > 1204) {
            // Newest start first with title as tie-break, so the trim keeps the most recent
            // programmes; every later growth past 1204 triggers another full sort.
            val keepSorted = byId!!.values.sortedWith(
                compareByDescending<EpgSearchProgramme> { it.startUnix }.thenBy { it.title }
            ).take(602)
            byId!!.clear()
            keepSorted.forEach { byId!![it.id] = it }
        }
    }

    /**
     * Returns an empty list when the trimmed query is blank, no channel has a positive archive
     * duration, or no catchup channel has a non-blank tvg id.
     */
    suspend fun search(): List<Pair<Channel, EpgSearchProgramme>> {
        val q = query.trim()
        if (q.isEmpty() || channels.isEmpty()) return emptyList()

        // Catchup applies only to channels that both declare tv_archive=1 and expose a usable archive window.
        val catchupChannels = channels.filter {
            it.tvArchive == 1 && it.tvArchiveDuration > 0
        }
        if (catchupChannels.isEmpty()) return emptyList()

        now = System.currentTimeMillis() / 1000L
        // The preference defaults to 7 days and is clamped to 1..30.
        val keepPastDays = activity
            .getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
            .getInt("past_days_to_keep", 7)
            .coerceIn(1, 30)
        val maxArchiveDays = catchupChannels.maxOf {
            it.tvArchiveDuration.coerceIn(1, 30)
        }
        // Example: archives of 3 and 14 days with the preference at 7 give 7 days, so cutoff is
        // now minus 604,800.
        val keepPastDaysWindow = minOf(maxArchiveDays, keepPastDays)
        cutoff = now - keepPastDaysWindow.toLong() * 86400L

        catchupByTvgId = HashMap<String, MutableList<Channel>>()
        allTvgIds = LinkedHashSet<String>()
        tvgIdToKeepDays = HashMap<String, Int>()
        for (channel in catchupChannels) {
            // A channel's retention is its clamped archive length, further capped by the
            // preference.
            val keepDays = channel.tvArchiveDuration.coerceIn(1, 30).coerceAtMost(keepPastDays)

            channel.tvgId
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { tvgId ->
                    allTvgIds!!.add(tvgId)
                    // Keys are lowercased so lookups match regardless of case.
                    val key = tvgId.lowercase()
                    SearchActivity.addChannelForKey(catchupByTvgId!!, key, channel)
                    tvgIdToKeepDays!![key] = maxOf(tvgIdToKeepDays!![key] ?: 0, keepDays)
                    SearchActivity.epgCacheStripTvgPrefixCi(key)?.let {
                        SearchActivity.addChannelForKey(catchupByTvgId!!, it, channel)
                    }
                }
            // The raw id is registered the same way, without a stripped-prefix variant.
            channel.rawTvgId
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { tvgId ->
                    allTvgIds!!.add(tvgId)
                    val key = tvgId.lowercase()
                    SearchActivity.addChannelForKey(catchupByTvgId!!, key, channel)
                    tvgIdToKeepDays!![key] = maxOf(tvgIdToKeepDays!![key] ?: 0, keepDays)
                }
        }
        if (catchupByTvgId!!.isEmpty()) return emptyList()

        byId = LinkedHashMap<Long, EpgSearchProgramme>()
        // Built once and shared by every query path below.
        epgQueries = EpgSearchQueries(db)

        // Full-text search first; a null result falls back to the lookups by tvg id.
        val ftsRows = timed("catchupSql") {
            epgQueries!!.catchupFts(activity, q, now, cutoff)
        }
        if (ftsRows != null) {
            ftsRows.forEach { p -> addIfMatches(p) }
        } else {
            // Map each search key onto the guide's keys, keeping the longest retention per guide key.
            val effectiveKeepDays: HashMap<String, Int>? = timed("keys") {
                // A null index sends the search to the raw tvg id fallback.
                val keyIndex = SearchActivity.getOrBuildGuideKeyIndex(db, activity)
                if (keyIndex != null) {
                    val expanded = HashMap<String, Int>(tvgIdToKeepDays!!.size)
                    for ((searchKey, keepDays) in tvgIdToKeepDays!!) {
                        // Exact key first, then its stripped-prefix form; keys found in neither
                        // are skipped.
                        val guideKeys = keyIndex.schedule[searchKey]
                            ?: SearchActivity.epgCacheStripTvgPrefixCi(searchKey)?.let { keyIndex.stripped[it] }
                            ?: continue
                        for (guideKey in guideKeys) {
                            // A guide key reached from several search keys keeps the longest
                            // retention.
                            expanded[guideKey] = maxOf(expanded[guideKey] ?: 0, keepDays)
                        }
                    }
                    expanded
                } else null
            }

            if (effectiveKeepDays != null) {
                // Group by keepDays so all keys with the same retention window
                // share their queries, split into chunks of 950 keys.
                val byKeepDays = effectiveKeepDays.entries
                    .groupBy({ it.value }, { it.key })
                // Longest retention first, each job carrying its own cutoff; 2000 keys at 7 days
                // become jobs of 950, 950 and 100, each with cutoff now minus 604,800.
                val queryJobs = byKeepDays.entries
                    .sortedByDescending { it.key }
                    .flatMap { (keepDays, tvgIds) ->
                        val earliestCutoff = now - keepDays.toLong() * 86400L
                        tvgIds.sorted().chunked(950).map {
                            earliestCutoff to it
                        }
                    }
                val queries = epgQueries!!
                val windowedProgrammes = timed("catchupSql") {
                    // coroutineScope waits for every job, and awaitAll returns the results in job
                    // order.
                    coroutineScope {
                        queryJobs.map { (jobCutoff, tvgIds) ->
                            async { queries.catchup(tvgIds, q, now, jobCutoff, 1000) }
                        }.awaitAll()
                    }
                }
                // Rows are merged on this coroutine, so byId is never touched by the parallel
                // queries.
                windowedProgrammes.forEach { rows -> rows.forEach { p -> addIfMatches(p) } }
            } else {
                // Query by tvg id in batches of 950, then once more without an id filter.
                for (batch in allTvgIds!!.toList().chunked(950)) {
                    // Lets cancellation stop the search between batches.
                    coroutineContext.ensureActive()
                    val rows = timed("catchupSql") {
                        epgQueries!!.catchup(batch, q, now, cutoff, 1000)
                    }
                    rows.forEach { p -> addIfMatches(p) }
                }
                coroutineContext.ensureActive()
                val rows = timed("catchupSql") {
                    // No id filter and a larger limit; rows still pass addIfMatches, so only
                    // programmes on mapped channels are kept.
                    epgQueries!!.catchup(null, q, now, cutoff, 4000)
                }
                rows.forEach { p -> addIfMatches(p) }
            }
        }

        // Newest programmes first
        val sortedProgrammes = byId!!.values
            .sortedByDescending { it.startUnix }

        // Pair each programme with the channels whose archive still covers it, up to 301 results
        val cachedCatchup = ArrayList<Pair<Channel, EpgSearchProgramme>>(
            minOf(301, maxOf(sortedProgrammes.size, 16))
        )
        // Keyed on playlist, stream, start and title, so the same airing on one stream is added
        // once even when reached through two tvg keys.
        val seenCatchup = HashSet<String>()
        // Only programmes that have already ended and have a positive length are paired here.
        sortedProgrammes.forEach { p ->
            if (p.endUnix <= now && p.endUnix > p.startUnix) {
                val chs = activity.lookupCachedList(catchupByTvgId!!, p.channelTvgId)
                if (chs == null) return@forEach
                chs.forEach { ch ->
                    val start    = p.startUnix
                    val stop     = p.endUnix
                    // The window check repeats per channel, so one programme can pair with several
                    // channels whose archives each cover it.
                    val keepDays = ch.tvArchiveDuration.coerceIn(1, 30).toLong()
                    val cutoffTs = now - keepDays * 86400L
                    if (ch.tvArchive == 1 &&
                        stop > start &&
                        start < now &&
                        start >= cutoffTs) {
                        val key = "${ch.playlistId}_${ch.streamId}_${p.startUnix}_${p.title}"
                        if (seenCatchup.add(key)) {
                            cachedCatchup.add(ch to p)
                            // Returns as soon as 301 pairs are collected, skipping the rest.
                            if (cachedCatchup.size >= 301) return cachedCatchup
                        }
                    }
                }
            }
        }
        return cachedCatchup
    }
}
