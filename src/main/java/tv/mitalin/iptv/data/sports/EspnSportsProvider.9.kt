package tv.mitalin.iptv.data.sports

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import s1.MutexLike
import t1.HttpClient

class EspnSportsProvider(
    private val client: HttpClient = sharedClient,
    private val apiBase: String = "https://site.api.espn.com/apis/site/v2/sports",
    /** ESPN's search endpoint base URL. */
    private val searchBase: String = "https://site.web.api.espn.com/apis/search/v2",
) : SportsProvider {

    /**
     * This is built on first use and reads scoreboards through this provider's own cached lookup.
     */
    private val cricket by lazy { EspnCricketFeed(client, apiBase, ::cachedScoreboard) }

    private val teamScheduleLocks = ConcurrentHashMap<String, MutexLike>()
    private val cache = ConcurrentHashMap<String, Pair<Long, List<SportsEvent>>>()
    private val standingsCache = ConcurrentHashMap<String, Pair<Long, Any>>()
    private val detailsCache = ConcurrentHashMap<String, Pair<Long, SportsMatchDetails>>()

    /**
     * The id is the filter key, while espnSlug is what goes into the request path. These usually
     * match, but NRL uses "3" and international rugby uses "all".
     */
    private val knownLeagues = listOf(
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
    private val tsdbLeagueToEspn = mapOf(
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

    override val coversOngoingEvents: Boolean
        get() = true

    override val supportsLiveScores: Boolean
        get() = true

    override suspend fun upcomingWindow(
        sport: String?,
        windowHours: Int,
        leagueId: String?,
        teamName: String?,
    ): List<SportsEvent> = coroutineScope {
        // Null league, sport and team filters mean no restriction. Sport is matched
        // case-insensitively against the display sport (for example "Soccer"), not espnSport.
        // Leagues are fetched concurrently, and the results keep the knownLeagues order. If any
        // league fails, its siblings are cancelled and the failure is rethrown.
        knownLeagues
            .filter { leagueId == null || it.id == leagueId }
            .filter { sport == null || it.sport.equals(sport, ignoreCase = true) }
            .map { league -> async { upcomingForLeague(league, windowHours, teamName) } }
            .awaitAll()
            .flatten()
    }

    /**
     * A null event is passed through to matchDetails, and only its venue info is returned.
     */
    override suspend fun venueDetails(event: SportsEvent?) = matchDetails(event).venueInfo

    data class LeagueSpec(
        val id: String,
        val name: String,
        val sport: String,
        val espnSport: String,
        val espnSlug: String,
    )

    companion object {
        /**
         * Every instance created with the default client shares this single HttpClient.
         */
        private val sharedClient: HttpClient = HttpClient()

        private fun optArr(obj: JsonObject?, key: String): JsonArray? {
            val element = obj?.get(key) ?: return null
            return if (element.isJsonArray) element.asJsonArray else null
        }

        private fun optObj(obj: JsonObject?, key: String): JsonObject? {
            val element = obj?.get(key) ?: return null
            return if (element.isJsonObject) element.asJsonObject else null
        }

        /** Trimmed primitive value, or null when missing, blank or the literal "null". */
        private fun optStr(obj: JsonObject?, key: String): String? {
            val element = obj?.get(key) ?: return null
            if (!element.isJsonPrimitive) return null
            val value = element.asString.trim()
            // The literal text "null" is treated as missing as well as blank values, so callers
            // never receive it as a name or URL.
            return if (value.isNotEmpty() && value != "null") value else null
        }

        internal fun extractCompetitorBadge(competitor: JsonObject?): String? {
            // The "logos" array is tried first, and the single "logo" string is used only when no
            // entry in it gives an href.
            val logo = pickPreferredEspnLogo(if (competitor != null) optArr(competitor, "logos") else null)
                ?: optStr(competitor, "logo")
            if (logo != null) {
                // If the dark-variant lookup gives null, the badge falls through to the country
                // flag instead of using the raw logo.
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
            for (i in 0 until logos.size()) {
                val logo = logos[i].takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val href = optStr(logo, "href") ?: continue
                // The fallback is the first entry that has a usable href, not the first array
                // element, because entries without an object or href are skipped.
                if (firstLogo == null) firstLogo = href
                // Rel values are trimmed and lowercased, so "Dark" and " dark" both match, and a
                // missing rel array counts as no tags.
                val rel = optArr(logo, "rel")
                    ?.mapNotNull { element ->
                        element.takeIf { it.isJsonPrimitive }?.asString?.trim()?.lowercase(Locale.ROOT)
                    }
                    ?.toSet()
                    ?: emptySet()
                // A dark, full logo that is not a scoreboard variant is the best match, so it
                // returns at once and the later entries are never examined.
                if ("dark" in rel && "full" in rel && "scoreboard" !in rel) return href
                // Only the first dark and the first on-black candidates are kept, so earlier
                // entries win ties within each tier.
                if ("dark" in rel && darkLogo == null) darkLogo = href
                if ("primary_logo_on_black_color" in rel && onBlackLogo == null) onBlackLogo = href
            }
            // This returns null only when no entry has a non-blank href.
            return darkLogo ?: onBlackLogo ?: firstLogo
        }
    }
}
