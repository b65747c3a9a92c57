/*
 * Fetches sports data from ESPN's public site APIs with OkHttp and turns the JSON, read through
 * Gson, into the app's SportsEvent, SportsMatchDetails, SportsTeam, SportsLeague and
 * SportsStanding models. Daily events start in events(), which builds one scoreboard URL per
 * wanted sport, merges the scoreboard lists with the cricket feed, filters them by league and
 * removes repeats by event key; each scoreboard response goes through expandEvents and
 * parseEspnEvent in fetchScoreboardUrl. Match details, team pages, team lists, search and
 * standings each send their own request and parse the response with their own code, such as
 * parseEspnSummary for match summaries. Results are kept in ConcurrentHashMaps together with their
 * fetch time: feeds and details for 30 seconds and standings for 30 minutes, and only results with
 * content are stored. The companion's opt helpers return null instead of throwing on missing or
 * mistyped JSON, so most parsing is written as ?: fallback chains.
 */
package tv.mitalin.iptv.data.sports

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.abs

/**
 * ESPN (no key): team search and league standings.
 */
class EspnSportsProvider(
    internal val client: OkHttpClient = sharedClient,
    internal val apiBase: String = "https://site.api.espn.com/apis/site/v2/sports",
    internal val searchBase: String = "https://site.web.api.espn.com/apis/search/v2"
) : SportsProvider {
    /**
     * Holds stateless helpers with internal visibility, which can be called without a provider
     * instance, plus the HTTP client that the constructor uses by default.
     */
    companion object {
        /**
         * fetchScoreboardUrl sends this as its User-Agent. teamJson, matchDetails, searchTeams and
         * standings send the same text as an inline literal, so a change here has to be made there
         * as well.
         */
        const val BROWSER_USER_AGENT = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

        // Client shared by all providers: 10 s connect timeout, 15 s read timeout.
        private val sharedClient = OkHttpClient.Builder().apply {
            connectTimeout(10L, TimeUnit.SECONDS)
            readTimeout(15L, TimeUnit.SECONDS)
        }.build()


        /**
         * Returns the array only when the key holds one. A missing key, a JSON null or any other
         * element type gives null, whereas Gson's getAsJsonArray would throw for a value that is
         * not an array.
         */
        internal fun optArr(obj: JsonObject?, key: String): JsonArray? {
            val element = obj?.get(key) ?: return null
            return if (element.isJsonArray) element.asJsonArray else null
        }

        /**
         * Same rule as optArr, but for objects: a missing key, a JSON null, an array or a
         * primitive all give null, so callers can chain with ?. instead of guarding against
         * exceptions.
         */
        internal fun optObj(obj: JsonObject?, key: String): JsonObject? {
            val element = obj?.get(key) ?: return null
            return if (element.isJsonObject) element.asJsonObject else null
        }

        /** Trimmed primitive value, or null when missing, blank or the literal "null". */
        internal fun optStr(obj: JsonObject?, key: String): String? {
            val element = obj?.get(key) ?: return null
            // Arrays and objects are rejected here. A JSON null is not a primitive either, so it
            // also yields null. Numbers and booleans come back in string form, e.g. the number 3
            // gives "3" and true gives "true".
            if (!element.isJsonPrimitive) return null
            val value = element.asString.trim()
            // Text that is blank after trimming, or the literal text null, counts as absent, so "
            // " and "null" both return null and later fallbacks take over.
            return if (value.isNotEmpty() && value != "null") value else null
        }

        /**
         * Order for the badge: the preferred logo from the logos array, then the single logo
         * string. That URL goes through SportsLogoUrls.preferDarkVariant and is used when that
         * returns non-null; otherwise the flag object is passed to
         * SportsCountryFlags.fromEspnFlag. A null competitor goes straight to the flag step with a
         * null flag.
         */
        internal fun extractCompetitorBadge(competitor: JsonObject?): String? {
            val logo = pickPreferredEspnLogo(if (competitor != null) optArr(competitor, "logos") else null)
                ?: optStr(competitor, "logo")
            if (logo != null) {
                SportsLogoUrls.preferDarkVariant(logo)?.let { return it }
            }
            return SportsCountryFlags.fromEspnFlag(competitor?.getAsJsonObject("flag"))
        }

        /**
         * Prefers a dark full (non-scoreboard) logo, then any dark logo, then one meant for a black
         * background, then the first logo with an href.
         */
        internal fun pickPreferredEspnLogo(logos: JsonArray?): String? {
            if (logos == null) return null
            var darkLogo: String? = null
            var onBlackLogo: String? = null
            var firstLogo: String? = null
            // One pass keeps the first match of each tier, and a dark, full, non-scoreboard logo
            // returns at once. Example: entries A (rel default), B (rel dark, scoreboard) and C
            // (rel dark, full) return C. Without C the result is B, and with neither dark entry it
            // is A.
            for (i in 0 until logos.size()) {
                // Entries that are not objects, or have no usable href, are skipped and can never
                // become firstLogo.
                val logo = logos[i].takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val href = optStr(logo, "href") ?: continue
                if (firstLogo == null) firstLogo = href
                // rel values are trimmed and lowercased with Locale.ROOT, so "Dark" still matches.
                // A missing rel array acts as an empty set, and the entry can then only serve as
                // firstLogo.
                val rel = optArr(logo, "rel")
                    ?.mapNotNull { element ->
                        element.takeIf { it.isJsonPrimitive }?.asString?.trim()?.lowercase(Locale.ROOT)
                    }
                    ?.toSet()
                    ?: emptySet()
                if ("dark" in rel && "full" in rel && "scoreboard" !in rel) return href
                if ("dark" in rel && darkLogo == null) darkLogo = href
                if ("primary_logo_on_black_color" in rel && onBlackLogo == null) onBlackLogo = href
            }
            return darkLogo ?: onBlackLogo ?: firstLogo
        }

        @JvmName("optArrOf")
        internal fun JsonObject?.optArr(key: String): JsonArray? = optArr(this, key)

        /**
         * The receiver may be null, so chains such as x?.getAsJsonObject("a").optObj("b") compile
         * and give null without another safe-call operator.
         */
        @JvmName("optObjOf")
        internal fun JsonObject?.optObj(key: String): JsonObject? = optObj(this, key)

        /**
         * Used throughout expandEvents and parseEspnEvent on objects that may be null. For
         * example, comp.getAsJsonObject("type").optStr("abbreviation") gives null when type is
         * absent.
         */
        @JvmName("optStrOf")
        internal fun JsonObject?.optStr(key: String): String? = optStr(this, key)
    }

    /**
     * The cricket feed is built only on first use and parses its events with parseEspnEvent.
     */
    internal val cricket: EspnCricketFeed by lazy { EspnCricketFeed(client, apiBase, CricketEventParser(this)) }
    internal val teamScheduleLocks = ConcurrentHashMap<String, Mutex>()

    /**
     * Event lists from events(), keyed by "day:sport:league" and paired with the fetch time in
     * milliseconds. events() reuses an entry for 30 seconds, and requestFeedRefresh removes
     * entries by that timestamp.
     */
    internal val cache = ConcurrentHashMap<String, Pair<Long, List<SportsEvent>>>()
    /**
     * Standings keyed by the leagueId exactly as passed to standings(), paired with the fetch
     * time. An entry is reused for 30 minutes, and only non-empty lists are stored.
     */
    internal val standingsCache = ConcurrentHashMap<String, Pair<Long, List<SportsStanding>>>()
    /**
     * Match details keyed by SportsEvent.key and paired with the fetch time. matchDetails reuses
     * an entry for 30 seconds and stores only details that have some content.
     */
    private val detailsCache = ConcurrentHashMap<String, Pair<Long, SportsMatchDetails>>()


    /**
     * Each entry holds an id, a display name, the app sport name, the ESPN sport path segment and
     * the ESPN league slug. leagues(), the league lookup in parseEspnEvent, matchDetails,
     * teamRoute, teams and standings all search this list with firstOrNull, so the first match in
     * list order wins. The id differs from the slug only for NRL (slug 3) and International Rugby
     * (slug all).
     */
    internal val knownLeagues = listOf(
        LeagueSpec("eng.1", "Premier League", "Soccer", "soccer", "eng.1"),
        LeagueSpec("esp.1", "LaLiga", "Soccer", "soccer", "esp.1"),
        LeagueSpec("uefa.champions", "UEFA Champions League", "Soccer", "soccer", "uefa.champions"),
        LeagueSpec("uefa.europa", "UEFA Europa League", "Soccer", "soccer", "uefa.europa"),
        LeagueSpec("ita.1", "Serie A", "Soccer", "soccer", "ita.1"),
        LeagueSpec("ger.1", "Bundesliga", "Soccer", "soccer", "ger.1"),
        LeagueSpec("fra.1", "Ligue 1", "Soccer", "soccer", "fra.1"),
        LeagueSpec("usa.1", "MLS", "Soccer", "soccer", "usa.1"),
        LeagueSpec("aus.1", "A-League Men", "Soccer", "soccer", "aus.1"),
        LeagueSpec("ned.1", "Eredivisie", "Soccer", "soccer", "ned.1"),
        LeagueSpec("por.1", "Primeira Liga", "Soccer", "soccer", "por.1"),
        LeagueSpec("sco.1", "Scottish Premiership", "Soccer", "soccer", "sco.1"),
        LeagueSpec("conmebol.libertadores", "Copa Libertadores", "Soccer", "soccer", "conmebol.libertadores"),
        LeagueSpec("nba", "NBA", "Basketball", "basketball", "nba"),
        LeagueSpec("wnba", "WNBA", "Basketball", "basketball", "wnba"),
        LeagueSpec("mens-college-basketball", "NCAA Men's Basketball", "Basketball", "basketball", "mens-college-basketball"),
        LeagueSpec("nfl", "NFL", "American Football", "football", "nfl"),
        LeagueSpec("college-football", "NCAA Football", "American Football", "football", "college-football"),
        LeagueSpec("mlb", "MLB", "Baseball", "baseball", "mlb"),
        LeagueSpec("nhl", "NHL", "Ice Hockey", "hockey", "nhl"),
        LeagueSpec("f1", "Formula 1", "Motorsport", "racing", "f1"),
        LeagueSpec("ufc", "UFC", "Fighting", "mma", "ufc"),
        LeagueSpec("icc.test", "ICC World Test Championship", "Cricket", "cricket", "icc.test"),
        LeagueSpec("icc.t20", "Twenty20 International", "Cricket", "cricket", "icc.t20"),
        LeagueSpec("icc.odi", "One Day International", "Cricket", "cricket", "icc.odi"),
        LeagueSpec("ipl", "Indian Premier League", "Cricket", "cricket", "ipl"),
        LeagueSpec("bbl", "Big Bash League", "Cricket", "cricket", "bbl"),
        LeagueSpec("afl", "AFL", "Australian Football", "australian-football", "afl"),
        LeagueSpec("nrl", "NRL", "Rugby League", "rugby-league", "3"),
        LeagueSpec("rugby", "International Rugby", "Rugby Union", "rugby", "all"),
        LeagueSpec("atp", "ATP Tour", "Tennis", "tennis", "atp"),
        LeagueSpec("wta", "WTA Tour", "Tennis", "tennis", "wta"),
        LeagueSpec("pga", "PGA Tour", "Golf", "golf", "pga"),
    )

    /** TheSportsDB league id mapped to the ESPN (sport, league slug) pair. */
    internal val tsdbLeagueToEspn = mapOf(
        "4328" to ("soccer" to "eng.1"),
        "4329" to ("soccer" to "eng.2"),
        "4330" to ("soccer" to "sco.1"),
        "4331" to ("soccer" to "ger.1"),
        "4332" to ("soccer" to "ita.1"),
        "4334" to ("soccer" to "fra.1"),
        "4335" to ("soccer" to "esp.1"),
        "4337" to ("soccer" to "ned.1"),
        "4344" to ("soccer" to "por.1"),
        "4346" to ("soccer" to "usa.1"),
        "4356" to ("soccer" to "aus.1"),
        "4480" to ("soccer" to "uefa.champions"),
        "4481" to ("soccer" to "uefa.europa"),
        "4387" to ("basketball" to "nba"),
        "4516" to ("basketball" to "wnba"),
        "4607" to ("basketball" to "mens-college-basketball"),
        "4391" to ("football" to "nfl"),
        "4479" to ("football" to "college-football"),
        "4424" to ("baseball" to "mlb"),
        "4380" to ("hockey" to "nhl"),
        "4386" to ("australian-football" to "afl"),
        "4416" to ("rugby-league" to "3"),
        "4370" to ("racing" to "f1"),
        "4443" to ("mma" to "ufc"),
    )

    /**
     * Fixed at true. events() returns games in progress, which parseEspnEvent marks LIVE when the
     * status state is "in".
     */
    override val coversOngoingEvents: Boolean
        get() = true

    /**
     * liveScores() meets this by filtering today's UTC feed down to LIVE events.
     */
    override val supportsLiveScores: Boolean
        get() = true

    /**
     * Forwards to upcomingWindowEvents. Note the argument order there: sport comes first, then the
     * start day, the day count and the league id.
     */
    override suspend fun upcomingWindow(
        startUtcDay: String,
        days: Int,
        sport: String?,
        leagueId: String?,
    ): List<SportsEvent> = upcomingWindowEvents(sport, startUtcDay, days, leagueId)


    /**
     * Runs the full matchDetails lookup, or uses its 30-second cache, and keeps only the venue.
     * The result is null when the summary has no gameInfo venue and the event's own venue name is
     * blank.
     */
    override suspend fun venueDetails(event: SportsEvent) = matchDetails(event).venueInfo

    /**
     * sport is the app-facing name compared through sportMatches. espnSport and espnSlug form the
     * "sport/slug" path segment used in URLs by teams, teamRoute, matchDetails and standings.
     */
    data class LeagueSpec(
        val id: String,
        val name: String,
        val sport: String,
        val espnSport: String,
        val espnSlug: String,
    )

    // Recursively gathers the standings entries of a node and all its child groups.
    internal fun collectStandingEntries(node: JsonObject, sink: MutableList<JsonObject>) {
        /**
         * A node's own entries come before those of its children, in depth-first order. The
         * fallback rank idx+1 in standings therefore follows this order across groups. The walk
         * has no depth limit.
         */
        node.getAsJsonObject("standings")?.getAsJsonArray("entries")?.forEach { entryElement ->
            if (entryElement.isJsonObject) {
                sink.add(entryElement.asJsonObject)
            }
        }
        /**
         * Each child group is walked the same way, so nested groups at any depth add their entries
         * to the same sink.
         */
        node.getAsJsonArray("children")?.forEach { childElement ->
            if (childElement.isJsonObject) {
                collectStandingEntries(childElement.asJsonObject, sink)
            }
        }
    }

    // Tennis and motorsport events bundle several competitions; each one becomes its own event.
    private fun expandEvents(eventObj: JsonObject, sport: String): List<JsonObject> {
        // Tennis is detected by a case-insensitive prefix and racing by case-insensitive
        // substrings, which covers the sport names events() passes ("Tennis", "Motorsport"). For
        // tennis, the competitions of every grouping are flattened into one list, in grouping
        // order.
        val groupings = if (sport.startsWith("Tennis", true)) {
            buildList {
                eventObj.getAsJsonArray("groupings")?.forEach { element ->
                    val dayCompetitions = element.takeIf { it.isJsonObject }
                        ?.asJsonObject
                        ?.getAsJsonArray("competitions")
                        ?.toList()
                        .orEmpty()
                    addAll(dayCompetitions)
                }
            }
        } else if (sport.contains("racing", true) || sport.contains("motor", true)) {
            // Motorsport uses the event's own competitions array, and each competition becomes one
            // synthetic event.
            eventObj.getAsJsonArray("competitions")?.toList().orEmpty()
        } else
            emptyList()

        // Other sports, and tennis or racing events with no competitions, pass through unchanged
        // as a one-item list.
        if (groupings.isEmpty()) return listOf(eventObj)

        // Competitions that are not objects or lack an id are dropped. If all of them are dropped,
        // the result is empty rather than the original event.
        return groupings.mapNotNull { competitionElement ->
            val comp = competitionElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = comp.optStr("id") ?: return@mapNotNull null

            // Builds a synthetic event. Shared fields are copied from the parent, id and date come
            // from the competition, and competitions holds only that one competition.
            // parseEspnEvent therefore reads competitors and status from the competition, and uses
            // the copied parent status only as a fallback.
            JsonObject().apply {
                listOf("name", "season", "venue", "links", "status").forEach { k ->
                    eventObj.get(k)?.let { add(k, it) }
                }
                addProperty("id", id)
                // A missing competition date is stored as JSON null, which optStr treats as
                // absent. parseEspnEvent then tries the competition date (the same object) and
                // finally its fallback day.
                add("date", comp.get("date"))
                add("competitions", JsonArray().apply { add(comp) })
                // Each side's name comes from the athlete, then the team, then the roster
                // displayName. Competitors with none of these are left out of the title.
                val athleteNames = comp.getAsJsonArray("competitors")
                    ?.mapNotNull { competitorElement ->
                        val competitor = competitorElement.takeIf { it.isJsonObject }?.asJsonObject
                        competitor?.getAsJsonObject("athlete").optStr("displayName")
                            ?: competitor?.getAsJsonObject("team").optStr("displayName")
                            ?: competitor?.getAsJsonObject("roster").optStr("displayName")
                    }.orEmpty()
                // This replaces the copied parent name. Tennis titles join the players with " v ",
                // e.g. "A v B". Motorsport titles are the parent name, a middle dot and the
                // competition type abbreviation, e.g. "X · Y". An empty tennis title later makes
                // parseEspnEvent build the title from the side names.
                addProperty("name", if (sport.startsWith("Tennis", true))
                    athleteNames.joinToString(" v ")
                else
                    "${eventObj.optStr("name").orEmpty()} · ${comp.getAsJsonObject("type").optStr("abbreviation").orEmpty()}"
                )
            }
        }
    }

    /**
     * Blocking: the call runs on the current thread and execute can throw IOException. The result
     * is an empty list for a non-2xx status, a missing body, a root that is not an object, or a
     * missing events array; otherwise every event is expanded and parsed. extraMetadata is passed
     * on as parseEspnEvent's fallbackDate.
     */
    @Throws(IOException::class)
    internal fun fetchScoreboardUrl(
        url: String,
        sport: String,
        defaultLeague: String,
        extraMetadata: String
    ): List<SportsEvent> {
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        requestBuilder.header("User-Agent", BROWSER_USER_AGENT)
        requestBuilder.header("Accept", "application/json")
        val request = requestBuilder.build()

        val events = mutableListOf<SportsEvent>()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body ?: return emptyList()
            // The body is streamed into Gson instead of being read into a String first. The use
            // blocks close the reader and the response, which releases the connection.
            val root = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8), 8192).use { reader ->
                JsonParser.parseReader(reader).takeIf { it.isJsonObject }?.asJsonObject
            } ?: return emptyList()

            // Only the first leagues entry is read; it gives the default league name and slug for
            // every event in this response. Example: with no leagues array and defaultLeague
            // "NBA", leagueName is "NBA" and leagueSlug is "nba".
            val leagues = root.getAsJsonArray("leagues")
            val leagueObj = if (leagues != null && leagues.size() > 0 && leagues.get(0).isJsonObject)
                leagues.get(0).asJsonObject
            else
                null
            val leagueName = leagueObj.optStr("name") ?: defaultLeague
            val leagueSlug = leagueObj.optStr("slug") ?: leagueObj.optStr("id") ?: defaultLeague.lowercase()
            val eventsArray = root.getAsJsonArray("events") ?: return emptyList()

            for (i in 0 until eventsArray.size()) {
                val element = eventsArray.get(i)
                if (element != null && element.isJsonObject) {
                    for (expanded in expandEvents(element.asJsonObject, sport)) {
                        // Each expanded event is parsed inside runCatching, so a malformed event
                        // is skipped instead of losing the whole scoreboard. A null result from
                        // parseEspnEvent, which means the event had no id, is skipped the same
                        // way.
                        runCatching {
                            parseEspnEvent(expanded, sport, leagueName, leagueSlug, extraMetadata)
                        }.getOrNull()?.let { events.add(it) }
                    }
                }
            }
        }
        return events
    }

    /**
     * Maps one scoreboard event, or a synthetic event from expandEvents, to a SportsEvent. It
     * returns null only when the event has no id; all other fields fall back to empty strings,
     * nulls or the given defaults. Team data come from competitions[0] when present, otherwise
     * from the event itself. leagueSlug guides the known-league lookup and is the last league-id
     * fallback, and fallbackDate supplies the day when the date cannot be parsed.
     */
    internal fun parseEspnEvent(
        event: JsonObject,
        sport: String,
        defaultLeagueName: String,
        leagueSlug: String,
        fallbackDate: String,
    ): SportsEvent? {
        val id = event.optStr("id") ?: return null
        // A blank name here is filled in later from the side names; see finalEventName.
        val eventName = event.optStr("name")
            ?: event.optStr("shortName")
            ?: ""

        // competitions[0] for team data; fall back to event-level
        val competitions = event.getAsJsonArray("competitions")
        // competitions[0] is used only when it is an object. Otherwise the event object stands in,
        // so the same lookups below work on both shapes.
        val competition = competitions
            ?.takeIf { it.size() > 0 }
            ?.get(0)?.takeIf { it.isJsonObject }?.asJsonObject
            ?: event

        // competitors — home/away
        val competitors = competition.getAsJsonArray("competitors")
        // homeAway decides each side. An entry without it counts as home at index 0 and as away at
        // any other index. A later entry for the same side overwrites an earlier one, and a side
        // still unset falls back to index 0 (home) or index 1 (away). Example: three entries all
        // marked away give away = third entry and home = first entry.
        val homeComp: JsonObject?
        val awayComp: JsonObject?
        if (competitors != null) {
            var h: JsonObject? = null
            var a: JsonObject? = null
            for (i in 0 until competitors.size()) {
                val c = competitors[i].takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val side = c.optStr("homeAway") ?: if (i == 0) "home" else "away"
                if (side == "home") h = c else a = c
            }
            homeComp = h ?: competitors.takeIf { it.size() > 0 }
                ?.get(0)?.takeIf { it.isJsonObject }?.asJsonObject
            awayComp = a ?: competitors.takeIf { it.size() > 1 }
                ?.get(1)?.takeIf { it.isJsonObject }?.asJsonObject
        } else {
            homeComp = null
            awayComp = null
        }

        // Team objects are preferred and athlete objects cover individual sports. Ids, badges and
        // colors below are read from this object.
        val homeTeam = homeComp?.getAsJsonObject("team") ?: homeComp?.getAsJsonObject("athlete")
        val awayTeam = awayComp?.getAsJsonObject("team") ?: awayComp?.getAsJsonObject("athlete")

        // Only the exact sport "Tennis" with no competitor entries gets empty names. Everywhere
        // else, competitorName supplies a placeholder when no name is found.
        val noCompetitors = sport == "Tennis" && homeComp == null && awayComp == null
        // The competitor entry is passed before its team or athlete object. competitorName tries
        // the names on the latter first and reads the roster from the former.
        val homeName = if (noCompetitors) "" else competitorName(sport, homeComp, homeTeam)
        val awayName = if (noCompetitors) "" else competitorName(sport, awayComp, awayTeam)
        // Ids prefer the team or athlete id over the competitor entry id. Possession and the
        // timeline sides below compare team ids against these values.
        val homeId   = homeTeam?.optStr("id")    ?: homeComp?.optStr("id")    ?: ""
        val awayId   = awayTeam?.optStr("id")    ?: awayComp?.optStr("id")    ?: ""
        // Badges go through extractCompetitorBadge on the team or athlete object, so an athlete
        // without logos falls back to its flag.
        val homeLogo = extractCompetitorBadge(homeTeam)
        val awayLogo = extractCompetitorBadge(awayTeam)

        // Colors are kept only when they are exactly six characters long, and they get a leading
        // #, e.g. "ff0000" becomes "#ff0000". Values of other lengths, including ones already
        // prefixed with #, give null.
        val homeColor = homeTeam?.optStr("color")?.takeIf { it.length == 6 }?.let { "#$it" }
        val awayColor = awayTeam?.optStr("color")?.takeIf { it.length == 6 }?.let { "#$it" }

        // Score via extractScore; Tennis falls back to setsWon counts.
        val homeScore = extractScore(homeComp)
            ?: if (sport == "Tennis") setsWon(homeComp, awayComp) else null
        // The opponent is passed second, so each set is judged against the game count at the same
        // position in the other side's linescores.
        val awayScore = extractScore(awayComp)
            ?: if (sport == "Tennis") setsWon(awayComp, homeComp) else null

        // Season record (e.g. "32-11", "12-4-6")
        val homeRecord = homeComp?.getAsJsonArray("records")?.firstOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
        val awayRecord = awayComp?.getAsJsonArray("records")?.firstOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
        // Only the first records entry is read, and its summary is kept as given.
        val homeRecordSummary = homeRecord?.optStr("summary")
        val awayRecordSummary = awayRecord?.optStr("summary")

        // Recent form
        val homeForm = homeComp?.optStr("form") ?: ""
        val awayForm = awayComp?.optStr("form") ?: ""

        // status — multi-bout fights keep it at event level, single-bout at competition level
        val isFightMulti = sport.equals("Fighting", ignoreCase = true) && (competitions?.size() ?: 0) > 2
        val status = (if (isFightMulti) event.getAsJsonObject("status") ?: competition.getAsJsonObject("status")
            else competition.getAsJsonObject("status") ?: event.getAsJsonObject("status"))
        val statusType = status?.getAsJsonObject("type")
        // A missing state counts as "pre", which maps to SCHEDULED unless the status name says
        // otherwise.
        val statusState = statusType?.optStr("state") ?: "pre"
        // The status text prefers shortDetail, then detail, then description. It becomes
        // statusText and the clock fallback, and for cricket, tennis and motorsport it is also the
        // detail line.
        var statusDetail = statusType?.optStr("shortDetail")
            ?: statusType?.optStr("detail")
            ?: statusType?.optStr("description")
            ?: ""

        // Cricket: append the break label to the status line (when it isn't already there)
        if (sport.equals("Cricket", ignoreCase = true)) {
            // All status texts are joined so the break label can be found in any of them. The
            // label is put in front only when statusDetail does not already carry one, and blank
            // parts are dropped. Example: label L with detail D gives "L · D"; with an empty
            // detail the result is just "L".
            val breakText = listOfNotNull(
                statusType?.optStr("description"),
                statusType?.optStr("detail"),
                statusDetail,
                status?.optStr("summary"),
            ).joinToString(" ")
            SportsText.cricketBreakLabel(breakText)?.let { label ->
                if (SportsText.cricketBreakLabel(statusDetail) == null) {
                    statusDetail = listOf(label, statusDetail)
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                }
            }
        }

        // a zero clock counts as no clock; the status line is shown instead
        val rawClock = status?.optStr("displayClock")
        // The zero check compares exact strings: "0:00" matches but "00:00" does not. A missing
        // clock also falls back to statusDetail.
        val statusClock = rawClock?.takeUnless { it in setOf("0.0", "0:00", "0'", "0") } ?: statusDetail

        // cancelled / postponed overrides "state"
        val statusNameRaw = ("${statusType?.optStr("name") ?: ""} ${statusType?.optStr("description") ?: ""}").lowercase()
        // Order matters. Cancel, abandon and postpone wording overrides the state; then the state
        // "in" or "post" decides LIVE or FINISHED; delay or suspend wording only counts when the
        // state is neither. Example: a name containing delay with state "in" is LIVE, and with
        // state "pre" it is UNKNOWN.
        val statusEnum = when {
            "cancel" in statusNameRaw || "abandon" in statusNameRaw -> SportsStatus.CANCELLED
            "postpon" in statusNameRaw -> SportsStatus.POSTPONED
            statusState.equals("in", ignoreCase = true) -> SportsStatus.LIVE
            statusState.equals("post", ignoreCase = true) -> SportsStatus.FINISHED
            "delay" in statusNameRaw || "suspend" in statusNameRaw -> SportsStatus.UNKNOWN
            else -> SportsStatus.SCHEDULED
        }

        // date (ISO 8601 → epoch seconds UTC)
        val dateStr = event.optStr("date") ?: competition.optStr("date") ?: ""
        // Epoch seconds, or null when no parser accepts the text.
        val timestamp = parseIsoToUnixSeconds(dateStr)
        val date = if (timestamp != null) {
            // The day is formatted in UTC, so it lines up with the UTC day strings that events()
            // is called with. A new SimpleDateFormat is created on every call because that class
            // is not thread-safe.
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(timestamp * 1000))
        } else {
            // Without a parsable date, the first ten characters of fallbackDate are used, so
            // either a yyyy-MM-dd day or a longer timestamp becomes its day part.
            fallbackDate.take(10)
        }

        // multi-day end date
        val endDateStr = competition.optStr("endDate") ?: event.optStr("endDate")
        // Limited-overs matches never get an end date.
        val classObjType = competition.getAsJsonObject("class")
            ?.optStr("eventType") ?: competition.getAsJsonObject("class")?.optStr("generalClassCard") ?: ""
        // Limited-overs formats are matched on the uppercased class type, so "t20i" also counts.
        // These matches get no end date even when the feed supplies one.
        val isLimitedOvers = sport.equals("Cricket", ignoreCase = true) &&
            (classObjType.uppercase() in listOf("ODI", "T20", "T20I", "LIST A", "T10", "100"))
        val endDate: String?
        if (sport.equals("Cricket", ignoreCase = true)) {
            val desc = event.optStr("description") ?: ""
            // Cricket: prefer the last day parsed from the description.
            val fromDesc = SportsCricketDates.publishedEnd(desc, date)
            // The feed endDate is cut to ten characters and kept only when those look like
            // yyyy-MM-dd. A full ISO timestamp thus becomes its day, and malformed text gives
            // null; the non-cricket branch below follows the same rule.
            endDate = if (isLimitedOvers) null else (fromDesc
                ?: endDateStr?.take(10)?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) })
        } else {
            endDate = endDateStr?.take(10)?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
        }

        // league name + id
        val leagueObj = event.getAsJsonObject("league") ?: competition.getAsJsonObject("league")
        // season.slug carries the competition title (e.g. "australian-swimming-championships")
        val seasonObj = event.getAsJsonObject("season")
        // A missing slug becomes empty, which leaves seasonSlugName blank, and the name search
        // below then finds nothing.
        val seasonSlugRaw = seasonObj?.optStr("slug") ?: ""
        // strip a leading year or year-range (e.g. "2026-27-australian-swimming-championships")
        val seasonSlug = seasonSlugRaw.replace(Regex("^\\d{4}(?:-\\d{2,4})?-"), "")
        val seasonSlugName = seasonSlug.replace('-', ' ')

        // resolve the known league: by id or ESPN slug, else by a league name found in the season slug
        val leagueSpec = knownLeagues.firstOrNull {
            // First pass: the spec id equals leagueSlug exactly, or the ESPN slug matches ignoring
            // case within a matching sport. Second pass: among specs whose sport name equals this
            // sport ignoring case (not through sportMatches), the longest name found in the season
            // slug text wins, so a longer name beats a shorter one it contains.
            it.id == leagueSlug || (sportMatches(it.sport, sport) && it.espnSlug.equals(leagueSlug, ignoreCase = true))
        } ?: knownLeagues.filter { it.sport.equals(sport, ignoreCase = true) }
            .sortedByDescending { it.name.length }
            .firstOrNull { seasonSlugName.contains(it.name, ignoreCase = true) }
        val leagueObjName = leagueObj?.optStr("name") ?: leagueObj?.optStr("shortName")
        // Precedence: the NRL override, then the feed's league name, then the known spec name,
        // then the season slug title-cased word by word, and finally defaultLeagueName. Example:
        // the slug text "big cup final" becomes "Big Cup Final".
        val leagueName = when {
            // NRL: a missing or generic "Rugby League" name keeps the NRL identity.
            leagueSpec != null && leagueSpec.id == "nrl" && (leagueObjName == null || leagueObjName.equals("Rugby League", ignoreCase = true)) -> leagueSpec.name
            leagueObjName != null -> leagueObjName
            else -> leagueSpec?.name
                ?: seasonSlugName.takeIf { it.isNotBlank() }
                    ?.split(' ')?.joinToString(" ") { word -> word.replaceFirstChar { c -> c.uppercaseChar() } }
                ?: defaultLeagueName
        }

        // league id: cricket series id from the event links, else the league slug/id,
        // else the known spec id, else the `~l:` part of the uid, else the configured slug
        val leagueId = run {
            // For cricket, the series id is taken from a link shaped like
            // .../cricket/series/123/game/<event id>, giving "123". The event id is regex-escaped
            // and must be followed by / or the end of the link, so game 45 does not match game
            // 456.
            val fromLinks = if (sport.equals("Cricket", ignoreCase = true)) {
                event.getAsJsonArray("links")
                    ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                    ?.firstNotNullOfOrNull { link ->
                        val href = link.optStr("href") ?: ""
                        Regex("/cricket/series/(\\d+)/game/${Regex.escape(id)}(?:/|\$)").find(href)?.groupValues?.get(1)
                    }
            } else null
            var leagueKey = leagueObj?.optStr("slug") ?: leagueObj?.optStr("id")
            // NRL: a missing or generic "3" league id takes the NRL spec id
            if (leagueSpec != null && leagueSpec.id == "nrl" && (leagueKey == null || leagueKey == "3")) {
                leagueKey = leagueSpec.id
            }
            // The chain ends with leagueSlug, so leagueId is never null. The uid step applies to
            // any sport whose earlier steps give nothing, not only cricket.
            fromLinks
                ?: leagueKey
                ?: leagueSpec?.id
                // cricket uid "~c:XXXX~l:YYYY" — extract just the l: part
                ?: Regex("~l:([0-9]+)").find(event.optStr("uid") ?: "")?.groupValues?.get(1)
                ?: leagueSlug
        }

        // venue
        val venue = competition.getAsJsonObject("venue")
        // The venue name prefers fullName. A missing venue gives an empty string, which
        // parseEspnSummary later treats as having no fallback venue.
        val ground = venue?.optStr("fullName") ?: venue?.optStr("shortName") ?: ""
        val venueCity = venue?.getAsJsonObject("address")?.optStr("city")
        // Capacity is kept as the string the feed gives.
        val venueCapacity = venue?.optStr("capacity")

        // neutral site
        val neutralSite = competition.get("neutralSite")?.takeIf { it.isJsonPrimitive }?.asBoolean == true

        // week label
        val weekLabel = event.getAsJsonObject("week")?.optStr("text") ?: competition.getAsJsonObject("week")?.optStr("text")

        // broadcasts
        // broadcasts[].names holds plain strings (e.g. ["ACCY"])
        val broadcasts = mutableListOf<SportsBroadcast>()
        // Every plain broadcast entry is labelled with country "US". Each non-blank string in
        // names becomes one SportsBroadcast, and name is read only when the names array is absent.
        competition.getAsJsonArray("broadcasts")?.forEach { elem ->
            val b = elem.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            val namesArr = b.getAsJsonArray("names")
            if (namesArr != null) {
                namesArr.forEach { nameElem ->
                    if (nameElem.isJsonPrimitive) nameElem.asString?.trim()?.let { name ->
                        if (name.isNotEmpty()) broadcasts.add(SportsBroadcast(name, "US"))
                    }
                }
            } else {
                // Fallback: a single name field
                b.optStr("name")?.let { broadcasts.add(SportsBroadcast(it, "US")) }
            }
        }
        // The channel is the media short name, else the lang field. The market type serves as the
        // country label and defaults to "US". Repeats across both arrays are removed later with
        // distinct().
        competition.getAsJsonArray("geoBroadcasts")?.forEach { elem ->
            val b = elem.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            val channelName = b.getAsJsonObject("media")?.optStr("shortName")
                ?: b.optStr("lang")
            val country = b.getAsJsonObject("market")?.optStr("type") ?: "US"
            if (channelName != null && channelName.isNotBlank()) {
                broadcasts.add(SportsBroadcast(channelName, country))
            }
        }

        // event format
        val format = when {
            // Substring checks on the sport name, first match wins: "Cricket" gives CRICKET,
            // "Motorsport" gives MOTORSPORT, "Fighting" gives COMBAT through fight, "Golf" gives
            // GOLF_TOURNAMENT and "Tennis" gives TENNIS. Everything else, American Football
            // included, is TWO_TEAM.
            sport.contains("cricket", ignoreCase = true) -> SportsEventFormat.CRICKET
            sport.contains("racing", ignoreCase = true) || sport.contains("motor", ignoreCase = true) -> SportsEventFormat.MOTORSPORT
            sport.contains("mma", ignoreCase = true) || sport.contains("fight", ignoreCase = true) -> SportsEventFormat.COMBAT
            sport.contains("golf", ignoreCase = true) -> SportsEventFormat.GOLF_TOURNAMENT
            sport.contains("tennis", ignoreCase = true) -> SportsEventFormat.TENNIS
            else -> SportsEventFormat.TWO_TEAM
        }

        // possession — which side has the ball (2-team sports)
        val situation = competition.getAsJsonObject("situation")
        // Only a JSON boolean true counts; a missing or non-primitive value is false.
        val isRedZone = situation?.get("isRedZone")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        val possessedTeamId = situation?.optStr("possession") ?: ""
        // possession holds a team id. It maps to home or away only when it equals that side's id,
        // and otherwise the result is empty.
        val possession = when {
            possessedTeamId.isNotBlank() && possessedTeamId == homeId -> "home"
            possessedTeamId.isNotBlank() && possessedTeamId == awayId -> "away"
            else -> ""
        }

        // American football in-play context (live only)
        val statusExtraParts = mutableListOf<String>()
        // The down-and-distance text is added only while the game is LIVE. When both texts exist
        // and the down text does not already contain the position text, they are joined: "3rd & 5"
        // and "OWN 25" give "3rd & 5 at OWN 25". The red-zone marker is added after it.
        if (sport.equals("American Football", ignoreCase = true)) {
            if (statusEnum == SportsStatus.LIVE && situation != null) {
                val dd = situation.optStr("downDistanceText") ?: situation.optStr("shortDownDistanceText")
                val pt = situation.optStr("possessionText")
                val dd2 = when {
                    !dd.isNullOrBlank() && !pt.isNullOrBlank() && !dd.contains(pt, ignoreCase = true) -> dd+(" at ")+pt
                    dd.isNullOrBlank() -> ""
                    else -> dd
                }
                if (dd2.isNotBlank()) statusExtraParts.add(dd2)
                if (isRedZone) statusExtraParts.add("RED ZONE")
            }
        } else if (sport.equals("Baseball", ignoreCase = true)) {
            // baseball — outs + occupied bases while live
            if (statusEnum == SportsStatus.LIVE && situation != null) {
                // Example: outs "1" gives "1 Out" and "2" gives "2 Outs". A value that is not a
                // number adds nothing.
                val outs = situation.optStr("outs")?.toIntOrNull()
                if (outs != null) statusExtraParts.add("$outs ${if (outs == 1) "Out" else "Outs"}")
                val onFirst = situation.get("onFirst")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val onSecond = situation.get("onSecond")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val onThird = situation.get("onThird")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                // Bases are listed in order. All three give "Bases loaded", first and third give
                // "On 1st & 3rd", and none adds nothing.
                val occupied = buildList {
                    if (onFirst) add("1st")
                    if (onSecond) add("2nd")
                    if (onThird) add("3rd")
                }
                when {
                    occupied.size == 3 -> statusExtraParts.add("Bases loaded")
                    occupied.isNotEmpty() -> statusExtraParts.add("On ${occupied.joinToString(" & ")}")
                }
            }
            // featured athletes on the status object, keyed W/L/S/P; at most three are shown
            val featured = (status?.getAsJsonArray("featuredAthletes"))
                ?.let { arr ->
                    (0 until arr.size()).mapNotNull { arr[it]?.takeIf { e -> e.isJsonObject }?.asJsonObject }
                        .mapNotNull { fa ->
                            val abbr = fa.optStr("abbreviation")
                                ?: fa.optStr("name")?.take(1)?.uppercase()
                                ?: return@mapNotNull null
                            val ath = fa.getAsJsonObject("athlete") ?: return@mapNotNull null
                            val name = ath.optStr("shortName") ?: ath.optStr("lastName") ?: return@mapNotNull null
                            // abbreviation falls back to the uppercased first letter of name.
                            // Entries without an athlete short name or last name, or with a letter
                            // other than W, L, S or P, are dropped. Unlike outs and bases, this
                            // part is added whatever the status.
                            if (abbr in listOf("W", "L", "S", "P")) "$abbr: $name" else null
                        }
                }
            if (!featured.isNullOrEmpty()) statusExtraParts.add(featured.take(3).joinToString(" · "))
        }

        // knockout series scores (soccer: pens/agg) + per-team shootout/aggregate
        val scoreForKnockoutHome = homeComp?.optObj("shootoutScore")?.optStr("displayValue")
            ?: homeComp?.optStr("shootoutScore")
        val scoreForKnockoutAway = awayComp?.optObj("shootoutScore")?.optStr("displayValue")
            ?: awayComp?.optStr("shootoutScore")
        // Penalties are shown only when both sides have a shootout value, either as an object's
        // displayValue or as a plain string; e.g. 4 and 3 give "Pens: 4-3".
        if (!scoreForKnockoutHome.isNullOrBlank() && !scoreForKnockoutAway.isNullOrBlank()) {
            statusExtraParts.add("Pens: $scoreForKnockoutHome-$scoreForKnockoutAway")
        }
        val scoreForAggHome = homeComp?.optObj("aggregateScore")?.optStr("displayValue")
            ?: homeComp?.optStr("aggregateScore")
        val scoreForAggAway = awayComp?.optObj("aggregateScore")?.optStr("displayValue")
            ?: awayComp?.optStr("aggregateScore")
        // The aggregate needs both sides and is skipped when both are exactly "0", so "Agg: 0-0"
        // never appears while "Agg: 1-0" does.
        if (!scoreForAggHome.isNullOrBlank() && !scoreForAggAway.isNullOrBlank()
            && (scoreForAggHome != "0" || scoreForAggAway != "0")) {
            statusExtraParts.add("Agg: $scoreForAggHome-$scoreForAggAway")
        }

        // match timeline from competition.details: keep goals and red cards.
        val timeline = mutableListOf<SportsMatchTimelineEvent>()
        val detailsArr = competition.getAsJsonArray("details")
        if (detailsArr != null) {
            // Details are read in feed order, so the timeline keeps the order the feed gives.
            for (i in 0 until detailsArr.size()) {
                val d = detailsArr[i]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val isScoring = d.get("scoringPlay")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val isRed = d.get("redCard")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                if (!isScoring && !isRed) continue

                val clock = (d.getAsJsonObject("clock")?.optStr("displayValue") ?: "").trim()
                val who = d.getAsJsonArray("athletesInvolved")
                    ?.firstOrNull()
                    ?.takeIf { it.isJsonObject }?.asJsonObject
                val scorer = who?.optStr("shortName") ?: who?.optStr("displayName") ?: ""
                if (scorer.isBlank() && clock.isBlank()) continue   // nothing to show
                val isPen = d.get("penaltyKick")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val isOwn = d.get("ownGoal")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val teamId = d.getAsJsonObject("team")?.optStr("id") ?: ""
                // A missing team id counts as home, so events without a team appear on the home
                // side.
                val sideIsHome = teamId.isBlank() || teamId == homeId
                timeline.add(
                    SportsMatchTimelineEvent(
                        minute = clock,
                        type = when {
                            // A red card is checked first, then penalty, then own goal, and the
                            // detail label uses the same order, so an entry flagged as both
                            // penalty and own goal is labelled as a penalty.
                            isRed -> "Red Card"
                            isPen -> "Penalty Goal"
                            isOwn -> "Own Goal"
                            else -> "Goal"
                        },
                        player = scorer,
                        detail = when { isPen -> "(pen)"; isOwn -> "(og)"; else -> "" },
                        isHome = sideIsHome,
                    )
                )
            }
        }

        // Parts are joined with " · ", e.g. ["1 Out", "On 2nd"] gives "1 Out · On 2nd".
        val statusExtra = statusExtraParts.joinToString(" · ")

        // cricket, racing and tennis show the phase label as detail.
        val showPhaseAsDetail = (format == SportsEventFormat.CRICKET ||
            format == SportsEventFormat.MOTORSPORT || format == SportsEventFormat.TENNIS) && statusDetail.isNotBlank()
        // When the phase label is blank, the live situation text is used instead, and otherwise
        // nothing. The result also serves as the summary fallback below.
        val eventDetail = when {
            showPhaseAsDetail -> statusDetail
            statusExtra.isNotBlank() -> statusExtra
            else -> ""
        }

        // Same more-than-two-competitions rule as isFightMulti, but keyed on the COMBAT format
        // instead of the exact sport name.
        val combatComps = format == SportsEventFormat.COMBAT && (competitions?.size() ?: 0) > 2

        // multi-participant results for golf leaderboards, full card sides and racing finishing orders.
        val results: List<SportsParticipantResult> = when {
            // Each bout with at least one athlete name becomes one result named "A v B", with the
            // bout type abbreviation as rank and its short status text as score.
            combatComps -> {
                // MMA card: one bout per competitions[] entry.
                competitions?.mapNotNull { bEl ->
                    val b = bEl.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    val boutComps = b.getAsJsonArray("competitors") ?: return@mapNotNull null
                    val names = mutableListOf<String>()
                    for (ci in 0 until boutComps.size()) {
                        val bc = boutComps[ci]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                        val fighter = bc.getAsJsonObject("athlete")?.optStr("displayName") ?: continue
                        names.add(fighter)
                    }
                    if (names.isEmpty()) return@mapNotNull null
                    SportsParticipantResult(
                        name = names.joinToString(" v "),
                        rank = b.getAsJsonObject("type")?.optStr("abbreviation") ?: "",
                        score = b.getAsJsonObject("status")
                            ?.getAsJsonObject("type")?.optStr("shortDetail") ?: "",
                    )
                } ?: emptyList()
            }
            // A single bout has no participant list; its two fighters stay as home and away.
            format == SportsEventFormat.COMBAT -> emptyList()   // single bout
            (format == SportsEventFormat.GOLF_TOURNAMENT || format == SportsEventFormat.MOTORSPORT)
                && competitors != null -> competitors.mapNotNull { cRaw ->
                val c = cRaw.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // `order` is the finishing/leaderboard position for golf + motorsport.
                val playerName = (c.getAsJsonObject("athlete") ?: c.getAsJsonObject("team"))
                    ?.optStr("displayName") ?: return@mapNotNull null
                // Each competitor with a display name becomes one row, in feed order. rank is the
                // order field as given and score is the raw score string, and both are empty when
                // absent.
                SportsParticipantResult(
                    name = playerName,
                    rank = c.optStr("order") ?: "",
                    score = c.optStr("score") ?: "",
                )
            }
            else -> emptyList()
        }

        // display name, built from the sides when missing
        val finalEventName = eventName.ifBlank {
            // Example: sides "A" and "B" give "A vs B". With one side blank the title is the other
            // name, and with both blank it is empty.
            listOf(homeName, awayName).filter { it.isNotBlank() }.joinToString(" vs ")
        }
        // Golf, motorsport and fight cards show the participant list, so their card home and away
        // names are left blank.
        val isPerGroup = format == SportsEventFormat.GOLF_TOURNAMENT || format == SportsEventFormat.MOTORSPORT || combatComps

        // List card
        val cardHome = if (isPerGroup) "" else homeName
        val cardAway = if (isPerGroup) "" else awayName
        // Scores are hidden only for SCHEDULED. Postponed, cancelled and unknown events still show
        // whatever scores the feed gives.
        val showScores = statusEnum != SportsStatus.SCHEDULED
        val cardHomeScore = when {
            !showScores -> null
            else -> homeScore
        }
        val cardAwayScore = when {
            !showScores -> null
            else -> awayScore
        }
        // Cricket progress joins the session and the clock, e.g. "S · C". Other sports show the
        // clock, which already falls back to statusDetail.
        val cardStatus = when {
            sport.equals("Cricket", ignoreCase = true) -> listOfNotNull(
                status?.optStr("session"),
                statusClock.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            else -> statusClock
        }

        // Detail
        val liveNow = statusEnum == SportsStatus.LIVE
        // distinct() relies on SportsBroadcast equality, so the same name and country given by
        // both arrays appears once.
        val uniqueBroadcasts = broadcasts.distinct()
        // Cricket fills innings and leaves periods empty; every other format does the reverse.
        val inningsHome = if (format == SportsEventFormat.CRICKET) innings(homeComp) else emptyList()
        val inningsAway = if (format == SportsEventFormat.CRICKET) innings(awayComp) else emptyList()
        val periodsHome = if (format != SportsEventFormat.CRICKET) periods(homeComp) else emptyList()
        val periodsAway = if (format != SportsEventFormat.CRICKET) periods(awayComp) else emptyList()
        // summary from the status object; fall back to the event detail
        val summaryScorecard = status?.optStr("summary") ?: eventDetail

        // statusText keeps the full status line, while progress and displayClock hold the card
        // text and the clock; liveFeed mirrors the LIVE status.
        return SportsEvent(
            id = id,
            title = finalEventName,
            sport = sport,
            league = leagueName,
            leagueId = leagueId,
            date = date,
            startUnix = timestamp,
            home = cardHome,
            away = cardAway,
            homeId = homeId,
            awayId = awayId,
            homeScore = cardHomeScore,
            awayScore = cardAwayScore,
            status = statusEnum,
            statusText = statusDetail,
            venue = ground,
            progress = cardStatus,
            source = "ESPN",
            liveFeed = liveNow,
            endDate = endDate,
            homeBadge = homeLogo,
            awayBadge = awayLogo,
            homeColor = homeColor,
            awayColor = awayColor,
            homeRecord = homeRecordSummary,
            awayRecord = awayRecordSummary,
            venueCity = venueCity,
            venueCapacity = venueCapacity,
            neutralVenue = neutralSite,
            broadcastHints = uniqueBroadcasts,
            format = format,
            subStatusDetail = summaryScorecard,
            homeInnings = inningsHome,
            awayInnings = inningsAway,
            displayClock = statusClock,
            matchday = weekLabel,
            homePeriods = periodsHome,
            awayPeriods = periodsAway,
            homeForm = homeForm,
            awayForm = awayForm,
            participants = results,
            matchType = classObjType,
            liveSituation = statusExtra,
            isRedZone = isRedZone,
            possessionSide = possession,
            keyMoments = timeline,
        )
    }

    /**
     * Name order: displayName, shortDisplayName and name of the third argument (the team or
     * athlete object at the call site); then the roster of the second argument (the competitor
     * entry): its displayName, its shortDisplayName, and finally its athletes' names joined by " /
     * ", e.g. "A / B". With nothing found it returns a to-be-confirmed placeholder, worded for a
     * player only when sport is exactly "Tennis".
     */
    private fun competitorName(
        sport: String,
        team: JsonObject?,
        competitor: JsonObject?
    ): String {
        val roster = team?.getAsJsonObject("roster")
        val displayName = optStr(competitor, "displayName")
            ?: optStr(competitor, "shortDisplayName")
            ?: optStr(competitor, "name")
            ?: optStr(roster, "displayName")
            ?: optStr(roster, "shortDisplayName")
            ?: roster?.getAsJsonArray("athletes")
                ?.mapNotNull { athlete ->
                    optStr(athlete.takeIf { it.isJsonObject }?.asJsonObject, "displayName")
                }
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString(" / ")

        if (displayName != null) return displayName

        return when (sport) {
            "Tennis" -> "Player to be confirmed"
            else -> "Participant to be confirmed"
        }
    }

    /**
     * The score may be a plain value or an object. For an object, displayValue wins, else value
     * with a trailing ".0" removed, so 2.0 gives "2". The result is null when neither exists,
     * which lets tennis fall back to setsWon.
     */
    private fun extractScore(event: JsonObject?): String? {
        return optStr(event, "score")
            ?: optObj(event, "score")?.let { score ->
                optStr(score, "displayValue")
                    ?: optStr(score, "value")?.removeSuffix(".0")
            }
    }

    /**
     * Builds one SportsCricketInnings per linescore object, skipping entries whose isBatting is
     * explicitly false and entries without runs. period defaults to 1 when missing or not a
     * number; declared is true when the flag is true or the description mentions declared. wickets
     * and overs become empty strings when absent.
     */
    private fun innings(event: JsonObject?): List<SportsCricketInnings> {
        val linescores = event?.getAsJsonArray("linescores") ?: return emptyList()
        return linescores.mapNotNull { element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            if (obj["isBatting"]?.takeIf { it.isJsonPrimitive }?.asBoolean == false) return@mapNotNull null
            SportsCricketInnings(
                period = optStr(obj, "period")?.toIntOrNull() ?: 1,
                runs = optStr(obj, "runs") ?: return@mapNotNull null,
                wickets = optStr(obj, "wickets").orEmpty(),
                overs = optStr(obj, "overs").orEmpty(),
                declared = obj["declared"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
                    || optStr(obj, "description").orEmpty().contains("declared", ignoreCase = true)
            )
        }
    }

    /**
     * One string per linescore: displayValue, else value, with a trailing ".0" removed and any
     * tiebreak added in parentheses; e.g. value 7.0 with tiebreak 5 gives "7(5)". Entries with
     * neither value are skipped, so positions can shift against the other side's list.
     */
    private fun periods(event: JsonObject?): List<String> {
        val linescores = event?.getAsJsonArray("linescores") ?: return emptyList()
        return linescores.mapNotNull { element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val value = optStr(obj, "displayValue") ?: optStr(obj, "value") ?: return@mapNotNull null
            val trimmedValue = value.removeSuffix(".0")
            val tiebreak = optStr(obj, "tiebreak")?.let { "($it)" }.orEmpty()
            trimmedValue + tiebreak
        }
    }

    /**
     * Counts the finished sets won by this side, comparing each linescore with the opponent's at
     * the same index. Returns null when there are no linescores or no set counts as finished, so a
     * first set still in progress shows no score.
     */
    private fun setsWon(event: JsonObject?, opponent: JsonObject?): String? {
        val periods = event?.getAsJsonArray("linescores")?.toList().orEmpty()
        val opponentPeriods = opponent?.getAsJsonArray("linescores")?.toList().orEmpty()
        if (periods.isEmpty()) return null

        var setsWon = 0
        var hasCompletedSet = false
        periods.forEachIndexed { index, element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEachIndexed
            val opponentObj = opponentPeriods.getOrNull(index)?.takeIf { it.isJsonObject }?.asJsonObject
            val score = optStr(obj, "value")?.toDoubleOrNull()
            val opponentScore = optStr(opponentObj, "value")?.toDoubleOrNull()
            val isWinner = obj["winner"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            // A set is finished when flagged as won, or at 6+ games with a two-game lead, or 7-6.
            val decidedSet = isWinner || run {
                if (score == null || opponentScore == null) return@run false
                // Example: 6-4 is decided (lead 6, margin 2), 7-6 is decided through the special
                // case, while 6-5 and 5-3 are not. A missing game count on either side leaves the
                // set undecided unless winner is set.
                val leading = maxOf(score, opponentScore)
                val margin = kotlin.math.abs(score - opponentScore)
                leading >= 6 && (margin >= 2 || leading == 7.0 && minOf(score, opponentScore) == 6.0)
            }

            if (!decidedSet) return@forEachIndexed
            hasCompletedSet = true
            // A flagged winner counts as won; otherwise the higher game count wins, so a finished
            // 4-6 set counts as complete but not as won.
            if (isWinner || score != null && opponentScore != null && score > opponentScore) {
                setsWon++
            }
        }

        return if (hasCompletedSet) setsWon.toString() else null
    }

    /**
     * Parses an ESPN event summary into match details: timeline, team stats, lineups,
     * box-score and cricket scorecards, and venue information.
     */
    private fun parseEspnSummary(root: JsonObject, event: SportsEvent): SportsMatchDetails {
        val timeline = ArrayList<SportsMatchTimelineEvent>()
        // Key events, falling back to the competition details and then to scoring plays
        val keyEvents = optArr(root, "keyEvents")?.takeIf { it.size() > 0 }
            ?: optObj(root, "header")?.let { optArr(it, "competitions") }?.firstOrNull()
                ?.takeIf { it.isJsonObject }?.asJsonObject
                ?.let { optArr(it, "details") }?.takeIf { it.size() > 0 }
            ?: optArr(root, "scoringPlays")?.takeIf { it.size() > 0 }
        // Sources in order: keyEvents, then header.competitions[0].details, then scoringPlays. An
        // empty array counts as missing, and the next source is used.
        if (keyEvents != null) {
            for (i in 0 until keyEvents.size()) {
                val item = keyEvents.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                // Time prefers clock.displayValue, then a plain clock value, then
                // period.displayValue, then the period number with a "P" in front, e.g. 2 gives
                // "P2".
                val time = optObj(item, "clock")?.let { optStr(it, "displayValue") }
                    ?: optStr(item, "clock")
                    ?: optObj(item, "period")?.let { optStr(it, "displayValue") }
                    ?: optObj(item, "period")?.let { optStr(it, "number") }?.let { "P$it" }
                    ?: ""
                // The type label prefers type.text, then the scoring type's display name, then the
                // item text, and is empty when none exists.
                val type = optObj(item, "type")?.let { optStr(it, "text") }
                    ?: optObj(item, "scoringType")?.let { optStr(it, "displayName") }
                    ?: optStr(item, "text")
                    ?: ""
                val teamId = optObj(item, "team")?.let { optStr(it, "id") } ?: ""
                // An item without a team id goes on the home side.
                val homeSide = teamId.isEmpty() || teamId == event.homeId
                val participants = optArr(item, "participants")
                // The player name falls back to the short text, then the text, and finally the
                // type label.
                val player = participants?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.let { optObj(it, "athlete") }?.let { optStr(it, "displayName") }
                    ?: optStr(item, "shortText")
                    ?: optStr(item, "text")
                    ?: type
                // The second participant's name is passed as the fourth SportsMatchTimelineEvent
                // argument, and is empty when there is no second object participant.
                val playerOut = if (participants != null && participants.size() > 1 && participants.get(1).isJsonObject) {
                    optObj(participants.get(1).asJsonObject, "athlete")?.let { optStr(it, "displayName") } ?: ""
                } else ""
                // Items with both time and player blank are dropped.
                if (time.isNotBlank() || player.isNotBlank()) {
                    timeline.add(SportsMatchTimelineEvent(time, type, player, playerOut, homeSide))
                }
            }
        }

        // Team statistics: home value vs away value, with the home share of the total
        val stats = ArrayList<SportsMatchStat>()
        val boxscore = optObj(root, "boxscore")
        val teams = boxscore?.let { optArr(it, "teams") }
        // At least two box-score teams are needed. The first is home when its id equals
        // event.homeId, or its display name equals event.home ignoring case; otherwise the second
        // is home.
        if (teams != null && teams.size() >= 2) {
            val first = teams.get(0).takeIf { it.isJsonObject }?.asJsonObject
            val second = teams.get(1).takeIf { it.isJsonObject }?.asJsonObject
            val firstTeam = first?.let { optObj(it, "team") }
            val firstIsHome = firstTeam?.let { optStr(it, "id") } == event.homeId ||
                firstTeam?.let { optStr(it, "displayName") }?.equals(event.home, ignoreCase = true) == true
            val homeStats = (if (firstIsHome) first else second)?.let { optArr(it, "statistics") }
            val awayStats = (if (firstIsHome) second else first)?.let { optArr(it, "statistics") }
            if (homeStats != null && awayStats != null) {
                // Away values are indexed by label, so home stats are paired by label rather than
                // by position. A label present on only one side is skipped, and a repeated away
                // label keeps its last value.
                val awayByLabel = LinkedHashMap<String, String>()
                for (i in 0 until awayStats.size()) {
                    val stat = awayStats.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val label = optStr(stat, "label") ?: optStr(stat, "name") ?: continue
                    awayByLabel[label] = optStr(stat, "displayValue") ?: ""
                }
                for (i in 0 until homeStats.size()) {
                    val stat = homeStats.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val label = optStr(stat, "label") ?: optStr(stat, "name") ?: continue
                    val homeValue = optStr(stat, "displayValue") ?: continue
                    val awayValue = awayByLabel[label] ?: continue
                    // Percent signs are stripped, and values that are not numbers count as 0.
                    // Example: "60%" against "40%" gives 60/100 = 0.6; 1 against 0 gives 1.0,
                    // clamped to 0.95; 0 against 0 gives 0.5.
                    val homeNum = homeValue.replace("%", "").toFloatOrNull() ?: 0.0f
                    val total = homeNum + (awayValue.replace("%", "").toFloatOrNull() ?: 0.0f)
                    val homeShare = if (total > 0.0f) (homeNum / total).coerceIn(0.05f, 0.95f) else 0.5f
                    stats.add(SportsMatchStat(label, homeValue, awayValue, homeShare))
                }
            }
        }

        // Lineups from the rosters
        val lineup = ArrayList<SportsLineupPlayer>()
        val rosters = optArr(root, "rosters")
        if (rosters != null) {
            for (i in 0 until rosters.size()) {
                val roster = rosters.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val teamId = optObj(roster, "team")?.let { optStr(it, "id") }
                // Side: an explicit homeAway wins; then the team id is compared with event.homeId
                // when both are non-blank; otherwise the first roster counts as home.
                val isHome = if (optStr(roster, "homeAway") != null) {
                    optStr(roster, "homeAway") == "home"
                } else if (teamId != null && !teamId.isBlank() && !event.homeId.isBlank()) {
                    teamId == event.homeId
                } else {
                    i == 0
                }
                val players = optArr(roster, "roster") ?: continue
                for (j in 0 until players.size()) {
                    val entry = players.get(j).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    // A missing starter flag counts as a starter.
                    val starter = entry.get("starter")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
                    val athlete = optObj(entry, "athlete") ?: continue
                    val name = optStr(athlete, "displayName")
                        ?: optStr(athlete, "fullName")
                        ?: optStr(athlete, "shortName")
                        ?: continue
                    val jersey = optStr(entry, "jersey") ?: optStr(athlete, "jersey") ?: ""
                    val position = optObj(entry, "position")?.let { optStr(it, "displayName") }
                        ?: optObj(entry, "position")?.let { optStr(it, "name") }
                        ?: optObj(athlete, "position")?.let { optStr(it, "displayName") }
                        ?: optObj(athlete, "position")?.let { optStr(it, "name") }
                        ?: ""
                    val isCricket = event.sport.equals("Cricket", ignoreCase = true)
                    // Cricket groups by starter only. Otherwise substitutes are split out for
                    // Soccer and Football, then position words pick the unit, checked in order, so
                    // a position containing both Def and Mid is a defender. Starters without a
                    // known position go to STARTERS, the rest to SQUAD.
                    val group = when {
                        isCricket -> if (starter) "PLAYING XI" else "SQUAD"
                        !starter && (event.sport.equals("Soccer", ignoreCase = true) ||
                            event.sport.equals("Football", ignoreCase = true)) -> "SUBSTITUTES"
                        position.contains("Goal", ignoreCase = true) || position == "GK" || position == "G" -> "GOALKEEPERS"
                        position.contains("Def", ignoreCase = true) || position.contains("Back", ignoreCase = true) -> "DEFENDERS"
                        position.contains("Mid", ignoreCase = true) -> "MIDFIELDERS"
                        position.contains("Forw", ignoreCase = true) || position.contains("Strik", ignoreCase = true) ||
                            position.contains("Att", ignoreCase = true) || position.contains("Wing", ignoreCase = true) -> "FORWARDS"
                        starter -> "STARTERS"
                        else -> "SQUAD"
                    }
                    // Cricket shows the position in the detail slot when it is known; other sports
                    // show the jersey number.
                    lineup.add(
                        SportsLineupPlayer(
                            name,
                            if (event.sport.equals("Cricket", ignoreCase = true) && !position.isBlank()) position else jersey,
                            group,
                            isHome,
                            starter,
                            optObj(athlete, "headshot")?.let { optStr(it, "href") }
                        )
                    )
                }
            }
        }

        // Box-score player tables (also used as lineup when no rosters are given)
        val scorecards = ArrayList<SportsScorecardTable>()
        // Each team block holds stat groups, and each group becomes at most one table. Tables are
        // added from box scores only while fewer than six tables exist, so later groups are
        // dropped once six are present.
        val boxPlayers = boxscore?.let { optArr(it, "players") }
        if (boxPlayers != null) {
            for (i in 0 until boxPlayers.size()) {
                val teamBlock = boxPlayers.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val team = optObj(teamBlock, "team")
                val teamId = team?.let { optStr(it, "id") } ?: ""
                val teamName = team?.let { optStr(it, "displayName") }
                    ?: team?.let { optStr(it, "shortDisplayName") }
                    ?: if (i == 0) event.home else event.away
                // The side follows the team id when both ids are non-blank; otherwise the first
                // block counts as home.
                val isHome = if (!teamId.isBlank() && !event.homeId.isBlank()) teamId == event.homeId else i == 0
                val groups = optArr(teamBlock, "statistics") ?: continue
                // seenPlayers is kept per team block, so a player listed in several groups is
                // added to the lineup only once.
                val seenPlayers = HashSet<String>()
                for (j in 0 until groups.size()) {
                    val group = groups.get(j).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    var groupName = optStr(group, "text") ?: optStr(group, "type") ?: optStr(group, "name") ?: ""
                    val labels = optArr(group, "labels")?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
                        ?: emptyList()
                    val athletes = optArr(group, "athletes") ?: continue
                    val rows = ArrayList<SportsScorecardRow>()
                    // Preferred columns per sport, picked by the labels present
                    val preferred = when {
                        "PTS" in labels && "REB" in labels -> listOf("MIN", "PTS", "REB", "AST", "FG", "3PT")
                        "AB" in labels && "R" in labels -> listOf("AB", "R", "H", "RBI", "HR", "AVG")
                        "IP" in labels && "ER" in labels -> listOf("IP", "H", "R", "ER", "BB", "K")
                        "G" in labels && "A" in labels -> listOf("G", "A", "PTS", "+/-", "SOG", "TOI")
                        else -> emptyList()
                    }
                    // Example: labels containing PTS and REB select MIN, PTS, REB, AST, FG and 3PT
                    // in that order, leaving out any that are missing. With no matching preset, or
                    // none of its labels present, the first six labels are used.
                    val columns: List<Int> = if (preferred.isNotEmpty()) {
                        preferred.mapNotNull { label -> labels.indexOf(label).takeIf { it >= 0 } }
                            .ifEmpty { labels.indices.take(6) }
                    } else {
                        labels.indices.take(6)
                    }
                    for (k in 0 until athletes.size()) {
                        val entry = athletes.get(k).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                        val athlete = optObj(entry, "athlete") ?: continue
                        val name = optStr(athlete, "displayName") ?: optStr(athlete, "shortName") ?: continue
                        val jersey = optStr(athlete, "jersey") ?: optStr(entry, "jersey") ?: ""
                        val position = optObj(athlete, "position")?.let { optStr(it, "abbreviation") }
                            ?: optObj(athlete, "position")?.let { optStr(it, "displayName") }
                            ?: ""
                        // Without a starter flag, the first eleven athletes of a group count as
                        // starters.
                        val starter = entry.get("starter")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: (k < 11)
                        // Box-score players enter the lineup only when the summary came without
                        // rosters.
                        if ((rosters == null || rosters.size() == 0) && seenPlayers.add(name)) {
                            val detail = listOf(
                                jersey.takeIf { !it.isBlank() }?.let { "#$it" },
                                position.takeIf { !it.isBlank() }
                            ).filterNotNull().joinToString(" \u00b7 ")
                            lineup.add(
                                SportsLineupPlayer(
                                    name,
                                    detail,
                                    if (starter) "STARTERS" else "BENCH",
                                    isHome,
                                    starter,
                                    optObj(athlete, "headshot")?.let { optStr(it, "href") }
                                )
                            )
                        }
                        // Stat values that are not primitives become "-", and a column index past
                        // the end of the values also shows "-".
                        val values = optArr(entry, "stats")?.map { if (it.isJsonPrimitive) it.asString else "-" }
                            ?: emptyList()
                        if (columns.isNotEmpty() && values.isNotEmpty()) {
                            val subtitle = listOfNotNull(
                                position.takeIf { !it.isBlank() },
                                jersey.takeIf { !it.isBlank() }?.let { "#$it" }
                            ).joinToString(" \u00b7 ")
                            rows.add(SportsScorecardRow(name, subtitle, columns.map { values.getOrNull(it) ?: "-" }))
                        }
                    }
                    // Group names get an uppercase first letter, e.g. "passing" becomes "Passing",
                    // and the title joins the team and group names with a middle dot.
                    if (rows.isNotEmpty() && scorecards.size < 6) {
                        groupName = groupName.replaceFirstChar {
                            if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
                        }
                        val title = listOf(teamName, groupName).filter { !it.isBlank() }.joinToString(" \u00b7 ")
                        scorecards.add(
                            SportsScorecardTable(
                                title = title,
                                columns = columns.map { labels[it] },
                                rows = rows
                            )
                        )
                    }
                }
            }
        }

        // Cricket batting and bowling cards
        val matchcards = optArr(root, "matchcards")
        // Only cards headlined Batting or Bowling with a non-empty playerDetails array become
        // tables. These tables are added without the six-table limit used for box scores.
        if (matchcards != null) {
            for (i in 0 until matchcards.size()) {
                val card = matchcards.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val headline = optStr(card, "headline") ?: ""
                val teamName = optStr(card, "teamName") ?: ""
                val innings = optStr(card, "inningsNumber") ?: ""
                val total = optStr(card, "total") ?: optStr(card, "runs") ?: ""
                val extras = optStr(card, "extras") ?: ""
                val details = optArr(card, "playerDetails")
                if (details == null || details.size() == 0) continue
                val batting = headline.equals("Batting", ignoreCase = true)
                val bowling = headline.equals("Bowling", ignoreCase = true)
                if (!batting && !bowling) continue
                val rows = ArrayList<SportsScorecardRow>()
                for (j in 0 until details.size()) {
                    val player = details.get(j).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val name = optStr(player, "playerName") ?: continue
                    if (batting) {
                        val dismissal = optStr(player, "dismissal") ?: ""
                        val runs = optStr(player, "runs") ?: "-"
                        val balls = optStr(player, "ballsFaced") ?: "-"
                        val fours = optStr(player, "fours") ?: "-"
                        val sixes = optStr(player, "sixes") ?: "-"
                        // Computed when absent: 45 runs off 30 balls gives 45 * 100 / 30 =
                        // "150.0". Zero balls or values that are not numbers give "-".
                        val strikeRate = optStr(player, "strikeRate") ?: run {
                            val runsNum = runs.toDoubleOrNull()
                            val ballsNum = balls.toDoubleOrNull()
                            if (runsNum != null && ballsNum != null && ballsNum > 0.0) {
                                String.format(Locale.ROOT, "%.1f", runsNum * 100.0 / ballsNum)
                            } else "-"
                        }
                        // A batter row needs runs, balls or a dismissal, so players with none of
                        // these are left out.
                        if (runs != "-" || balls != "-" || !dismissal.isBlank()) {
                            rows.add(SportsScorecardRow(name, dismissal, listOf(runs, balls, fours, sixes, strikeRate)))
                        }
                    } else {
                        val overs = optStr(player, "overs") ?: "-"
                        val maidens = optStr(player, "maidens") ?: "-"
                        val conceded = optStr(player, "conceded") ?: "-"
                        val wickets = optStr(player, "wickets") ?: "-"
                        val economy = optStr(player, "economyRate") ?: "-"
                        // The nbw text becomes the row subtitle unless it is blank, "0" or "0w,
                        // 0nb".
                        val wides = optStr(player, "nbw")
                            ?.takeIf { !it.isBlank() && it != "0" && it != "0w, 0nb" }
                            ?: ""
                        // A bowler needs overs or wickets to get a row.
                        if (overs != "-" || wickets != "-") {
                            rows.add(SportsScorecardRow(name, wides, listOf(overs, maidens, conceded, wickets, economy)))
                        }
                    }
                }
                if (rows.isNotEmpty()) {
                    // Example: team T, innings 2 and a batting card give "T · Innings 2 ·
                    // Batting". The batting subtitle adds the total and the extras, and leaves out
                    // extras of "0".
                    val title = listOf(teamName, if (!innings.isBlank()) "Innings $innings" else "", headline)
                        .filter { !it.isBlank() }
                        .joinToString(" \u00b7 ")
                    val subtitle = if (batting) {
                        listOfNotNull(
                            total.takeIf { !it.isBlank() }?.let { "Total: $it" },
                            extras.takeIf { !it.isBlank() && it != "0" }?.let { "Extras: $it" }
                        ).joinToString("  \u00b7  ")
                    } else ""
                    scorecards.add(
                        SportsScorecardTable(
                            title,
                            subtitle,
                            if (batting) listOf("R", "B", "4s", "6s", "SR") else listOf("O", "M", "R", "W", "ECON"),
                            rows
                        )
                    )
                }
            }
        }

        // Venue from the game info, falling back to the event's own venue data
        val venueObj = optObj(root, "gameInfo")?.let { optObj(it, "venue") }
        // A gameInfo venue fills its missing name, city, country and capacity from the event.
        // Without it, the event's own venue is used only when its name is non-blank, and otherwise
        // venueInfo is null.
        val venue = if (venueObj != null) {
            val name = optStr(venueObj, "fullName") ?: event.venue
            val city = optObj(venueObj, "address")?.let { optStr(it, "city") } ?: event.venueCity ?: ""
            val country = optObj(venueObj, "address")?.let { optStr(it, "country") } ?: event.country
            val capacity = optStr(venueObj, "capacity") ?: event.venueCapacity ?: ""
            val image = optArr(venueObj, "images")?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            SportsVenueInfo(name, city, country, capacity, thumbUrl = optStr(image, "href"))
        } else if (!event.venue.isBlank()) {
            SportsVenueInfo(event.venue, event.venueCity ?: "", event.country, event.venueCapacity ?: "")
        } else null

        return SportsMatchDetails(timeline, stats, lineup, venueInfo = venue, scorecards = scorecards)
    }

    /**
     * Tries SportsText.utcStart first and uses its result when non-null. Otherwise the text is cut
     * at the first "." to drop fractions, a Z is added when no zone is seen (no trailing Z, no +,
     * at most two dashes), and three UTC patterns are tried in order. DateFormat.parse reads from
     * the start and ignores trailing text, so the date-only pattern also accepts longer strings
     * and yields midnight UTC. Returns null for blank input or when every pattern fails.
     */
    private fun parseIsoToUnixSeconds(iso: String): Long? {
        if (iso.isBlank()) return null
        SportsText.utcStart(iso, "", null)?.let { return it.toLong() }
        val trimmed = iso.trim().substringBefore(".")
        val withZone = when {
            trimmed.endsWith("Z") -> trimmed
            trimmed.contains("+") -> trimmed
            trimmed.count { it == '-' } <= 2 -> trimmed + "Z"
            else -> trimmed
        }
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm'Z'",
            "yyyy-MM-dd",
        )
        for (pattern in formats) {
            try {
                val sdf = SimpleDateFormat(pattern, Locale.ROOT)
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.parse(withZone)?.let { return it.time / 1000L }
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Compares sport names ignoring case and surrounding spaces, and treats soccer/football, ice
     * hockey/hockey and fighting/mma as equal. So "Football" matches "Soccer" here, while
     * "American Football" matches only itself.
     */
    internal fun sportMatches(a: String, b: String): Boolean {
        val x = a.lowercase(Locale.ROOT).trim()
        val y = b.lowercase(Locale.ROOT).trim()
        if (x == y) return true
        if ((x == "soccer" || x == "football") && (y == "soccer" || y == "football")) return true
        if ((x == "ice hockey" || x == "hockey") && (y == "ice hockey" || y == "hockey")) return true
        if ((x == "fighting" || x == "mma") && (y == "fighting" || y == "mma")) return true
        return false
    }

    /**
     * Blocking GET of apiBase plus the given path, with an 8-second limit on the whole call.
     * Returns the root object, or null for a non-2xx status, a missing body or a root that is not
     * an object. Exceptions from execute or the parser reach the caller; teams() catches them with
     * runCatching, teamDetails does not.
     */
    internal fun teamJson(teamId: String): JsonObject? {
        val rsp = client.newCall(
            Request.Builder()
                .url("$apiBase/$teamId")
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
                )
                .header("Accept", "application/json")
                .build(),
        ).apply { timeout().timeout(8, TimeUnit.SECONDS) }.execute()
        return rsp.use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            body.byteStream().bufferedReader(Charsets.UTF_8).use {
                val parsed = JsonParser.parseReader(it)
                if (parsed.isJsonObject) parsed.asJsonObject else null
            }
        }
    }

    /**
     * Returns the "sport/slug" path and the numeric team id, or null. The id must be digits after
     * an espn_ prefix is removed: "espn_123" gives "123", while "espn_" or "abc" gives null. A
     * known league matched by id or name wins. Otherwise the sport name maps to a path segment,
     * and sports not listed, such as tennis, give null.
     */
    internal fun teamRoute(team: SportsTeam): Pair<String, String>? {
        val id = team.id.removePrefix("espn_").takeIf { it.all(Char::isDigit) && it.isNotBlank() } ?: return null
        val spec = knownLeagues.firstOrNull { sportMatches(it.sport, team.sport) && (it.id.equals(team.leagueId, true) || it.name.equals(team.leagueId, true)) }
        if (spec != null) return "${spec.espnSport}/${spec.espnSlug}" to id
        val sport = when (team.sport.lowercase(Locale.ROOT).trim()) {
            "football", "soccer" -> "soccer"
            "american football" -> "football"
            "ice hockey", "hockey" -> "hockey"
            "basketball" -> "basketball"
            "baseball" -> "baseball"
            "rugby league" -> "rugby-league"
            "rugby union", "rugby" -> "rugby"
            "australian football" -> "australian-football"
            else -> return null
        }
        // leagueId must start with a letter and contain only letters, digits, dots and dashes,
        // e.g. eng.1. Anything else, such as a numeric id, uses the per-sport default.
        val safeLeague = team.leagueId
            ?.takeIf { it.matches(Regex("[a-zA-Z][a-zA-Z0-9.-]*")) }
            ?: when (sport) {
                "football" -> "nfl"
                "hockey" -> "nhl"
                "basketball" -> "nba"
                "baseball" -> "mlb"
                "rugby" -> "all"
                "rugby-league" -> "3"
                "soccer" -> "all"
                "australian-football" -> "afl"
                else -> return null
            }
        return "$sport/$safeLeague" to id
    }

    override suspend fun broadcasts(eventId: String): List<SportsBroadcast> = emptyList()

    /**
     * Finds the ESPN counterpart of an event from another source. Events already from ESPN are
     * returned as they are. Otherwise the same UTC day and sport are fetched, and the first event
     * is returned whose home and away conservative team keys both match, in the same orientation,
     * and whose start is within three hours. A missing start time counts as 0 in that check.
     */
    suspend fun equivalent(event: SportsEvent): SportsEvent? {
        if (event.source.equals("ESPN", true)) return event
        return events(event.date, event.sport, null).firstOrNull { candidate ->
            SportsText.conservativeTeamKey(candidate.home, candidate.sport) ==
                SportsText.conservativeTeamKey(event.home, event.sport) &&
                SportsText.conservativeTeamKey(candidate.away, candidate.sport) ==
                SportsText.conservativeTeamKey(event.away, event.sport) &&
                // Start times must lie within three hours of each other
                abs((candidate.startUnix ?: 0L) - (event.startUnix ?: 0L)) < 10800L
        }
    }

    /**
     * Builds one scoreboard URL per wanted sport for the day and fetches them through
     * fetchScoreboards together with the cricket events. It then keeps events whose leagueId or
     * league name equals leagueId ignoring case, and removes repeats by event key, keeping the
     * first. An empty result is not cached, so the next call fetches again.
     */
    override suspend fun events(
        utcDay: String,
        sport: String?,
        leagueId: String?,
    ): List<SportsEvent> {
        // Example: day D with no sport and no league gives the key "D::". requestFeedRefresh
        // removes these entries by age.
        val key = "$utcDay:${sport ?: ""}:${leagueId ?: ""}"
        val hit = cache[key]
        val now = System.currentTimeMillis()
        if (hit != null && now - hit.first < 30000) {
            return hit.second
        }
        // Dashes are removed and the result is cut to eight characters, giving the yyyyMMdd form
        // the dates parameter takes.
        val compactDate = utcDay.replace("-", "").take(8)
        // Each Triple holds the app sport name, a league label and the scoreboard URL, in that
        // order.
        val endpoints = mutableListOf<Triple<String, String, String>>()
        // Soccer uses the all-leagues scoreboard, so events from every soccer league arrive in one
        // response and the league filter below narrows them.
        if (wantsSport(sport, this, "Soccer")) {
            endpoints.add(
                Triple(
                    "Soccer",
                    "Football",
                    "$apiBase/soccer/all/scoreboard?dates=$compactDate",
                )
            )
        }
        // Basketball and American Football each add two scoreboards, pro and college; every other
        // sport adds one, except Tennis, which adds ATP and WTA separately.
        if (wantsSport(sport, this, "Basketball")) {
            endpoints.add(
                Triple(
                    "Basketball",
                    "NBA",
                    "$apiBase/basketball/nba/scoreboard?dates=$compactDate",
                )
            )
            endpoints.add(
                Triple(
                    "Basketball",
                    "NCAA Basketball",
                    "$apiBase/basketball/mens-college-basketball/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "American Football")) {
            endpoints.add(
                Triple(
                    "American Football",
                    "NFL",
                    "$apiBase/football/nfl/scoreboard?dates=$compactDate",
                )
            )
            endpoints.add(
                Triple(
                    "American Football",
                    "NCAA Football",
                    "$apiBase/football/college-football/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "Ice Hockey")) {
            endpoints.add(
                Triple(
                    "Ice Hockey",
                    "NHL",
                    "$apiBase/hockey/nhl/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "Baseball")) {
            endpoints.add(
                Triple(
                    "Baseball",
                    "MLB",
                    "$apiBase/baseball/mlb/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "Australian Football")) {
            endpoints.add(
                Triple(
                    "Australian Football",
                    "AFL",
                    "$apiBase/australian-football/afl/scoreboard?dates=$compactDate",
                )
            )
        }
        // NRL is addressed by the numeric slug 3, matching its LeagueSpec.
        if (wantsSport(sport, this, "Rugby League")) {
            endpoints.add(
                Triple(
                    "Rugby League",
                    "NRL",
                    "$apiBase/rugby-league/3/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "Rugby Union")) {
            endpoints.add(
                Triple(
                    "Rugby Union",
                    "International Rugby",
                    "$apiBase/rugby/all/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "Motorsport")) {
            endpoints.add(
                Triple(
                    "Motorsport",
                    "Formula 1",
                    "$apiBase/racing/f1/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "Fighting")) {
            endpoints.add(
                Triple(
                    "Fighting",
                    "UFC",
                    "$apiBase/mma/ufc/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "Tennis")) {
            endpoints.add(
                Triple(
                    "Tennis",
                    "ATP Tour",
                    "$apiBase/tennis/atp/scoreboard?dates=$compactDate",
                )
            )
            endpoints.add(
                Triple(
                    "Tennis",
                    "WTA Tour",
                    "$apiBase/tennis/wta/scoreboard?dates=$compactDate",
                )
            )
        }
        if (wantsSport(sport, this, "Golf")) {
            endpoints.add(
                Triple(
                    "Golf",
                    "PGA Tour",
                    "$apiBase/golf/pga/scoreboard?dates=$compactDate",
                )
            )
        }
        // The scoreboard lists and the cricket events come back separately and are merged before
        // the league filter.
        val (espnLists, cricket) = fetchScoreboards(endpoints, utcDay, sport, leagueId)
        val merged = espnLists.flatten() + cricket
        val onLeague = ArrayList<SportsEvent>()
        for (event in merged) {
            // Without a leagueId every event passes. With one, either the league id or the display
            // name may match, so both "nba" and "NBA" work.
            if (leagueId == null ||
                event.leagueId.equals(leagueId, true) ||
                event.league.equals(leagueId, true)
            ) {
                onLeague.add(event)
            }
        }
        // The first event with a given key is kept, so on a clash the order of the endpoints above
        // decides which one stays.
        val seen = HashSet<Any>()
        val merged2 = ArrayList<SportsEvent>()
        for (event in onLeague) {
            if (seen.add(event.key)) {
                merged2.add(event)
            }
        }
        if (merged2.isNotEmpty()) {
            cache[key] = Pair(now, merged2)
        }
        return merged2
    }

    override suspend fun liveScores(): List<SportsEvent> = withContext(Dispatchers.IO) {
        // Today is the UTC calendar day, which matches the UTC day strings events() is called
        // with. Near midnight this can differ from the local date.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(java.util.Date())
        events(today, null, null).filter { it.status == SportsStatus.LIVE }
    }

    override suspend fun leagues(sport: String?): List<SportsLeague> = withContext(Dispatchers.IO) {
        // Filtering uses sportMatches, so asking for "Football" also returns soccer leagues.
        // Badges come from SportsLeagueLogos.badgeFor.
        knownLeagues.filter { sport == null || sportMatches(it.sport, sport) }
            .map { SportsLeague(it.id, it.name, it.sport, SportsLeagueLogos.badgeFor(it.id, it.name)) }
    }

    override suspend fun matchDetails(event: SportsEvent): SportsMatchDetails = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        (detailsCache[event.key])?.takeIf { now - it.first < 30000 }?.let { return@withContext it.second }
        // The sport name is lowercased and trimmed before mapping, and sport names not listed
        // below use the soccer path.
        val sport = event.sport.lowercase(Locale.ROOT).trim()
        // Map the event's sport name to ESPN's sport path segment.
        val sportKey = when (sport) {
            "soccer", "football" -> "soccer"
            "basketball" -> "basketball"
            "american football" -> "football"
            "baseball" -> "baseball"
            "cricket" -> "cricket"
            "rugby league" -> "rugby-league"
            "rugby union", "rugby" -> "rugby"
            "ice hockey", "hockey" -> "hockey"
            "tennis" -> "tennis"
            "australian football" -> "australian-football"
            "mma", "fighting", "ufc" -> "mma"
            "golf" -> "golf"
            "formula 1", "motorsport", "racing" -> "racing"
            else -> "soccer"
        }
        // A blank league id becomes "all". A known league found by id, or by name within a
        // matching sport, is replaced by its ESPN slug, e.g. "Premier League" for soccer becomes
        // eng.1.
        var league = event.leagueId.ifBlank { "all" }
        // Map the league id or name to its ESPN slug when the league is known.
        val knownSlug = knownLeagues.firstOrNull { it.id.equals(league, ignoreCase = true) || (sportMatches(it.sport, event.sport) && it.name.equals(league, ignoreCase = true)) }?.espnSlug
        if (knownSlug != null) league = knownSlug
        // A purely numeric soccer league is not an ESPN slug, so query all leagues instead.
        if (sportKey == "soccer" && league.all { it.isDigit() }) league = "all"
        // For soccer when a specific league is given, fall back to the all-league endpoint
        val attemptLeagues = if (sportKey == "soccer" && league != "all") listOf(league, "all") else listOf(league)
        // If every attempt gives details without content, best is the last non-null result, or an
        // empty SportsMatchDetails when all requests fail. Either way it is returned but not
        // cached.
        var best = SportsMatchDetails()
        // Example: soccer eng.1 tries eng.1/summary, then all/summary. Leagues of other sports get
        // a single attempt.
        for (lg in attemptLeagues) {
            val url = "$apiBase/$sportKey/$lg/summary?event=${event.id}"
            // Any network or parsing failure makes this attempt null, and the loop moves on to the
            // next league.
            val result = runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                    .header("Accept", "application/json")
                    .build()
                client.newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@use null
                    // Unlike fetchScoreboardUrl, this reads the whole body into a String before
                    // parsing.
                    val root = JsonParser.parseString(body.string()).takeIf { it.isJsonObject }?.asJsonObject ?: return@use null
                    parseEspnSummary(root, event)
                }
            }.getOrNull()
            if (result != null) {
                // Keep the latest result, and stop at the first one that has content
                best = result
                if (best.timeline.isNotEmpty() || best.stats.isNotEmpty() || best.lineups.isNotEmpty() || best.scorecards.isNotEmpty() || best.venueInfo != null) break
            }
        }
        best.let { details ->
            if (details.timeline.isNotEmpty() || details.stats.isNotEmpty() || details.lineups.isNotEmpty() || details.scorecards.isNotEmpty() || details.venueInfo != null) {
                detailsCache[event.key] = now to details
            }
        }
        best
    }

    /**
     * Without force, only feed entries older than 30 seconds are removed; events() would not reuse
     * those anyway. The cricket feed gets the same request, and accessing cricket here creates it
     * if it was not used yet. The match-details and standings caches are left as they are.
     */
    fun requestFeedRefresh(force: Boolean) {
        // Drop cached feed entries older than the cutoff; a forced refresh drops them all.
        val cutoff = System.currentTimeMillis() - (if (force) 0 else 30000)
        // With force the cutoff is the current time, so every feed entry stored before this call is
        // removed; team-season schedules keep their own 15-minute expiry.
        cache.entries.removeAll(FeedRefreshFilter(cutoff))
        cricket.requestFeedRefresh(force)
    }

    /**
     * Returns just the team when teamRoute finds no route. Otherwise it loads the team with its
     * roster embedded, falls back to the separate roster endpoint when no players were found,
     * picks a logo, and looks up the league name by comparing the route path with knownLeagues.
     * The squad is de-duplicated by name. Exceptions from teamJson are not caught here.
     */
    override suspend fun teamDetails(team: SportsTeam): SportsTeamDetails {
        val route = teamRoute(team) ?: return SportsTeamDetails(team)
        return withContext(Dispatchers.IO) {
            // Walks nested "items"/"athletes" containers, bounded in depth and size.
            fun collect(out: MutableList<SportsLineupPlayer>, element: JsonElement?, depth: Int = 0) {
                // Stops past depth 4 or once 300 players are collected, so deeply nested or very
                // large payloads are cut short instead of being walked fully.
                if (element == null || depth > 4 || out.size >= 300) return
                if (element.isJsonArray) {
                    for (child in element.asJsonArray) {
                        collect(out, child, depth + 1)
                    }
                } else if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    // An object with items or athletes is a container: only its contents are
                    // walked, and the object itself is not added. Example:
                    // {athletes:[{items:[player]}]} reaches the player at depth 3.
                    val nested = obj.get("items") ?: obj.get("athletes")
                    if (nested != null) {
                        collect(out, nested, depth + 1)
                        return
                    }
                    val name = optStr(obj, "displayName") ?: optStr(obj, "fullName") ?: return
                    out.add(
                        SportsLineupPlayer(
                            name,
                            optStr(obj, "jersey") ?: "",
                            optStr(obj.getAsJsonObject("position"), "displayName") ?: "",
                            starter = true,
                            avatar = optStr(obj.getAsJsonObject("headshot"), "href"),
                        )
                    )
                }
            }

            // The team may sit under a team key or be the root object itself; both shapes are
            // accepted.
            val json = teamJson("${route.first}/teams/${route.second}?enable=roster")
                ?.let { it.getAsJsonObject("team") ?: it }
            // The franchise venue is preferred over the team's own venue.
            val venue = json?.getAsJsonObject("franchise")?.getAsJsonObject("venue")
                ?: json?.getAsJsonObject("venue")

            val players = ArrayList<SportsLineupPlayer>()
            collect(players, json?.get("athletes"))
            if (players.isEmpty()) {
                // Roster not embedded: fall back to the dedicated roster endpoint.
                val roster = teamJson("${route.first}/teams/${route.second}/roster")
                collect(players, roster?.get("athletes"))
            }

            // Same logo choice as extractCompetitorBadge, but without the flag fallback. The logo
            // is null when preferDarkVariant returns null.
            val logo = (pickPreferredEspnLogo(json?.let { optArr(it, "logos") }) ?: optStr(json, "logo"))
                ?.let { SportsLogoUrls.preferDarkVariant(it) }
            // copy keeps every other field of the team, and an existing badge wins over the
            // fetched one.
            val detailedTeam = team.copy(badge = team.badge ?: logo)

            // The league name is found only when the route path equals a known sport/slug pair;
            // otherwise it is empty.
            val leagueName = knownLeagues
                .firstOrNull { "${it.espnSport}/${it.espnSlug}" == route.first }
                ?.name ?: ""

            SportsTeamDetails(
                detailedTeam,
                leagueName = leagueName,
                country = team.country,
                venue = optStr(venue, "fullName") ?: "",
                squad = players.distinctBy { it.name },
            )
        }
    }

    /**
     * Same lookup as teamSchedule, filtered to FINISHED events.
     */
    override suspend fun teamResults(team: SportsTeam): List<SportsEvent> =
        teamSchedule(team).filter { it.status == SportsStatus.FINISHED }

    override suspend fun teamSchedule(team: SportsTeam): List<SportsEvent> = teamScheduleEvents(team)

    /**
     * Lists a league's teams from its teams endpoint, asking for up to 100. The league is resolved
     * to a known spec by id, name or slug; otherwise its sport name maps to an ESPN path and its
     * id serves as the slug when it looks like one. Sports without a mapping, ids that are not
     * slugs, the all slug and failed requests all give an empty list. Teams are de-duplicated by
     * id.
     */
    override suspend fun teams(league: SportsLeague): List<SportsTeam> = withContext(Dispatchers.IO) {
        // Team entries may sit directly under "teams" or nested inside "sports"/"leagues".
        fun collectTeams(out: MutableList<SportsTeam>, spec: LeagueSpec?, league: SportsLeague, json: JsonObject) {
            val teamsArr = optArr(json, "teams")
            if (teamsArr != null) {
                for (element in teamsArr) {
                    val entry = (if (element.isJsonObject) element else null)?.asJsonObject ?: continue
                    // An entry may wrap the team under a team key or be the team itself.
                    val obj = optObj(entry, "team") ?: entry
                    val id = optStr(obj, "id") ?: continue
                    val name = optStr(obj, "displayName")
                        ?: optStr(obj, "shortDisplayName")
                        ?: optStr(obj, "name")
                        ?: continue
                    // Badge selection follows extractCompetitorBadge, so a team without logos
                    // falls back to its flag.
                    val badge = extractCompetitorBadge(obj)
                    val shortName = optStr(obj, "shortDisplayName") ?: ""
                    out.add(
                        SportsTeam(
                            id,
                            name,
                            shortName,
                            badge,
                            spec?.sport ?: league.sport,
                            spec?.id ?: league.id,
                            source = "ESPN",
                        )
                    )
                }
            }
            // Nested sports and leagues arrays are walked recursively, so teams at any of these
            // levels are collected, in document order.
            val sportsArr = optArr(json, "sports")
            if (sportsArr != null) {
                for (element in sportsArr) {
                    if (element.isJsonObject) {
                        collectTeams(out, spec, league, element.asJsonObject)
                    }
                }
            }
            val leaguesArr = optArr(json, "leagues")
            if (leaguesArr != null) {
                for (element in leaguesArr) {
                    if (element.isJsonObject) {
                        collectTeams(out, spec, league, element.asJsonObject)
                    }
                }
            }
        }

        // A spec matches on id, on name, or on its ESPN slug against the league id, all ignoring
        // case. The first match in knownLeagues order wins.
        val spec = knownLeagues.firstOrNull {
            it.id.equals(league.id, ignoreCase = true) ||
                it.name.equals(league.name, ignoreCase = true) ||
                it.espnSlug.equals(league.id, ignoreCase = true)
        }
        // Map a display sport name to ESPN's sport path segment.
        val espnSport = spec?.espnSport ?: when (league.sport.lowercase(Locale.ROOT).trim()) {
            "australian football" -> "australian-football"
            "baseball" -> "baseball"
            "rugby union" -> "rugby"
            "hockey" -> "hockey"
            "soccer" -> "soccer"
            "ice hockey" -> "hockey"
            "rugby league" -> "rugby-league"
            "rugby" -> "rugby"
            "football" -> "soccer"
            "basketball" -> "basketball"
            "american football" -> "football"
            else -> return@withContext emptyList()
        }
        // A known spec's slug wins. Otherwise the league id must look like a slug, e.g. eng.1, so
        // numeric ids give an empty list.
        val espnSlug = spec?.espnSlug
            ?: league.id.takeIf { Regex("[a-zA-Z][a-zA-Z0-9.-]*").matches(it) }
            ?: return@withContext emptyList()
        if (espnSlug.equals("all", ignoreCase = true)) return@withContext emptyList()

        // A network or parsing failure gives an empty list instead of an exception.
        val json = runCatching { teamJson("$espnSport/$espnSlug/teams?limit=100") }.getOrNull()
            ?: return@withContext emptyList()
        val found = ArrayList<SportsTeam>()
        collectTeams(found, spec, league, json)
        found.distinctBy { it.id }
    }

    // ── Search ────────────────────────────────────────────────────────────────

    override suspend fun searchTeams(query: String): List<SportsTeam> {
        // Queries shorter than two characters after trimming return nothing, without a request.
        if (query.trim().length < 2) return emptyList()
        return withContext(Dispatchers.IO) {
            // HttpUrl's builder percent-encodes the query parameters, so spaces and symbols in the
            // query are encoded.
            val url = searchBase.toHttpUrl().newBuilder()
                .addQueryParameter("query", query.trim())
                .addQueryParameter("limit", "30")
                .addQueryParameter("type", "team")
                .build()
            val req = Request.Builder().url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .addHeader("Accept", "application/json")
                .build()
            val call = client.newCall(req)
            // An 8-second limit on the whole call, covering connect, write and read.
            call.timeout().timeout(8, TimeUnit.SECONDS)
            call.execute().use { resp ->
                val body = resp.takeIf { it.isSuccessful }
                    ?.body?.string()
                    ?: return@use emptyList<SportsTeam>()
                val root = JsonParser.parseString(body).asJsonObject
                root.getAsJsonArray("results")
                    ?.flatMap { block -> block.asJsonObject.getAsJsonArray("contents")?.toList() ?: emptyList() }
                    ?.mapNotNull { el ->
                        val o       = el.asJsonObject
                        val uid     = o.optStr("uid") ?: return@mapNotNull null
                        // ESPN uids carry the numeric team id as "~t:<id>"
                        val idPart  = Pattern.compile("~t:([0-9]+)").matcher(uid)
                            .let { m -> if (m.find()) m.group(1) else return@mapNotNull null }
                        // Only the team sports listed here are kept. The ESPN sport segment maps
                        // back to app sport names, e.g. football to American Football and hockey
                        // to Ice Hockey. Results without a uid, a ~t: part, a mapped sport or a
                        // display name are dropped; e.g. a uid containing "~t:359" gives the id
                        // "espn_359".
                        val sport   = o.optStr("sport") ?: return@mapNotNull null
                        val mapped  = when (sport) {
                            "baseball"            -> "Baseball"
                            "rugby-league"        -> "Rugby League"
                            "hockey"              -> "Ice Hockey"
                            "soccer"              -> "Soccer"
                            "rugby"               -> "Rugby Union"
                            "football"            -> "American Football"
                            "australian-football" -> "Australian Football"
                            "basketball"          -> "Basketball"
                            "cricket"             -> "Cricket"
                            else                  -> return@mapNotNull null
                        }
                        val label   = o.optStr("displayName") ?: return@mapNotNull null
                        val sub     = o.optStr("subtitle") ?: ""
                        // A subtitle mentioning women adds " Women" to a label that lacks it, e.g.
                        // "X" becomes "X Women", so teams sharing a name keep different labels.
                        val finalName = if (sub.contains("women", ignoreCase = true) &&
                            !label.contains("women", ignoreCase = true)) "$label Women" else label
                        // leagueId is the result's default league slug. Cricket falls back to
                        // icc.test, a knownLeagues id, so teamRoute can resolve it; other sports
                        // fall back to an empty string.
                        SportsTeam(
                            id               = "espn_$idPart",
                            name             = finalName,
                            badge            = o.getAsJsonObject("image").optStr("default"),
                            sport            = mapped,
                            leagueId         = o.optStr("defaultLeagueSlug")
                                ?: if (mapped == "Cricket") "icc.test" else "",
                            source           = "ESPN"
                        )
                    } ?: emptyList()
            }
        }
    }

    // ── Standings ─────────────────────────────────────────────────────────────
    // Standings use ESPN's sport and league slug; TSDB league ids are mapped to them first.

    override suspend fun standings(leagueId: String): List<SportsStanding> = withContext(Dispatchers.IO) {
        // A blank league id returns nothing, without a request or a cache lookup.
        if (leagueId.isBlank()) return@withContext emptyList()

        val cachedEntry = standingsCache[leagueId]
        val now = System.currentTimeMillis()
        // Cached standings stay fresh for 30 minutes
        cachedEntry?.let { (ts, cached) ->
            if (now - ts < 1800000L) return@withContext cached
        }

        // Resolution order: the TheSportsDB id map, then a known league by id, name or slug, or
        // whose name appears in leagueId. The sport defaults to soccer and the slug to the
        // lowercased leagueId.
        val tsdbMap = tsdbLeagueToEspn[leagueId.trim()]
        val known   = knownLeagues.firstOrNull {
            it.id.equals(leagueId, ignoreCase = true) ||
            it.name.equals(leagueId, ignoreCase = true) ||
            it.espnSlug.equals(leagueId, ignoreCase = true) ||
            leagueId.contains(it.name, ignoreCase = true)
        }

        val sport = tsdbMap?.first ?: known?.espnSport ?: "soccer"
        val slug  = tsdbMap?.second ?: known?.espnSlug
            ?: leagueId.lowercase()

        // Don't hit ESPN if we don't have a valid slug
        if (tsdbMap == null && known == null && slug.all { it.isDigit() }) return@withContext emptyList()

        // The host is fixed here instead of coming from apiBase or searchBase, so changing those
        // constructor values does not redirect standings requests.
        val standingsUrl = "https://site.web.api.espn.com/apis/v2/sports/$sport/$slug/standings"

        // Any failure, network errors included, gives an empty list through getOrDefault, and
        // empty results are not cached.
        val result = runCatching {
            val req = Request.Builder().url(standingsUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful || resp.body == null) return@runCatching emptyList<SportsStanding>()
                val root = JsonParser.parseString(resp.body!!.string()).let { if (it.isJsonObject) it.asJsonObject else null } ?: return@runCatching emptyList<SportsStanding>()
                val seasonName = root.getAsJsonObject("season")?.optStr("displayName").orEmpty()

                val entries = mutableListOf<JsonObject>()
                // Entries of all groups end up in one flat list, so a league split into groups
                // yields a single combined table.
                collectStandingEntries(root, entries)

                entries.mapIndexedNotNull { idx, entry ->
                    val team = entry.getAsJsonObject("team") ?: return@mapIndexedNotNull null
                    val name = team.optStr("shortDisplayName")
                        ?: team.optStr("displayName")
                        ?: team.optStr("name")
                        ?: return@mapIndexedNotNull null

                    val logo = pickPreferredEspnLogo(team.optArr("logos"))?.let { SportsLogoUrls.preferDarkVariant(it) }

                    // Stats come as an array of {name, abbreviation, displayValue}
                    val sMap = mutableMapOf<String, String>()
                    // Keys are lowercased, name wins over abbreviation and displayValue over
                    // value, so "gamesPlayed" is found as gamesplayed. A later stat with the same
                    // key overwrites an earlier one.
                    entry.getAsJsonArray("stats")?.forEach { s ->
                        if (!s.isJsonObject) return@forEach
                        val so = s.asJsonObject
                        val key = so.optStr("name") ?: so.optStr("abbreviation") ?: return@forEach
                        val value = so.optStr("displayValue") ?: so.optStr("value") ?: ""
                        sMap[key.lowercase()] = value
                    }

                    // Fallbacks: rank is the 1-based position in collection order, draws default
                    // to "0", and points fall back to wins, so a sport with no points stat shows
                    // its win count.
                    val rank = sMap["rank"] ?: (idx + 1).toString()
                    val pl   = sMap["gamesplayed"] ?: sMap["gp"] ?: ""
                    val w    = sMap["wins"] ?: sMap["w"] ?: ""
                    val d    = sMap["ties"] ?: sMap["d"] ?: "0"
                    val l    = sMap["losses"] ?: sMap["l"] ?: ""
                    val pts  = sMap["points"] ?: sMap["pts"] ?: w
                    // The record text uses deductions only when that text contains a W, D or L
                    // character; otherwise it uses overall, and otherwise it is empty.
                    val rec  = sMap["deductions"]?.takeIf { it.any { char -> char in "WDL" } }
                        ?: sMap["overall"]
                        ?: ""

                    SportsStanding(rank, name, pl, w, d, l, pts, seasonName, logo, rec)
                }
            }
        }.getOrDefault(emptyList())
        if (result.isNotEmpty()) standingsCache[leagueId] = Pair(now, result)
        result
    }
}
