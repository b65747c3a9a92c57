/*
 * Wraps another SportsProvider with a per-key cache for its list-returning requests, while
 * highlights, broadcasts, match details and single lookups go straight to the delegate. Each
 * cached request first checks an in-memory table that is bounded by entry count and total rows. On
 * a miss, one background fetch per key starts and every concurrent caller awaits the same Result.
 * A successful fetch is written as JSON to a hashed file and stored in memory, and previous()
 * reads these copies back regardless of age. requestFeedRefresh moves a cutoff so that memory
 * entries stored before it count as stale.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader

import java.io.File
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.security.MessageDigest
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Durable, fixed-memory TTL cache for provider feeds. */
internal class CachedSportsProvider(
    context: Context,
    private val delegate: SportsProvider,
    key: String,
) : SportsProvider {
    internal val directory = File(context.cacheDir, "sports-feed-v2").apply { mkdirs() }
    /**
     * The first 12 bytes of the SHA-256 of key, as 24 hex digits, prefix every file name so
     * instances built with different keys keep separate files in the shared directory.
     */
    private val identity = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).take(12).joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    internal val gson = Gson()
    /**
     * Guards the check-then-insert on inFlight so two callers missing the same key cannot both
     * start a fetch.
     */
    internal val gate = Mutex()
    /**
     * Each deferred completes with a kotlin Result rather than the rows, so a failure reaches
     * every waiter.
     */
    internal val inFlight = ConcurrentHashMap<String, CompletableDeferred<Any>>()
    private data class MemoryEntry(val at: Long, val rows: List<*>)
    /**
     * Insertion-ordered and not reordered by reads, so the first key is the one stored longest
     * ago. It is guarded by synchronized(memory) rather than gate because remembered also runs
     * outside the lock.
     */
    private val memory = LinkedHashMap<String, MemoryEntry>()

    private val eventsType = object : TypeToken<List<SportsEvent>>() {}.type
    private val highlightsType = object : TypeToken<List<SportsHighlightCard>>() {}.type

    private suspend fun <T> cached(key: String, ttlMillis: Long, type: Type, load: suspend () -> List<T>): List<T> = coroutineScope {
        // Fast path without the lock; entries stored before refreshFeedAfter are treated as
        // absent.
        remembered<T>(key, ttlMillis, refreshFeedAfter)?.let { rows ->
            trace(key, "hit: ${rows.size} rows (memory)")
            return@coroutineScope rows
        }
        var wait: CompletableDeferred<Any>? = null
        var mine: CompletableDeferred<Any>? = null
        gate.withLock {
            // Checked again under the lock because a fetch may have finished between the first
            // check and acquiring it.
            remembered<T>(key, ttlMillis, refreshFeedAfter)?.let { rows ->
                trace(key, "hit: ${rows.size} rows (memory)")
                return@coroutineScope rows
            }
            val active = inFlight[key]
            if (active != null) wait = active else {
                val created = CompletableDeferred<Any>()
                inFlight[key] = created
                mine = created
            }
        }
        val created = mine
        if (created != null) {
            // The fetch runs outside the caller's scope, so a cancelled caller does not abort it for the others waiting on it.
            fetchScope.launch(CoroutineName("sports-feed-fetch:${key.take(96)}")) {
                val outcome = runCatching { load() }
                // Disk write errors are swallowed, so an unwritable cache directory does not turn
                // a good fetch into a failure.
                outcome.getOrNull()?.let { rows -> runCatching { file(key).writeText(gson.toJson(rows, type)) } }
                // Storing in memory and clearing inFlight in one locked step means a later caller
                // finds the memory entry instead of starting a second fetch. The identity check
                // leaves a newer deferred for the same key in place.
                gate.withLock {
                    outcome.getOrNull()?.let { rows -> remember(key, System.currentTimeMillis(), rows) }
                    if (inFlight[key] === created) inFlight.remove(key)
                }
                // Completed after inFlight is cleared; callers that already hold this deferred
                // still receive the outcome.
                created.complete(outcome)
            }
        }
        @Suppress("UNCHECKED_CAST")
        val outcome = (wait ?: created!!).await() as Result<List<T>>
        // Rethrows the delegate's exception in each waiting caller. An empty list is still stored
        // and served from memory until it expires.
        val rows = outcome.getOrThrow()
        trace(key, if (rows.isEmpty()) "miss: empty response" else "hit: ${rows.size} rows (${if (created != null) "refreshed" else "shared fetch"})")
        rows
    }

    internal fun file(key: String): File {
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
        // Produces "<identity>-<64 hex digits>.json", so a key of any length maps to a
        // fixed-length name.
        val name = digest.joinToString(separator = "", prefix = "$identity-") { byte -> "%02x".format(byte.toInt() and 0xff) }
        return File(directory, "$name.json")
    }

    /**
     * With ttlMillis 120,000, an entry stored 90 s ago is returned and one stored 130 s ago gives
     * null. A Long.MAX_VALUE ttl together with the default storedAfter accepts any entry.
     */
    internal fun <T> remembered(key: String, ttlMillis: Long, storedAfter: Long = Long.MIN_VALUE): List<T>? {
        return synchronized(memory) {
            @Suppress("UNCHECKED_CAST")
            memory[key]?.takeIf { System.currentTimeMillis() - it.at < ttlMillis && it.at >= storedAfter }?.rows as List<T>?
        }
    }

    internal fun remember(key: String, at: Long, rows: List<*>) {
        synchronized(memory) {
            // Removing first moves a re-stored key to the newest position.
            memory.remove(key)
            memory[key] = MemoryEntry(at, rows)
            var retained = memory.values.sumOf { it.rows.size }
            // Evicts the oldest entries until at most 32 remain and their rows total at most
            // 12,000; for example, a 33rd entry drops the first. A single list of over 12,000 rows
            // evicts everything, itself included.
            while (memory.size > 32 || retained > 12_000) {
                val eldest = memory.keys.first()
                retained -= memory.remove(eldest)?.rows?.size ?: 0
            }
        }
    }

    /**
     * Any exception yields null, so a corrupt, truncated or oversized file reads as a miss. type
     * must be a parameterized List type whose first argument decodes each element.
     */
    internal fun <T> read(file: File, ttlMillis: Long, type: Type): List<T>? {
        return try {
            if (!file.isFile || file.length() > MAX_BYTES || System.currentTimeMillis() - file.lastModified() > ttlMillis) return null
            JsonReader(file.bufferedReader()).use { json ->
                val item = (type as ParameterizedType).actualTypeArguments[0]
                buildList { json.beginArray(); while (json.hasNext()) {
                    // Elements are streamed one at a time, so reading stops at the 3,001st record.
                    if (size >= MAX_RECORDS) throw IOException("Sports cache record limit")
                    add(gson.fromJson<T>(json, item)) }; json.endArray() }
            }
        } catch (error: Exception) {
            null
        }
    }

    internal fun trace(key: String, result: String) {
        // Only events, highlights and live keys are logged.
        if (key.startsWith("events:") || key.startsWith("highlights:") || key.startsWith("live:")) {
            Log.d("SportsFeed", "$key: $result")
        }
    }

    override suspend fun events(utcDay: String, sport: String?, leagueId: String?): List<SportsEvent> {
        val window = SportsText.run { localDay(System.currentTimeMillis() / 1000, TimeZone.getTimeZone("UTC")) }
        // A request for today's or yesterday's UTC day gets a 2-minute TTL; any other day gets 5
        // minutes.
        val ttl = if (utcDay == window || utcDay == SportsText.addDays(window, -1)) 2 * 60_000L else 5 * 60_000L
        return cached("events:v5:$utcDay:$sport:$leagueId", ttl, eventsType) { delegate.events(utcDay, sport, leagueId) }
    }
    override suspend fun upcoming(teamId: String?, leagueId: String?): List<SportsEvent> = cached("next:$teamId:$leagueId", 15 * 60_000L, eventsType) { delegate.upcoming(teamId, leagueId) }
    override suspend fun upcomingWindow(startUtcDay: String, days: Int, sport: String?, leagueId: String?): List<SportsEvent> =
        cached("upcoming_window:v5:$startUtcDay:$days:$sport:$leagueId", 15 * 60_000L, eventsType) {
            delegate.upcomingWindow(startUtcDay, days, sport, leagueId)
        }
    override suspend fun recent(teamId: String): List<SportsEvent> = cached("recent:$teamId", 15 * 60_000L, eventsType) { delegate.recent(teamId) }
    override suspend fun liveScores(): List<SportsEvent> = cached("live:v1", 2 * 60_000L, eventsType) { delegate.liveScores() }
    override suspend fun roundEvents(leagueId: String, round: String, season: String?, sport: String?): List<SportsEvent> =
        cached("round:$leagueId:$round:$season:$sport", 30 * 60_000L, eventsType) {
            delegate.roundEvents(leagueId, round, season, sport)
        }

    /** Rows last kept for an events request, whatever their age, without asking the delegate. */
    suspend fun previous(utcDay: String, sport: String?, leagueId: String?): List<SportsEvent> = withContext(Dispatchers.IO) {
        // Must match the key built in events so the same memory entry and file are found.
        val key = "events:v5:$utcDay:$sport:$leagueId"
        // Ignores TTL and refreshFeedAfter, then falls back to the disk copy and finally to an
        // empty list, without calling the delegate.
        remembered<SportsEvent>(key, Long.MAX_VALUE)
            ?: read<SportsEvent>(file(key), Long.MAX_VALUE, eventsType)
            ?: emptyList()
    }
    override suspend fun highlights(event: SportsEvent): List<String> = delegate.highlights(event)
    override suspend fun highlightCards(utcDay: String, sport: String?): List<SportsHighlightCard> =
        cached("highlights:$utcDay:$sport", 30 * 60_000L, highlightsType) {
            delegate.highlightCards(utcDay, sport)
        }
    override suspend fun broadcasts(eventId: String): List<SportsBroadcast> = delegate.broadcasts(eventId)
    override suspend fun matchDetails(event: SportsEvent) = delegate.matchDetails(event)
    override suspend fun teams(league: SportsLeague): List<SportsTeam> {
        return cached("teams:${league.id}", 24 * 60 * 60_000L, object : TypeToken<List<SportsTeam>>() {}.type) {
            delegate.teams(league)
        }
    }

    override suspend fun teamDetails(team: SportsTeam): SportsTeamDetails {
        return cached("profile:v5:${team.source}:${team.sport}:${team.leagueId}:${team.id}", 6 * 60 * 60_000L, object : TypeToken<List<SportsTeamDetails>>() {}.type) {
            // Wrapped in a one-element list so the list cache can hold it; an empty cached list
            // falls back to a bare SportsTeamDetails built from team.
            listOf(delegate.teamDetails(team))
        }.firstOrNull() ?: SportsTeamDetails(team)
    }

    override suspend fun teamResults(team: SportsTeam): List<SportsEvent> {
        return cached("team-results:v5:${team.source}:${team.sport}:${team.leagueId}:${team.id}", 15 * 60_000L, eventsType) {
            delegate.teamResults(team)
        }
    }

    override suspend fun teamSchedule(team: SportsTeam): List<SportsEvent> {
        return cached("team-schedule:v5:${team.source}:${team.sport}:${team.leagueId}:${team.id}", 15 * 60_000L, eventsType) {
            delegate.teamSchedule(team)
        }
    }

    override suspend fun team(teamId: String): SportsTeam? = delegate.team(teamId)
    override suspend fun venueDetails(event: SportsEvent): SportsVenueInfo? = delegate.venueDetails(event)
    override suspend fun searchTeams(query: String): List<SportsTeam> {
        // Trimmed and lowercased so " Lions" and "lions" share an entry, while the delegate still
        // receives the raw query.
        val key = "team-search:v2:${query.trim().lowercase()}"
        return cached(key, 60 * 60_000L, object : TypeToken<List<SportsTeam>>() {}.type) {
            delegate.searchTeams(query)
        }
    }
    override suspend fun standings(leagueId: String): List<SportsStanding> {
        return cached("table:$leagueId", 60 * 60_000L, object : TypeToken<List<SportsStanding>>() {}.type) {
            delegate.standings(leagueId)
        }
    }
    override suspend fun leagues(sport: String?): List<SportsLeague> {
        return cached("leagues:v5:$sport", 24 * 60 * 60_000L, object : TypeToken<List<SportsLeague>>() {}.type) {
            delegate.leagues(sport)
        }
    }
    override val coversOngoingEvents: Boolean
        get() = delegate.coversOngoingEvents
    override val supportsLiveScores: Boolean
        get() = delegate.supportsLiveScores
    /**
     * Without force, memory entries older than 30 s become stale; with force, every existing entry
     * does and failures is cleared. The request is also forwarded when the delegate is one of the
     * three matched provider types.
     */
    fun requestFeedRefresh(force: Boolean = false) { refreshFeedAfter = System.currentTimeMillis() - if (force) 0 else RECOVERY_FEED_MIN_AGE_MILLIS; if (force) failures.clear(); when (val active = delegate) { is EspnSportsProvider -> active.requestFeedRefresh(force); is TheSportsDbProvider -> active.requestFeedRefresh(force); is CompositeSportsProvider -> active.requestFeedRefresh(force); else -> Unit } }

    internal data class FailedRequest(val retryAt: Long, val error: Exception)
    internal val failures = ConcurrentHashMap<String, FailedRequest>()
    /**
     * Compared with each memory entry's store time; Long.MIN_VALUE leaves none stale. Volatile
     * because it is written and read from different threads.
     */
    @Volatile private var refreshFeedAfter = Long.MIN_VALUE

    companion object {
        private const val MAX_BYTES = 4L * 1024 * 1024
        private const val MAX_RECORDS = 3_000
        private const val RECOVERY_FEED_MIN_AGE_MILLIS = 30_000
        /**
         * Shared by every instance. SupervisorJob keeps one failed fetch from cancelling the
         * others.
         */
        internal val fetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
