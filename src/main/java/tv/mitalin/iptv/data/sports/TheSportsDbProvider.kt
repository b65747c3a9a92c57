/*
 * Fetches sports data from TheSportsDB's JSON API and maps the reply rows into the app's sports
 * models. Every public method builds a path and query map, then calls rows. rows checks a cache
 * kept in the companion object and, on a miss, fetches through requestSlot. requestSlot either
 * runs all requests one at a time or lets them run in parallel with limits, depending on
 * sharedBackend. Rows are turned into events by the shared parseEvent, or into teams, venues,
 * standings and other models inline. The cache and locks belong to the companion, so every
 * instance of the provider shares them.
 */
package tv.mitalin.iptv.data.sports

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The key goes into the URL path for the v1 endpoints and into a header for the live-feed
 * endpoints. sharedBackend changes how requests are scheduled, and it also turns on the richer
 * live-feed lookups in teamSchedule, teamResults and matchDetails.
 */
class TheSportsDbProvider(
    internal val key: String,
    internal val client: OkHttpClient = sharedClient,
    internal val base: HttpUrl = HttpUrl.Builder().scheme("https").host("www.thesportsdb.com").build(),
    internal val sharedBackend: Boolean = false
) : SportsProvider {
    /**
     * Live-feed cache entries stored before this moment count as stale. Its starting value is
     * Long.MIN_VALUE, so until requestFeedRefresh is called, only the TTL can expire a live-feed
     * entry.
     */
    @Volatile
    internal var refreshFeedAfter: Long = Long.MIN_VALUE

    /**
     * A blank key, or any of the three listed keys, counts as free tier. Free tier turns off live
     * scores and switches upcoming to the v1 endpoints.
     */
    private val isFreeTier: Boolean
        get() = key.isBlank() || key in listOf("123", "3", "1")

    override val supportsLiveScores: Boolean
        get() = !isFreeTier

    fun requestFeedRefresh(force: Boolean = false) {
        // Without force, entries stored in the last 30 seconds stay valid. For example, an entry
        // stored 10 s ago survives and one stored 40 s ago is refetched. With force, every
        // live-feed entry stored before now is refetched.
        refreshFeedAfter = System.currentTimeMillis() - if (force) 0L else 30_000L
    }

    // Rows under [key] in the JSON reply, cached per URL; live-feed entries older than refreshFeedAfter are fetched again.
    private suspend fun rows(path: String, key: String, params: Map<String, String?> = emptyMap(), liveFeed: Boolean = false, ttlMs: Long = 5 * 60_000L): List<JsonObject> = withContext(Dispatchers.IO) {
        // The parameter named key shadows the property, so the API key is read here through the
        // qualified this.
        val apiKey = this@TheSportsDbProvider.key
        // The full URL string, query included, becomes the cache key. Live-feed URLs carry no API
        // key, so instances with different keys share those cache entries.
        val url = base.newBuilder()
            .addPathSegments(if (liveFeed) "api/v2/json/$path" else "api/v1/json/$apiKey/$path")
            .apply { params.forEach { (name, value) -> addQueryParameter(name, value) } }
            .build()
        val cacheKey = url.toString()
        // An entry is served only while it is younger than ttlMs. For live-feed calls it must also
        // have been stored no earlier than refreshFeedAfter. For example, with the default
        // 5-minute TTL, an entry stored 4 minutes ago is returned and one stored 6 minutes ago is
        // fetched again.
        fun cached(): List<JsonObject>? = synchronized(cache) { cache[cacheKey] }
            ?.takeIf { (storedAt, _) ->
                System.currentTimeMillis() - storedAt < ttlMs && (!liveFeed || storedAt >= refreshFeedAfter)
            }
            ?.second
        // This first check is made outside the request gate, so cache hits never wait for a slot.
        cached()?.let { return@withContext it }
        requestSlot(cacheKey) {
            // The cache is checked again after the slot is acquired. A caller that waited behind
            // another fetch of the same URL then reuses that result instead of repeating the
            // request.
            cached() ?: run {
                val request = Request.Builder().url(url)
                    .apply { if (liveFeed) header("X-API-KEY", apiKey) }
                    .build()
                // The call blocks, which is why the whole function runs on Dispatchers.IO. A
                // non-2xx reply, including a redirect, since the shared client does not follow
                // redirects, throws IOException and nothing is cached.
                val body = client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    response.body?.string().orEmpty()
                }
                // A reply that is not a JSON object, or that lacks the named field, gives an empty
                // list. That empty list is cached like any other result, for the full TTL.
                val element = JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject?.get(key)
                val fetched = if (element != null && element.isJsonArray) {
                    element.asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
                } else {
                    emptyList()
                }
                // The fetch time is taken after the reply arrives, so the TTL is counted from the
                // end of the download.
                synchronized(cache) { cache[cacheKey] = System.currentTimeMillis() to fetched }
                fetched
            }
        }
    }

    // With a shared backend, callers of the same source share one gate and at most four requests run at once;
    // otherwise all requests go through one global lock.
    internal suspend fun <T> requestSlot(source: String, block: suspend () -> T): T {
        // In shared mode the source is the URL. Identical URLs wait on one mutex, and the
        // semaphore caps different URLs at four running at once.
        if (sharedBackend) {
            val gate = synchronized(sharedGates) {
                // The user count is raised under the map lock before waiting. That stops a
                // finishing caller from removing a gate that another caller is about to use.
                sharedGates.getOrPut(source) { RequestGate() }.also { it.users += 1 }
            }
            return try {
                gate.mutex.withLock {
                    sharedSlots.withPermit { block() }
                }
            } finally {
                // The finally block runs even when block throws or the coroutine is cancelled. The
                // gate is dropped once its last user leaves, so the map does not keep a gate for
                // every URL ever requested.
                synchronized(sharedGates) {
                    gate.users -= 1
                    if (gate.users == 0) sharedGates.remove(source)
                }
            }
        }
        // Outside shared mode, every request from every instance waits on the single companion
        // mutex, one at a time.
        return gate.withLock { block() }
    }

    override suspend fun events(dateStart: String, dateEnd: String?, sport: String?): List<SportsEvent> =
        rows("eventsday.php", "events", buildMap {
            put("d", dateStart)
            if (dateEnd != null) put("s", dateEnd)
            if (sport != null) put("l", sport)
        })
            .mapNotNull { parseEvent(it) }

    override suspend fun roundEvents(leagueId: String, round: String, season: String?, sport: String?): List<SportsEvent> =
        rows("eventsround.php", "events", buildMap {
            put("id", leagueId)
            put("r", round)
            season?.takeIf { it.isNotBlank() }?.let { put("s", it) }
        }, ttlMs = 30 * 60_000L)
            .mapNotNull { parseEvent(it) }

    override suspend fun recent(teamId: String): List<SportsEvent> =
        rows("eventslast.php", "results", mapOf("id" to teamId), ttlMs = 60 * 60_000L)
            .mapNotNull { parseEvent(it) }

    override suspend fun upcoming(teamId: String?, leagueId: String?): List<SportsEvent> {
        // Throws IllegalArgumentException when both ids are null. When both are given, the team id
        // wins.
        require(teamId != null || leagueId != null)
        val out = if (!supportsLiveScores) {
            rows(
                if (teamId != null) "eventsnext.php" else "eventsnextleague.php",
                "events",
                mapOf("id" to (teamId ?: leagueId!!)),
                liveFeed = false
            )
        } else {
            // The paid tier uses the live-feed schedule endpoints. A team gets its full schedule,
            // while a league gets only its next fixtures.
            rows(
                if (teamId != null) "schedule/full/team/$teamId" else "schedule/next/league/$leagueId",
                "schedule",
                liveFeed = true,
                ttlMs = 60 * 60_000L
            )
        }
        return out.mapNotNull { parseEvent(it) }
    }

    // Day-by-day events from startDate over the given number of days, fetched in parallel.
    override suspend fun upcomingWindow(startDate: String, days: Int, sport: String?, league: String?): List<SportsEvent> =
        coroutineScope {
            (0 until days).map { offset ->
                async {
                    // Each day runs as a separate async call. Outside shared mode they still queue
                    // on the global gate, so the parallelism only overlaps cache hits. When days
                    // is zero or negative, the result is an empty list.
                    rows("eventsday.php", "events", buildMap {
                        put("d", SportsText.addDays(startDate, offset))
                        if (sport != null) put("s", sport)
                        if (league != null) put("l", league)
                    }).mapNotNull { parseEvent(it) }
                }
            }.awaitAll().flatten().distinctBy { it.key }
        }

    override suspend fun teamSchedule(team: SportsTeam): List<SportsEvent> {
        val seasonFixtures = upcoming(teamId = team.id, leagueId = null)
        if (!sharedBackend || !supportsLiveScores) return seasonFixtures
        // "Today" is the UTC calendar day, not the device's local day.
        val todayEpochSeconds = System.currentTimeMillis() / 1000
        val today = SportsText.localDay(todayEpochSeconds, TimeZone.getTimeZone("UTC"))
        // Season fixtures are kept only from 180 days before today to 370 days after. The dates
        // are compared as strings.
        val verifiedSeason = seasonFixtures.filter { it.date >= SportsText.addDays(today, -180) && it.date <= SportsText.addDays(today, 370) }
        val apiFixtures = rows("schedule/next/team/${team.id}", "schedule", liveFeed = true, ttlMs = 15 * 60_000L)
            .mapNotNull { parseEvent(it) }
        // Season fixtures come first, so when both sources share an event key, the season copy is
        // kept.
        return (verifiedSeason + apiFixtures).distinctBy { it.key }
    }

    override suspend fun teamResults(team: SportsTeam): List<SportsEvent> {
        if (!sharedBackend || !supportsLiveScores) return recent(team.id)
        return rows("schedule/previous/team/${team.id}", "schedule", liveFeed = true, ttlMs = 15 * 60_000L)
            .mapNotNull { parseEvent(it) }
    }

    override suspend fun highlights(event: SportsEvent): List<String> {
        // A video id already on the event short-circuits both network lookups.
        event.videoUrl?.let { SportsYouTube.videoId(it)?.let { id -> return listOf(id) } }
        val ids = rows("lookupevent.php", "events", mapOf("id" to event.id), ttlMs = 60 * 60_000L)
            .mapNotNull { it.s("strVideo")?.let(SportsYouTube::videoId) }
        // The live-feed highlight lookup is tried only when the v1 lookup found nothing and the
        // key is not free tier.
        if (ids.isNotEmpty() || !supportsLiveScores) return ids
        return rows("lookup/event_highlights/${event.id}", "lookup", liveFeed = true, ttlMs = 60 * 60_000L)
            .mapNotNull { (it.s("strVideo") ?: it.s("strVideoUrl"))?.let(SportsYouTube::videoId) }
    }

    override suspend fun highlightCards(dateStart: String, sport: String?): List<SportsHighlightCard> =
        rows("eventshighlights.php", "tvhighlights", buildMap {
            put("d", dateStart)
            if (sport != null) put("s", sport)
        }, ttlMs = 60 * 60_000L)
            .mapNotNull { obj ->
                val id = obj.s("idEvent") ?: obj.s("idHighlight") ?: return@mapNotNull null
                val youtubeId = (obj.s("strVideo") ?: obj.s("strVideoUrl"))?.let(SportsYouTube::videoId) ?: return@mapNotNull null
                SportsHighlightCard(
                    id = id,
                    videoId = youtubeId,
                    title = obj.s("strEvent") ?: obj.s("strHighlight") ?: "Highlight",
                    league = obj.s("strLeague").orEmpty(),
                    sport = obj.s("strSport").orEmpty().ifBlank { sport.orEmpty() },
                    date = dateStart,
                    thumbnailUrl = obj.s("strThumb") ?: "https://i.ytimg.com/vi/${youtubeId}/hqdefault.jpg"
                )
            }
            .distinctBy { it.videoId }

    override suspend fun teams(league: SportsLeague): List<SportsTeam> =
        rows("search_all_teams.php", "teams", mapOf("l" to league.tsdbLeagueName()), ttlMs = 24 * 3_600_000L)
            .mapNotNull { obj ->
                SportsTeam(
                    id = obj.s("idTeam") ?: return@mapNotNull null,
                    name = obj.s("strTeam") ?: return@mapNotNull null,
                    alternate = obj.s("strAlternate").orEmpty(),
                    badge = obj.s("strBadge") ?: obj.s("strTeamBadge"),
                    sport = obj.s("strSport").orEmpty(),
                    leagueId = league.id,
                    country = obj.s("strCountry").orEmpty()
                )
            }

    /**
     * The return null inside let is a non-local return, since let is inline. A row that lacks an
     * id or name makes team() itself return null.
     */
    override suspend fun team(teamId: String): SportsTeam? =
        rows("lookupteam.php", "teams", mapOf("id" to teamId), ttlMs = 24 * 3_600_000L).firstOrNull()?.let { obj ->
            SportsTeam(
                id = obj.s("idTeam") ?: return null,
                name = obj.s("strTeam") ?: return null,
                alternate = obj.s("strAlternate").orEmpty(),
                badge = obj.s("strBadge") ?: obj.s("strTeamBadge"),
                sport = obj.s("strSport").orEmpty(),
                leagueId = obj.s("idLeague").orEmpty(),
                country = obj.s("strCountry").orEmpty()
            )
        }

    override suspend fun teamDetails(team: SportsTeam): SportsTeamDetails {
        // If the id lookup returns nothing, the team is searched by name. A blank name skips the
        // search and leaves obj null, so every field below falls back to the team's own values or
        // to empty strings.
        val obj = rows("lookupteam.php", "teams", mapOf("id" to team.id), ttlMs = 24 * 3_600_000L).firstOrNull()
            ?: team.name.takeIf(String::isNotBlank)
                ?.let { rows("searchteams.php", "teams", mapOf("t" to it), ttlMs = 24 * 3_600_000L).firstOrNull() }
        // Any failure loading the squad becomes an empty squad, so the team details still load.
        val squad = runCatching { rows("lookup_all_players.php", "player", mapOf("id" to team.id), ttlMs = 24 * 3_600_000L) }
            .getOrDefault(emptyList())
            .mapNotNull { player ->
                SportsLineupPlayer(
                    name = player.s("strPlayer") ?: return@mapNotNull null,
                    number = player.s("strNumber").orEmpty(),
                    positionGroup = player.s("strPosition").orEmpty().ifBlank { "SQUAD" },
                    isHome = true,
                    starter = false,
                    avatar = player.s("strCutout") ?: player.s("strThumb")
                )
            }
        return SportsTeamDetails(
            team = team.copy(leagueId = obj?.s("idLeague").orEmpty().ifBlank { team.leagueId }),
            leagueName = obj?.s("strLeague").orEmpty(),
            country = obj?.s("strCountry").orEmpty().ifBlank { team.country },
            founded = obj?.s("intFormedYear").orEmpty(),
            bio = obj?.s("strDescriptionEN").orEmpty(),
            venue = obj?.s("strStadium").orEmpty(),
            venueThumb = obj?.s("strStadiumThumb"),
            venueCapacity = obj?.s("intStadiumCapacity").orEmpty(),
            squad = squad,
            completeness = if (isFreeTier && squad.isEmpty()) SportsDataCompleteness.PARTIAL_FREE_TIER else SportsDataCompleteness.COMPLETE
        )
    }

    override suspend fun venueDetails(event: SportsEvent): SportsVenueInfo? {
        // Only an all-digit venue id is used for the id lookup. Anything else falls through to a
        // search by venue name.
        val venueId = event.venueId?.takeIf { it.isNotBlank() && Regex("\\d+").matches(it) }
        val venue = when {
            venueId != null -> rows("lookupvenue.php", "venues", mapOf("id" to venueId), ttlMs = 24 * 3_600_000L).firstOrNull()
            event.venue.isBlank() -> null
            else -> rows("searchvenues.php", "venues", mapOf("v" to event.venue.trim()), ttlMs = 24 * 3_600_000L).firstOrNull()
        } ?: return null
        val capacity = venue.s("intCapacity") ?: event.venueCapacity.orEmpty()
        // Numeric capacities are grouped with spaces. For example, "60704" becomes "60,704" under
        // Locale.ROOT and then "60 704". Text that is not a number is left unchanged.
        val groupedCapacity = capacity.toLongOrNull()?.let { String.format(Locale.ROOT, "%,d", it).replace(',', ' ') } ?: capacity
        return SportsVenueInfo(
            name = venue.s("strVenue") ?: event.venue,
            city = venue.s("strLocation").orEmpty().ifBlank { event.venueCity.orEmpty() },
            country = venue.s("strCountry").orEmpty().ifBlank { event.country },
            capacity = groupedCapacity,
            opened = venue.s("intFormedYear").orEmpty(),
            description = venue.s("strDescriptionEN").orEmpty(),
            thumbUrl = venue.s("strThumb") ?: venue.s("strFanart1"),
            fanartUrl = venue.s("strFanart1") ?: venue.s("strFanart2")
        )
    }

    override suspend fun searchTeams(query: String): List<SportsTeam> =
        rows("searchteams.php", "teams", mapOf("t" to query.trim()), ttlMs = 60 * 60_000L).mapNotNull { obj ->
            SportsTeam(
                id = obj.s("idTeam") ?: return@mapNotNull null,
                name = obj.s("strTeam") ?: return@mapNotNull null,
                alternate = obj.s("strAlternate").orEmpty(),
                badge = obj.s("strBadge") ?: obj.s("strTeamBadge"),
                sport = obj.s("strSport").orEmpty(),
                leagueId = obj.s("idLeague").orEmpty(),
                country = obj.s("strCountry").orEmpty()
            )
        }

    override suspend fun standings(leagueId: String): List<SportsStanding> =
        rows("lookuptable.php", "table", mapOf("l" to leagueId), ttlMs = 60 * 60_000L).mapNotNull { obj ->
            SportsStanding(
                rank = obj.s("intRank").orEmpty(),
                team = obj.s("strTeam") ?: return@mapNotNull null,
                played = obj.s("intPlayed").orEmpty(),
                won = obj.s("intWin").orEmpty(),
                drawn = obj.s("intDraw").orEmpty(),
                lost = obj.s("intLoss").orEmpty(),
                points = obj.s("intPoints").orEmpty(),
                season = obj.s("strSeason").orEmpty(),
                form = obj.s("strForm").orEmpty()
            )
        }

    override suspend fun liveScores(): List<SportsEvent> =
        rows("livescore/all", "livescore", liveFeed = true, ttlMs = if (sharedBackend) 120_000L else 30_000L)
            .mapNotNull { parseEvent(it) }
            .map { it.copy(liveFeed = true) }

    override suspend fun matchDetails(event: SportsEvent): SportsMatchDetails {
        // Outside shared mode, or for events from another source, empty details are returned and
        // no request is made. The source check ignores case.
        if (!sharedBackend || !event.source.equals("TheSportsDB", true)) return SportsMatchDetails()
        val params = mapOf("id" to event.id)
        val lineup = rows("lookuplineup.php", "lineup", params, ttlMs = 15 * 60_000L).mapNotNull { player ->
            SportsLineupPlayer(
                name = player.s("strPlayer") ?: return@mapNotNull null,
                number = player.s("intSquadNumber").orEmpty(),
                positionGroup = player.s("strPosition").orEmpty(),
                isHome = player.s("idTeam") == event.homeId,
                starter = player.s("strSubstitute") != "Yes",
                avatar = player.s("strCutout") ?: player.s("strThumb")
            )
        }
        val statistics = rows("lookupeventstats.php", "eventstats", params, ttlMs = 15 * 60_000L).mapNotNull { stat ->
            SportsMatchStat(
                label = stat.s("strStat") ?: return@mapNotNull null,
                homeValue = stat.s("intHome").orEmpty(),
                awayValue = stat.s("intAway").orEmpty()
            )
        }
        val timeline = rows("lookuptimeline.php", "timeline", params, ttlMs = 15 * 60_000L).mapNotNull { item ->
            SportsMatchTimelineEvent(
                minute = item.s("intTime").orEmpty(),
                type = item.s("strTimeline") ?: return@mapNotNull null,
                player = item.s("strPlayer").orEmpty(),
                detail = item.s("strTimelineDetail").orEmpty(),
                isHome = item.s("idTeam") == event.homeId
            )
        }
        return SportsMatchDetails(timeline = timeline, stats = statistics, lineups = lineup)
    }

    /**
     * With a sport, the search endpoint returns its rows under "countries" rather than "leagues",
     * which is why the field name changes along with the path.
     */
    override suspend fun leagues(sport: String?): List<SportsLeague> =
        rows(
            if (sport == null) "all_leagues.php" else "search_all_leagues.php",
            if (sport == null) "leagues" else "countries",
            if (sport == null) emptyMap() else mapOf("s" to sport),
            ttlMs = 24 * 3_600_000L
        ).mapNotNull { obj ->
            val id = obj.s("idLeague") ?: return@mapNotNull null
            val name = obj.s("strLeague") ?: return@mapNotNull null
            // The badge falls back from strBadge to strLogo, then to SportsLeagueLogos.badgeFor.
            val badgeUrl = obj.s("strBadge") ?: obj.s("strLogo") ?: SportsLeagueLogos.badgeFor(id, name)
            SportsLeague(
                id = id,
                name = name,
                sport = obj.s("strSport").orEmpty(),
                badge = badgeUrl
            )
        }

    override suspend fun broadcasts(eventId: String): List<SportsBroadcast> =
        rows("lookuptv.php", "tvevent", mapOf("id" to eventId), ttlMs = 60 * 60_000L).mapNotNull { obj ->
            val channel = obj.s("strChannel") ?: return@mapNotNull null
            SportsBroadcast(name = channel, country = obj.s("strCountry").orEmpty())
        }

    /**
     * The id is matched first, trimmed and lowercased. Only when it matches nothing is the league
     * name tried. A name that matches nothing is returned as-is, without trimming.
     */
    private fun SportsLeague.tsdbLeagueName(): String =
        when (id.trim().lowercase(Locale.ROOT)) {
            "eng.1", "4328"  -> "English Premier League"
            "ita.1", "4332"  -> "Italian Serie A"
            "esp.1", "4335"  -> "Spanish La Liga"
            "ger.1", "4331"  -> "German Bundesliga"
            "fra.1", "4334"  -> "French Ligue 1"
            "usa.1", "4346"  -> "American Major League Soccer"
            "ned.1", "4337"  -> "Dutch Eredivisie"
            "por.1", "4344"  -> "Portuguese Primeira Liga"
            "sco.1", "4330"  -> "Scottish Premier League"
            "aus.1", "4356"  -> "Australian A-League"
            "afl", "4456", "4386" -> "Australian Football League"
            "nrl", "4416"    -> "Australian National Rugby League"
            "ipl", "4460"    -> "Indian Premier League"
            "bbl", "4461"    -> "Australian Big Bash League"
            else -> when (name.trim().lowercase(Locale.ROOT)) {
                "premier league"      -> "English Premier League"
                "serie a"             -> "Italian Serie A"
                "laliga", "la liga"   -> "Spanish La Liga"
                "bundesliga"          -> "German Bundesliga"
                "ligue 1"             -> "French Ligue 1"
                "mls"                 -> "American Major League Soccer"
                "eredivisie"          -> "Dutch Eredivisie"
                "primeira liga", "liga portugal" -> "Portuguese Primeira Liga"
                "scottish premiership"-> "Scottish Premier League"
                "a-league", "a-league men" -> "Australian A-League"
                "afl"                 -> "Australian Football League"
                "nrl"                 -> "Australian National Rugby League"
                "ipl"                 -> "Indian Premier League"
                "bbl"                 -> "Australian Big Bash League"
                else                  -> name
            }
        }

    companion object {
        /**
         * Shared by every instance through the companion object.
         */
        @Volatile
        internal var cooldown: Long = 0L
        internal var nextRequest: Long = 0L

        /**
         * All instances share this client unless one is passed to the constructor. callTimeout
         * caps the whole call at 25 seconds, whatever the connect and read timeouts allow.
         */
        private val sharedClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .callTimeout(25L, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        /**
         * The global lock used by requestSlot when sharedBackend is false.
         */
        private val gate: Mutex = Mutex()
        /**
         * Caps shared-mode requests at four running at once across all instances.
         */
        private val sharedSlots: Semaphore = Semaphore(4)
        /**
         * Per-URL gates for shared mode. It is only read or changed while synchronized on the map
         * itself.
         */
        private val sharedGates: MutableMap<String, RequestGate> = LinkedHashMap()
        /**
         * Maps each URL to its fetch time and rows. Every access in this class synchronizes on the
         * map. Nothing here removes entries; a refetch overwrites the old one.
         */
        internal val cache: LinkedHashMap<String, Pair<Long, List<JsonObject>>> = LinkedHashMap()

        internal fun parseEvent(o: JsonObject): SportsEvent? {
            // Rows without an event id or a date are skipped by every caller's mapNotNull.
            val id = o.s("idEvent") ?: return null
            val date = o.s("dateEvent") ?: return null
            val rawHome = o.s("strHomeTeam").orEmpty()
            val rawAway = o.s("strAwayTeam").orEmpty()
            val rawStatus = o.s("strStatus").orEmpty()
            val sport = o.s("strSport").orEmpty()
            val venue = o.s("strVenue").orEmpty()
            val venueId = o.s("idVenue")
            val city = o.s("strCity")
            val season = o.s("strSeason")
            val round = o.s("intRound")
            // A station list like "A, B / C" splits on comma, slash and semicolon into three
            // broadcasts, each tagged with the event's country.
            val tv = o.s("strTVStation")?.split(',', '/', ';')?.map { it.trim() }
                ?.filter { it.isNotBlank() }?.map { SportsBroadcast(it, o.s("strCountry").orEmpty()) }.orEmpty()
            // The checks are substring matches in this order, so the first that matches wins. For
            // example, "Boxing" matches "box" and becomes COMBAT, and "Motorsport" becomes
            // MOTORSPORT.
            val format = when {
                sport.contains("cricket", true) -> SportsEventFormat.CRICKET
                sport.contains("motor", true) || sport.contains("racing", true) -> SportsEventFormat.MOTORSPORT
                sport.contains("fight", true) || sport.contains("mma", true) || sport.contains("box", true) -> SportsEventFormat.COMBAT
                sport.contains("golf", true) -> SportsEventFormat.GOLF_TOURNAMENT
                sport.contains("tennis", true) -> SportsEventFormat.TENNIS
                else -> SportsEventFormat.TWO_TEAM
            }
            // Motorsport and golf events get blank home and away names. The title falls back to
            // "Home vs Away", or to whichever side is present when one is blank.
            return SportsEvent(
                id = id,
                title = o.s("strEvent") ?: listOf(rawHome, rawAway).filter(String::isNotBlank).joinToString(" vs "),
                sport = sport,
                league = o.s("strLeague").orEmpty(),
                leagueId = o.s("idLeague").orEmpty(),
                date = date,
                startUnix = SportsText.utcStart(o.s("strTimestamp"), date, o.s("strTime") ?: o.s("strEventTime")),
                home = if (format == SportsEventFormat.MOTORSPORT || format == SportsEventFormat.GOLF_TOURNAMENT) "" else rawHome,
                away = if (format == SportsEventFormat.MOTORSPORT || format == SportsEventFormat.GOLF_TOURNAMENT) "" else rawAway,
                homeId = o.s("idHomeTeam").orEmpty(),
                awayId = o.s("idAwayTeam").orEmpty(),
                homeScore = o.s("intHomeScore"),
                awayScore = o.s("intAwayScore"),
                status = SportsText.status(rawStatus),
                statusText = rawStatus,
                venue = venue,
                homeBadge = o.s("strHomeTeamBadge") ?: o.s("strBadge"),
                awayBadge = o.s("strAwayTeamBadge"),
                artwork = o.s("strThumb") ?: o.s("strPoster") ?: o.s("strSquare"),
                progress = o.s("strProgress").orEmpty(),
                source = "TheSportsDB",
                liveFeed = false,
                endDate = o.s("dateEventEnd"),
                country = o.s("strCountry").orEmpty(),
                videoUrl = o.s("strVideo"),
                venueId = venueId,
                venueCapacity = o.s("intCapacity"),
                season = season,
                matchday = round?.takeUnless { it == "0" || it == "Matchday 0" },
                broadcastHints = tv,
                outcome = o.s("strResult").orEmpty(),
                format = format,
                venueCity = city
            )
        }

        // Trimmed primitive value, or null when missing, empty or the literal "null".
        internal fun JsonObject.s(name: String): String? =
            get(name)
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it != "null" }

        /**
         * users counts the callers holding or waiting on this gate's mutex. requestSlot changes it
         * only while holding the sharedGates lock.
         */
        class RequestGate(val mutex: Mutex = Mutex(), var users: Int = 0)
    }
}
