/*
 * Combines two sports providers into one: `primary` is the main source and `supplement` fills its
 * gaps. Event queries call primary first, then fetch the supplement through `supplementary`. That
 * method caches results per key for two minutes, shares one job per key, and caps how many fetches
 * run at once. When primary already has data, the caller gets cached or empty supplement data
 * right away, and `onUpdated` runs on the main dispatcher once the fetch lands. Event lists are
 * combined by `mergeEvents`, which folds duplicates found by identity key, or for cricket by team
 * pair, into one event.
 */
package tv.mitalin.iptv.data.sports

import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/** Uses TheSportsDB as the complete provider when it has data and enriches sparse records with ESPN. */
class SportsDbPrimaryProvider(
    internal val primary: SportsProvider,
    internal val supplement: SportsProvider,
    private val backgroundScope: CoroutineScope? = null,
    internal val onUpdated: () -> Unit = {},
) : SportsProvider {
    // When no sport is given, the supplement is queried once per sport in this list, one after
    // another, and each failed query adds nothing.
    internal val gapSports = listOf("Cricket", "Tennis", "Golf", "Motorsport", "Fighting")
    // Maps a cache key to the wall-clock millis it was stored and the supplement events; entries
    // count as fresh for 120 seconds, and `requestFeedRefresh` prunes them.
    internal val supplemental = ConcurrentHashMap<String, Pair<Long, List<SportsEvent>>>()
    // In-flight supplement fetches per key; a job removes its own entry when it completes, and the
    // map's size is checked against the limit of eight.
    private val jobs = ConcurrentHashMap<String, Deferred<List<SportsEvent>>>()
    // Only two supplement fetches run their block at a time; other jobs wait here for a permit.
    internal val slots = Semaphore(2)
    // Holds keys built by `coverageKey`, which `coverageLimited` checks.
    internal val capped = ConcurrentHashMap.newKeySet<String>()
    override val supportsLiveScores = true
    override val coversOngoingEvents = true

    // Failures yield null; cancellation is always propagated.
    internal suspend fun <T> attempt(block: suspend () -> T): T? =
        try { block() } catch (error: CancellationException) { throw error } catch (error: Exception) { null }
    // Null parts become the text "null", so (d, null, null) gives "d:null:null"; the same string
    // also builds the `events:` cache key.
    internal fun coverageKey(date: String, sport: String?, leagueId: String?) = "$date:$sport:$leagueId"
    // Returns false for an empty day list; otherwise true as soon as any day's key is in `capped`.
    fun coverageLimited(days: List<String>, sport: String?, leagueId: String?) =
        days.any { capped.contains(coverageKey(it, sport, leagueId)) }
    // If primary fails or returns nothing, `background` is false, so the caller waits for the
    // supplement instead of getting cached or empty data.
    override suspend fun events(date: String, sport: String?, leagueId: String?) =
        coroutineScope {
            val tsdb = attempt { primary.events(date, sport, leagueId) } ?: emptyList()
            val sports = if (sport == null) gapSports else listOf(sport)
            // The `events:` prefix keeps these entries apart from the `upcoming:` and `live:`
            // entries in the shared cache.
            val espn = supplementary("events:${coverageKey(date, sport, leagueId)}", tsdb.isNotEmpty()) {
                sports.flatMap { itemSport -> attempt { supplement.events(date, itemSport, leagueId) } ?: emptyList() }
            }
            merge(tsdb, espn)
        }

    // Same flow as `events`, but the supplement gets the whole window in a single call rather than
    // one call per gap sport.
    override suspend fun upcomingWindow(date: String, days: Int, sport: String?, leagueId: String?) =
        coroutineScope {
            val tsdb = attempt { primary.upcomingWindow(date, days, sport, leagueId) } ?: emptyList()
            val espn = supplementary("upcoming:$date:$days:$sport:$leagueId", tsdb.isNotEmpty()) {
                attempt { supplement.upcomingWindow(date, days, sport, leagueId) } ?: emptyList()
            }
            merge(tsdb, espn)
        }

    // Runs on the IO dispatcher; only `CachedSportsProvider` instances expose `previous`, any
    // other provider adds nothing, and errors are not caught here.
    suspend fun previous(date: String, sport: String?, leagueId: String?) =
        withContext(Dispatchers.IO) {
            val first = (primary as? CachedSportsProvider)?.previous(date, sport, leagueId) ?: emptyList()
            val extra = ArrayList<SportsEvent>()
            for (itemSport in if (sport == null) gapSports else listOf(sport)) {
                extra += (supplement as? CachedSportsProvider)?.previous(date, itemSport, leagueId) ?: emptyList()
            }
            merge(first, extra)
        }
    // The day is the current UTC day, so the cache key changes at UTC midnight; the supplement's
    // full-day events are filtered down to those marked LIVE.
    override suspend fun liveScores() = coroutineScope {
        val live = attempt { primary.liveScores() } ?: emptyList()
        val day = SportsText.localDay(System.currentTimeMillis() / 1000, UTC)
        val key = "live:$day"
        val extra = supplementary(key, live.isNotEmpty()) {
            (attempt { supplement.events(day, null, null) } ?: emptyList()).filter { it.status == SportsStatus.LIVE }
        }
        // Merging runs on the Default dispatcher, with primary's live events first.
        withContext(Dispatchers.Default) { merge(live, extra) }
    }
    // A blank id returns empty without calling either provider. Non-numeric ids ask the supplement
    // first and fall back to primary.
    override suspend fun standings(leagueId: String) =
        if (leagueId.isBlank()) emptyList()
        else if (leagueId.all(Char::isDigit)) {
            val tsdb = attempt { primary.standings(leagueId) } ?: emptyList()
            val espn = attempt { supplement.standings(leagueId) } ?: emptyList()
            // The supplement wins only with more rows. Example: 18 primary rows and 20 supplement
            // rows give the supplement's; 18 against 18 gives primary's; 0 against 12 gives the
            // supplement's through `ifEmpty`.
            espn.takeIf { it.size > tsdb.size } ?: tsdb.ifEmpty { espn }
        }
        else (attempt { supplement.standings(leagueId) } ?: emptyList())
            .ifEmpty { attempt { primary.standings(leagueId) } ?: emptyList() }

    // Searches by team name and takes the first hit with the same sport and equal conservative
    // team key; countries must match ignoring case unless either is blank. A failed search counts
    // as no hit.
    private suspend fun resolve(team: SportsTeam, provider: SportsProvider) =
        attempt { provider.searchTeams(team.name) }.orEmpty().firstOrNull {
            SportsText.sameSport(it.sport, team.sport) &&
                SportsText.conservativeTeamKey(it.name, it.sport) == SportsText.conservativeTeamKey(team.name, team.sport) &&
                (it.country.isBlank() || team.country.isBlank() || it.country.equals(team.country, true))
        }

    // Passed straight to primary without `attempt`, so primary's exceptions reach the caller.
    override suspend fun team(teamId: String) = primary.team(teamId)
    override suspend fun teams(league: SportsLeague) = primary.teams(league)

    // The supplement is asked when primary fails or returns an empty list; its own errors are not
    // caught.
    override suspend fun searchTeams(query: String) =
        attempt { primary.searchTeams(query) }?.takeIf(List<SportsTeam>::isNotEmpty) ?: supplement.searchTeams(query)

    // Unlike `searchTeams`, the fallback runs only when primary throws; an empty primary list is
    // returned as it is.
    override suspend fun leagues(sport: String?) =
        attempt { primary.leagues(sport) } ?: supplement.leagues(sport)

    // A team from another source is first matched in primary; with no match, or if primary fails,
    // the result is details built from the given team alone.
    override suspend fun teamDetails(team: SportsTeam) =
        (if (team.source.equals("TheSportsDB", true)) team else resolve(team, primary))
            ?.let { attempt { primary.teamDetails(it) } }
            ?: SportsTeamDetails(team)

    // Tries three routes in order. A primary-sourced event is used directly. Next, an alternate
    // key "TheSportsDB:<id>" is turned into a primary event with that id. Otherwise primary's
    // events for that date and sport are fetched, and the one with the same canonical identity key
    // is used. Only that last lookup is wrapped in `attempt`.
    override suspend fun highlights(event: SportsEvent) =
        if (event.source.equals("TheSportsDB", true)) primary.highlights(event)
        else event.alternateKeys.firstOrNull { it.startsWith("TheSportsDB:", true) }?.substringAfter(':')
            ?.let { primary.highlights(event.copy(id = it, source = "TheSportsDB")) }
            ?: attempt { primary.events(event.date, event.sport, null) }
                ?.firstOrNull { it.canonicalIdentityKey() == event.canonicalIdentityKey() }?.let { primary.highlights(it) }
            ?: emptyList()

    override suspend fun highlightCards(date: String, sport: String?) =
        primary.highlightCards(date, sport)

    // The supplement is consulted only when lineups or stats are missing; each field keeps
    // primary's value unless it is empty, blank or null.
    override suspend fun matchDetails(event: SportsEvent) =
        (attempt { primary.matchDetails(event) } ?: SportsMatchDetails()).let { details ->
            if (details.lineups.isNotEmpty() && details.stats.isNotEmpty()) details
            else {
                // For an ESPN supplement the event is first mapped to its ESPN equivalent; a null
                // mapping skips the supplement and returns primary's details.
                val espn = if (supplement is EspnSportsProvider) supplement.equivalent(event) else event
                espn?.let { attempt { supplement.matchDetails(it) } }?.let { extra ->
                    details.copy(
                        timeline = details.timeline.ifEmpty { extra.timeline },
                        stats = details.stats.ifEmpty { extra.stats },
                        lineups = details.lineups.ifEmpty { extra.lineups },
                        homeCoach = details.homeCoach.ifBlank { extra.homeCoach },
                        awayCoach = details.awayCoach.ifBlank { extra.awayCoach },
                        venueInfo = details.venueInfo ?: extra.venueInfo,
                        scorecards = details.scorecards.ifEmpty { extra.scorecards },
                    )
                } ?: details
            }
        }

    override suspend fun broadcasts(eventId: String) = primary.broadcasts(eventId)
    // Routed by the event's source: primary-sourced events go to primary, all others to the
    // supplement.
    override suspend fun venueDetails(event: SportsEvent) =
        (if (event.source.equals("TheSportsDB",true)) primary else supplement).venueDetails(event)
    // Non-empty primary results are returned as they are, except for cricket, where supplement
    // results are always merged in.
    override suspend fun teamResults(team: SportsTeam): List<SportsEvent> {
        val target = if (team.source.equals("TheSportsDB", true)) team else resolve(team, primary)
        val first = target?.let { attempt { primary.teamResults(it) } }.orEmpty()
        if (first.isNotEmpty() && !team.sport.equals("Cricket", true)) return first
        // Cricket teams and ESPN-sourced teams are passed to the supplement as given; other teams
        // are first resolved there by name, and no match means no supplement results.
        val other = if (!team.source.equals("ESPN", true) && !team.sport.equals("Cricket", true)) resolve(team, supplement) else team
        return merge(first, other?.let { attempt { supplement.teamResults(it) } }.orEmpty())
    }
    // Same flow as `teamResults`, but primary's list ends the lookup only if it has at least one
    // scheduled event.
    override suspend fun teamSchedule(team: SportsTeam): List<SportsEvent> {
        val target = if (team.source.equals("TheSportsDB", true)) team else resolve(team, primary)
        val first = target?.let { attempt { primary.teamSchedule(it) } }.orEmpty()
        if (first.any { it.status == SportsStatus.SCHEDULED } && !team.sport.equals("Cricket", true)) return first
        val other = if (!team.source.equals("ESPN", true) && !team.sport.equals("Cricket", true)) resolve(team, supplement) else team
        return merge(first, other?.let { attempt { supplement.teamSchedule(it) } }.orEmpty())
    }
    override suspend fun recent(teamId: String) = primary.recent(teamId)
    override suspend fun upcoming(teamId: String?, leagueId: String?) = primary.upcoming(teamId, leagueId)
    override suspend fun roundEvents(leagueId: String, round: String, season: String?, sport: String?) =
        primary.roundEvents(leagueId, round, season, sport)

    // Forwards the refresh to any cached provider, then prunes the supplement cache.
    fun requestFeedRefresh(force: Boolean = false) {
        (primary as? CachedSportsProvider)?.requestFeedRefresh(force)
        (supplement as? CachedSportsProvider)?.requestFeedRefresh(force)
        // Unforced, entries older than 30 seconds are dropped: at time t, one stamped t-45s goes
        // and one stamped t-10s stays. Forced, every entry stamped before now is dropped.
        val cutoff = System.currentTimeMillis() - if (force) 0 else 30_000
        supplemental.entries.removeAll { it.value.first < cutoff }
    }

    // Supplementary results are cached for two minutes and fetched by at most eight background jobs;
    // when a primary result already exists the caller does not wait for the fetch.
    internal suspend fun supplementary(key: String, background: Boolean, block: suspend () -> List<SportsEvent>): List<SportsEvent> {
        // Without a background scope the supplementary fetch runs inline.
        val backgroundScope = backgroundScope ?: return block()
        val now = System.currentTimeMillis(); val cached = supplemental[key]
        // A fresh hit is returned before any job logic, whether or not the caller is a background
        // caller.
        if (cached != null && now - cached.first < 120_000L) return cached.second
        // With eight jobs in flight, a new key starts no fetch and gets its stale cached list or
        // an empty one.
        if (jobs.size >= 8 && !jobs.containsKey(key)) return cached?.second ?: emptyList()
        var created = false
        // `computeIfAbsent` gives one job per key; `created` shows whether this call started it.
        val job = jobs.computeIfAbsent(key) { created = true; backgroundScope.async(Dispatchers.IO) {
            // A failed or cancelled block gives an empty result and leaves the cache entry
            // unchanged.
            val value = slots.withPermit { attempt { block() } } ?: return@async emptyList()
            supplemental[key] = System.currentTimeMillis() to value
            // The caller that started the job notifies only if it did not wait for the result.
            if (background) withContext(Dispatchers.Main) { onUpdated() }
            value
        } }
        // The two-argument remove only deletes the entry if it still maps to this job.
        job.invokeOnCompletion { jobs.remove(key, job) }
        // Callers with no primary data wait for the job and get its value, which is empty on
        // failure.
        if (!background) return job.await()
        // A background caller that joined another caller's job is told when fresh data is cached.
        if (!created) backgroundScope.launch {
            job.await()
            val fresh = supplemental[key]
            // Compares by reference, so only a pair written after this call's cache read counts as
            // fresh.
            if (fresh != null && fresh !== cached) withContext(Dispatchers.Main) { onUpdated() }
        }
        return cached?.second ?: emptyList()
    }

    internal fun merge(first: List<SportsEvent>, second: List<SportsEvent>): List<SportsEvent> =
        mergeEvents(first, second)

    internal companion object {
        private val UTC: TimeZone = TimeZone.getTimeZone("UTC")
        // A cricket event with one of these statuses loses to one with a firmer status when both
        // describe the same match.
        private val CRICKET_WEAK_STATUSES = setOf(SportsStatus.SCHEDULED, SportsStatus.UNKNOWN)
        // Sorting the two keys lets home and away views of the same match share one pair: keys "b"
        // and "a" give ("a", "b").
        private fun cricketTeamPair(event: SportsEvent): Pair<String, String>? {
            if (!event.sport.equals("Cricket", true)) return null
            val a = SportsText.conservativeTeamKey(event.home, event.sport)
            val b = SportsText.conservativeTeamKey(event.away, event.sport)
            if (a.isBlank() || b.isBlank()) return null
            return if (a <= b) a to b else b to a
        }

        // Output keeps the order of first appearance. A later duplicate replaces its slot with a
        // merged event and adds nothing new.
        internal fun mergeEvents(first: List<SportsEvent>, second: List<SportsEvent>): List<SportsEvent> {
            val output = ArrayList<SportsEvent>()
            // Secondary index keyed by the sorted team pair lets Cricket
            // events from different providers match despite differing identity keys.
            val index = HashMap<String, Int>()
            val cricketByTeams = HashMap<Pair<String, String>, MutableList<Int>>()
            fun indexCricket(position: Int, event: SportsEvent) {
                val key = cricketTeamPair(event) ?: return
                val positions = cricketByTeams.getOrPut(key) { ArrayList(2) }
                if (position !in positions) positions += position
            }
            (first.asSequence() + second.asSequence()).forEachIndexed { position, event ->
                val key = event.canonicalIdentityKey()
                // Non-cricket events from the first list are appended without matching, so
                // duplicates within that list all stay; the index then points at the last one.
                if (position < first.size && !event.sport.equals("Cricket", true)) {
                    index[key] = output.size; output += event; return@forEachIndexed
                }
                val cricketKey = cricketTeamPair(event)
                // When the identity key is not found, a cricket event matches through its team
                // pair only if exactly one indexed event passes `sameCricketFixture`; two or more
                // candidates give a new entry.
                val existing = index[key]
                    ?: cricketKey?.let { wanted ->
                        cricketByTeams[wanted]?.mapNotNull { candidateIndex ->
                            candidateIndex.takeIf { output[it].sameCricketFixture(event) }
                        }?.singleOrNull()
                    }
                if (existing == null) {
                    val position = output.size
                    index[key] = position
                    output += event
                    cricketKey?.let { wanted ->
                        val positions = cricketByTeams.getOrPut(wanted) { ArrayList(2) }
                        if (position !in positions) positions += position
                    }
                } else {
                    // Outside cricket `win` is always false, so the later event is preferred and
                    // the earlier one only fills its gaps.
                    val source = output[existing]; val cricket = event.sport.equals("Cricket", true)
                    // For cricket the already merged event wins on a matching key, a firmer status,
                    // or when it came from ESPN with a firm status.
                    val win = cricket && (source.key == event.key ||
                        (source.status !in CRICKET_WEAK_STATUSES && event.status in CRICKET_WEAK_STATUSES) ||
                        (source.source.equals("ESPN", true) && !event.source.equals("ESPN", true) &&
                            source.status !in CRICKET_WEAK_STATUSES))
                    val preferred = if (win) source else event; val other = if (win) event else source
                    // When the home teams differ, the other view's scores, badges and innings are
                    // swapped so that they line up with the preferred event's sides.
                    val teamOrderComparable =
                        SportsText.conservativeTeamKey(other.home, other.sport) ==
                            SportsText.conservativeTeamKey(preferred.home, preferred.sport)
                    val reversedScoreSides =
                        if (teamOrderComparable) other else other.copy(
                            homeScore = other.awayScore, awayScore = other.homeScore,
                            homeBadge = other.awayBadge, awayBadge = other.homeBadge,
                            homeInnings = other.awayInnings, awayInnings = other.homeInnings,
                        )
                    // Multi-day cricket fixtures keep the earliest start and the latest end of both views.
                    val multiDay = cricket && (SportsText.isMultiDay(source, UTC) || SportsText.isMultiDay(event, UTC))
                    // Badges take the other view's value first, while scores and innings take the
                    // preferred event's. A FINISHED status already in the output outlasts a weak
                    // status on the preferred event.
                    val merged = preferred.copy(
                        homeBadge = reversedScoreSides.homeBadge ?: preferred.homeBadge,
                        awayBadge = reversedScoreSides.awayBadge ?: preferred.awayBadge,
                        homeScore = preferred.homeScore ?: reversedScoreSides.homeScore,
                        awayScore = preferred.awayScore ?: reversedScoreSides.awayScore,
                        homeInnings = preferred.homeInnings.ifEmpty { reversedScoreSides.homeInnings },
                        awayInnings = preferred.awayInnings.ifEmpty { reversedScoreSides.awayInnings },
                        status = if (source.status == SportsStatus.FINISHED && preferred.status in CRICKET_WEAK_STATUSES) source.status else preferred.status,
                        statusText = if (source.status == SportsStatus.FINISHED && preferred.status in CRICKET_WEAK_STATUSES) source.statusText else preferred.statusText,
                        startUnix = if (multiDay) listOfNotNull(source.startUnix, event.startUnix).minOrNull() else preferred.startUnix,
                        date = if (multiDay) minOf(source.date, event.date) else preferred.date,
                        endDate = if (multiDay) listOfNotNull(source.endDate, event.endDate).maxOrNull() else preferred.endDate,
                        matchType = preferred.matchType.ifBlank { reversedScoreSides.matchType },
                        artwork = source.artwork ?: event.artwork,
                        videoUrl = source.videoUrl ?: event.videoUrl,
                        broadcastHints = (source.broadcastHints + event.broadcastHints).distinct(),
                        alternateKeys = source.alternateKeys + event.alternateKeys + source.key + event.key,
                    )
                    output[existing] = merged
                    // The new event's key now points at the same slot, and the earlier key still
                    // does too, so either key matches later events.
                    index[key] = existing
                    // Register the merged event under its team pair so later events can still match it.
                    indexCricket(existing, output[existing])
                }
            }
            return output
        }
    }
}
