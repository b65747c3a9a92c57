/*
 * Builds cricket schedules and live scores from JSON endpoints, turning each event object into a
 * SportsEvent through the injected parse function. events is the entry point: it filters the
 * series catalogue from series(), fetches scoreboards for the chosen series, narrows the result to
 * a team if one is given, then enriches up to eight live or recently started matches through
 * currentScore. Scoreboard and summary requests share one four-permit semaphore. Query results are
 * cached for 30 seconds, scores for 60 seconds and the catalogue for six hours; concurrent score
 * requests for the same match share one in-flight fetch.
 */
package tv.mitalin.iptv.data.sports

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Cricket competitions, schedules and live scores read from ESPN's JSON endpoints.
 */
class EspnCricketFeed(
    private val client: OkHttpClient,
    private val base: String,
    private val parse: (JsonObject, String, String, String) -> SportsEvent?
) {
    /**
     * end is the season end date cut to ten characters, or empty when missing; events compares it
     * as a string with from and to, so an empty end fails the end >= from test.
     */
    data class Series(val id: String, val name: String, val end: String)

    private val catalogueLock = Mutex()
    /**
     * Holds the fetch time in millis and the series list; it is only read or replaced under
     * catalogueLock, and only with a non-empty list.
     */
    private var catalogue: Pair<Long, List<Series>>? = null
    /**
     * Limits scoreboard fetches in events and summary fetches in fetchScore to four running at
     * once.
     */
    private val slots = Semaphore(4)
    private val cache = ConcurrentHashMap<String, Pair<Long, List<SportsEvent>>>()
    private val currentScores = ConcurrentHashMap<String, Pair<Long, SportsEvent>>()
    /**
     * In-flight score fetches by match key, so a second caller awaits the first caller's request
     * instead of starting another.
     */
    private val scoreJobs = ConcurrentHashMap<String, Deferred<SportsEvent?>>()

    /**
     * Returns a cached score younger than 60 seconds, otherwise awaits a shared fetch; on a null
     * result or a failure the input event comes back unchanged and nothing is cached.
     */
    private suspend fun currentScore(event: SportsEvent): SportsEvent = coroutineScope {
        val key = "${event.leagueId}:${event.id}"
        currentScores[key]
            ?.takeIf { System.currentTimeMillis() - it.first < 60_000 }
            ?.let { return@coroutineScope it.second }
        // The async body turns every failure except cancellation into null, so await yields null
        // rather than throwing for ordinary fetch errors.
        val fetch = scoreJobs.computeIfAbsent(key) {
            async(start = CoroutineStart.DEFAULT) {
                try { fetchScore(event) } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) { null }
            }
        }
        try {
            fetch.start()
            val enriched = fetch.await() ?: return@coroutineScope event
            // Example: known "Day 3 Session 2" gives (3,2); a fetched "Day 3 Session 1" gives
            // (3,1) and is rejected, while "Day 4" gives (4,0) and is accepted. If either text has
            // no day number, the fetched score is always accepted.
            val old = sessionOf(event)
            val newer = sessionOf(enriched)
            // Keep the known score when the fetched one reports an earlier day or session.
            if (newer.first > 0 && old.first > 0 &&
                (newer.first < old.first || (newer.first == old.first && newer.second > 0 && newer.second < old.second))
            ) {
                event
            } else {
                // Before inserting at 64 entries, the entry with the oldest timestamp is dropped,
                // so the map stays at 64 or fewer.
                if (currentScores.size >= 64) {
                    currentScores.entries.minByOrNull { it.value.first }?.let { currentScores.remove(it.key) }
                }
                currentScores[key] = System.currentTimeMillis() to enriched
                enriched
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            event
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this deferred,
            // leaving a newer job for the key in place.
            scoreJobs.remove(key, fetch)
        }
    }

    /**
     * Takes the first "day N" and "session N" numbers, case-insensitively, from the joined
     * progress and status texts, using 0 when absent; "Stumps, Day 2, Session 3" gives (2,3), and
     * the word boundary keeps "today" from matching.
     */
    private fun sessionOf(event: SportsEvent): Pair<Int, Int> {
        val text = "${event.progress} ${event.statusText} ${event.subStatusDetail}"
        val day = Regex("""(?i)\bday\s*(\d+)""").find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        val session = Regex("""(?i)\bsession\s*(\d+)""")
            .find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return day to session
    }

    /**
     * Needs a header whose first competition has a status object; otherwise returns null. The
     * parsed event falls back to the original start time, end date and match type where the
     * summary lacks them.
     */
    private suspend fun fetchScore(event: SportsEvent): SportsEvent? = slots.withPermit {
        val url = "$base/cricket/${event.leagueId}/summary?event=${event.id}"
        val header = json(url)?.getAsJsonObject("header") ?: return null
        if (header.getAsJsonArray("competitions")
                ?.firstOrNull()?.asJsonObject?.getAsJsonObject("status") == null
        ) {
            return null
        }
        val parsed = parse(header, event.league, event.leagueId, event.date)
            ?: return null
        parsed.copy(
            startUnix = parsed.startUnix ?: event.startUnix,
            endDate = parsed.endDate ?: event.endDate,
            matchType = parsed.matchType.ifBlank { event.matchType }
        )
    }

    /**
     * Runs on Dispatchers.IO because json blocks on execute. The string comparisons assume from
     * and to use the same dash-separated year-month-day form as series end dates.
     */
    suspend fun events(
        from: String,
        to: String = from,
        leagueId: String? = null,
        team: SportsTeam? = null
    ): List<SportsEvent> = withContext(Dispatchers.IO) {
        val key = "$from:$to:$leagueId:${team?.canonicalKey}"
        cache[key]?.takeIf { System.currentTimeMillis() - it.first < 30_000 }?.let { return@withContext it.second }
        // Series matching this pattern get a 365-day end window instead of 45 and, with no team
        // given, a separate cap of eight.
        val asx = Regex("(?i)sheffield|ranji|plunket|county championship|big bash|premier league|super smash|sa20|hundred")
        val today = SportsText.localDay(
            System.currentTimeMillis() / 1000,
            TimeZone.getTimeZone("UTC")
        )
        // A series is kept when it matches leagueId by id or case-insensitive name, has not ended
        // before from, and ends within 45 (or 365) days after to. With a team, its name must also
        // contain the team key or look like a tournament, and its competition scope must match the
        // team's.
        val list = series().filter { s ->
            (leagueId == null || s.id == leagueId || s.name.equals(leagueId, true)) &&
                s.end >= from &&
                (team == null || SportsText.containsName(
                    s.name,
                    SportsText.conservativeTeamKey(team.name, "Cricket").removeSuffix(" women")
                ) || s.name.contains(Regex("(?i)cup|trophy|league|tri.series")) || asx.containsMatchIn(s.name)) &&
                s.end <= SportsText.addDays(to, if (asx.containsMatchIn(s.name)) 365 else 45) &&
                (team == null ||
                    SportsText.competitionScope(s.name) == SportsText.competitionScope(team.name))
        }.let { filtered ->
            if (team == null) {
                // With no team, up to 24 ordinary series and up to 8 pattern-matched series are
                // kept, each group soonest-ending first, so at most 32 series are queried.
                filtered.filterNot { asx.containsMatchIn(it.name) }
                    .sortedBy { it.end }.take(24) +
                    filtered.filter { asx.containsMatchIn(it.name) }
                        .sortedBy { it.end }.take(8)
            } else {
                val teamKey = SportsText.conservativeTeamKey(
                    team.name,
                    "Cricket"
                ).removeSuffix(" women")
                // Sorting on the negated match puts series naming the team first, since false
                // orders before true; current series then go by nearest end, finished ones by
                // latest end, 16 of each at most.
                val relevance = compareBy<Series> {
                    !SportsText.containsName(it.name, teamKey)
                }
                filtered.filter { series -> series.end >= today }
                    .sortedWith(relevance.thenBy { it.end })
                    .take(16) +
                    filtered.filter { series -> series.end < today }
                        .sortedWith(relevance.thenByDescending { it.end })
                        .take(16)
            }
        }
        // A single day becomes one compact eight-digit date; a range becomes one four-digit year
        // per calendar year, so a range across a year boundary gives two years.
        val dates = if (from == to) listOf(from.replace("-", ""))
        else (from.take(4).toInt()..to.take(4).toInt()).map { it.toString() }
        val successfulFetches = AtomicInteger()
        // Results from all series are flattened and deduplicated by event id, keeping the first
        // occurrence.
        val all = coroutineScope {
            // For ranges, years after the series end year are skipped; an unreadable end year
            // falls back to the year of to.
            list.map { series ->
                val q = if (from != to) dates.filter { it.toInt() <= (series.end.take(4).toIntOrNull() ?: to.take(4).toInt()) } else dates
                async {
                    // Each series holds one permit for all its year requests, and ensureActive
                    // stops a cancelled task before it sends anything.
                    slots.withPermit {
                        ensureActive()
                        // A failed year request falls back to fetchYearEvents, and a failed day
                        // request yields nothing. Only events starting no later than to and ending
                        // no earlier than from are kept.
                        q.flatMap { d ->
                            val payload = jsonOrNull("$base/cricket/${series.id}/scoreboard" +
                                "?dates=$d&limit=1000")
                            if (payload != null) {
                                successfulFetches.incrementAndGet()
                                parseEvents(payload, series, from)
                            } else if (d.length == 4) {
                                fetchYearEvents(series, d, from, to, successfulFetches)
                            } else emptyList()
                        }.filter { it.date <= to && SportsText.endDay(it, TimeZone.getTimeZone("UTC")) >= from }
                    }
                }
            }.awaitAll().flatten()
        }.distinctBy { it.id }
        // An empty selection returns no events without error; an error is raised only when series
        // were chosen but every request failed.
        if (list.isNotEmpty() && successfulFetches.get() == 0) {
            throw IOException("Cricket schedules could not be refreshed.")
        }
        val filtered = if (team == null) all else {
            // Unlike the series filter, this key keeps any " women" suffix and must equal the home
            // or away key exactly.
            val teamKey = SportsText.conservativeTeamKey(team.name, "Cricket")
            all.filter {
                SportsText.conservativeTeamKey(it.home, "Cricket") == teamKey ||
                    SportsText.conservativeTeamKey(it.away, "Cricket") == teamKey
            }
        }
        val now = System.currentTimeMillis() / 1000
        // Candidates are live matches, or scheduled or unknown ones whose start has passed and
        // that began within 18 hours or end today or later; those without a start time are
        // skipped, and only the first eight in list order are refreshed.
        val scoreCandidates = filtered.filter {
            it.status == SportsStatus.LIVE || (
                it.status in listOf(SportsStatus.SCHEDULED, SportsStatus.UNKNOWN) &&
                    (it.startUnix ?: return@filter false) <= now &&
                    (
                        now - (it.startUnix ?: 0) <= 18 * 3600 ||
                            SportsText.endDay(it, TimeZone.getTimeZone("UTC")) >= today
                        )
            )
        }.take(8)
        val scoreKeys = scoreCandidates.mapTo(HashSet()) { it.key }
        // Every event is mapped concurrently with list order kept, but only candidates trigger a
        // score fetch.
        val updated = coroutineScope {
            filtered.map { event ->
                async { if (event.key in scoreKeys) currentScore(event) else event }
            }.awaitAll()
        }
        // Empty results are not cached, so the next call fetches again; at 32 entries the whole
        // cache is cleared.
        if (updated.isNotEmpty()) {
            if (cache.size >= 32) cache.clear()
            cache[key] = System.currentTimeMillis() to updated
        }
        updated
    }

    /**
     * Runs under the lock so concurrent callers share one catalogue fetch. The dropdown URL is
     * base cut before "/sports". On failure a stale catalogue is returned if one exists; otherwise
     * an IOException is thrown.
     */
    private suspend fun series(): List<Series> = catalogueLock.withLock {
        catalogue?.takeIf { System.currentTimeMillis() - it.first < 6 * 3600_000 }?.let { return it.second }
        val json = jsonOrNull("${base.substringBefore("/sports")}/leagues/dropdown" +
            "?region=us&lang=en&sport=cricket")
            ?: return catalogue?.second ?: throw IOException("Cricket competitions could not be refreshed.")
        // Entries that are not objects or lack an id or name are skipped.
        val result = json.getAsJsonArray("leagues")?.mapNotNull { element ->
            if (!element.isJsonObject) return@mapNotNull null
            val item = element.asJsonObject
            Series(
                item.get("id")?.asString ?: return@mapNotNull null,
                item.get("name")?.asString ?: return@mapNotNull null,
                item.getAsJsonObject("season")?.get("endDate")?.asString?.take(10).orEmpty()
            )
        } ?: emptyList()
        if (result.isNotEmpty()) catalogue = System.currentTimeMillis() to result
        result.ifEmpty {
            catalogue?.second ?: throw IOException("Cricket competitions could not be refreshed.")
        }
    }

    /**
     * Fallback for a failed year request: reads the undated scoreboard, takes months from its
     * calendar that fall in the year and within the months of from and to, and fetches each as a
     * six-digit year-and-month string.
     */
    private suspend fun fetchYearEvents(
        series: Series,
        year: String,
        from: String,
        to: String,
        successfulFetches: AtomicInteger
    ): List<SportsEvent> {
        val payload = jsonOrNull("$base/cricket/${series.id}/scoreboard")
        if (payload != null) successfulFetches.incrementAndGet()
        val yearEvents = payload?.let { parseEvents(it, series, from) }
            ?: emptyList()
        val months = payload
            ?.getAsJsonArray("leagues")
            ?.firstOrNull()
            ?.takeIf { it.isJsonObject }
            ?.asJsonObject
            ?.getAsJsonArray("calendar")
            ?.mapNotNull { element ->
                val date = when {
                    // Calendar entries may be plain strings or objects carrying value or, failing
                    // that, startDate.
                    element.isJsonPrimitive -> element.asString
                    element.isJsonObject -> element.asJsonObject.get("value")
                        ?.takeUnless { it.isJsonNull }?.asString
                        ?: element.asJsonObject.get("startDate")
                            ?.takeUnless { it.isJsonNull }?.asString
                    else -> null
                }?.take(10).orEmpty()
                // Dates shorter than seven characters cannot give a year and month, so they are
                // dropped.
                if (!date.startsWith(year) || date.length < 7) return@mapNotNull null
                if (date.take(7) < from.take(7) || date.take(7) > to.take(7)) return@mapNotNull null
                date.replace("-", "").take(6)
            }
            ?.distinct()
            .orEmpty()
        // Events from the undated payload and the monthly payloads are merged and deduplicated by
        // id.
        return (yearEvents + months.flatMap { month ->
            jsonOrNull("$base/cricket/${series.id}/scoreboard?dates=$month&limit=1000")?.let {
                successfulFetches.incrementAndGet()
                parseEvents(it, series, from)
            } ?: emptyList()
        }).distinctBy { it.id }
    }

    /**
     * Non-object elements and those parse rejects are dropped; parse gets the series name, id and
     * from as its last argument.
     */
    private fun parseEvents(obj: JsonObject, series: Series, from: String): List<SportsEvent> =
        obj.getAsJsonArray("events")?.mapNotNull { it.toEvent(series, from) } ?: emptyList()

    private fun JsonElement.toEvent(series: Series, from: String): SportsEvent? {
        if (!isJsonObject) return null
        return parse(asJsonObject, series.name, series.id, from)
    }

    /**
     * Turns any failure into null but rethrows cancellation so callers still stop.
     */
    private fun jsonOrNull(url: String): JsonObject? =
        try { json(url) } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) { null }

    /**
     * Blocking request with a six-second call timeout; a non-success status or a top-level value
     * that is not an object gives null, while network and parse errors propagate to the caller.
     */
    private fun json(url: String): JsonObject? {
        val request = Request.Builder().url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
            )
            .header("Accept", "application/json").build()
        client.newCall(request).apply { timeout().timeout(6, TimeUnit.SECONDS) }.execute().use { response ->
            if (!response.isSuccessful) return null
            return response.body?.byteStream()?.bufferedReader()
                ?.use { JsonParser.parseReader(it) }
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
        }
    }

    /**
     * Drops cached results and scores older than 30 seconds, or all of them when forced; the
     * catalogue and in-flight score fetches are left alone.
     */
    fun requestFeedRefresh(force: Boolean = false) {
        val cutoff = System.currentTimeMillis() - if (force) 0 else 30_000L
        cache.entries.removeAll { it.value.first < cutoff }
        currentScores.entries.removeAll { it.value.first < cutoff }
    }
}
