/*
 * Fetches sports fixtures from scoreboard JSON endpoints under apiBase and turns them into
 * SportsEvent records. events() makes one blocking HTTP call per configured league on the IO
 * dispatcher, reads each event's competitors, scores, status and start time, then filters by
 * league and sorts. liveScores() and equivalent() both build on events(): the first keeps today's
 * LIVE events, and the second finds the ESPN match for an event from another source. Sport names
 * are compared through a few alias pairs, so "soccer" and "football" count as the same sport.
 * Private helpers build a team's route and id, fetch team JSON, and parse ISO timestamps.
 */
package tv.mitalin.iptv.data.sports

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * knownLeagues decides which scoreboards events() requests and which leagues leagues() reports, so
 * a league that is not listed here is never fetched.
 */
class EspnSportsProvider(
    private val client: OkHttpClient,
    private val apiBase: String,
    private val knownLeagues: List<LeagueSpec>
) : SportsProvider {

    /**
     * Tries SportsText.utcStart first, then falls back to SimpleDateFormat patterns in UTC,
     * returning epoch seconds or null when nothing parses.
     */
    private fun parseIsoToUnixSeconds(iso: String): Long? {
        if (iso.isBlank()) return null
        SportsText.utcStart(iso, "", null)?.let { return it.toLong() }
        // Drops everything from the first dot, such as fractional seconds, so the second-precision
        // patterns can match.
        val trimmed = iso.trim().substringBefore(".")
        val withZone = when {
            trimmed.endsWith("Z") -> trimmed
            trimmed.contains("+") -> trimmed
            // A plain date-time has exactly two hyphens and gets "Z" appended, while a trailing
            // negative offset adds a third hyphen and is left as it is.
            trimmed.count { it == '-' } <= 2 -> trimmed + "Z"
            else -> trimmed
        }
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm'Z'",
            "yyyy-MM-dd",
        )
        // Order matters: SimpleDateFormat.parse accepts a matching prefix, so the bare date
        // pattern would also accept a full timestamp and return midnight. The most specific
        // pattern must come first.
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
     * Case- and whitespace-insensitive, and symmetric, so argument order does not matter; only the
     * three listed alias pairs are treated as equal beyond exact matches.
     */
    private fun sportMatches(a: String, b: String): Boolean {
        val x = a.lowercase(Locale.ROOT).trim()
        val y = b.lowercase(Locale.ROOT).trim()
        if (x == y) return true
        if ((x == "soccer" || x == "football") && (y == "soccer" || y == "football")) return true
        if ((x == "ice hockey" || x == "hockey") && (y == "ice hockey" || y == "hockey")) return true
        if ((x == "fighting" || x == "mma") && (y == "fighting" || y == "mma")) return true
        return false
    }

    /**
     * GETs apiBase/teamId with an 8-second call timeout and returns null on a non-2xx status, a
     * missing body, or JSON that is not an object.
     */
    private fun teamJson(teamId: String): JsonObject? {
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
     * Returns the scoreboard path segment ("sport/league") paired with the numeric team id. The id
     * must be all digits once any "espn_" prefix is removed, otherwise null.
     */
    private fun teamRoute(team: SportsTeam): Pair<String, String>? {
        val id = team.id.removePrefix("espn_").takeIf { it.all(Char::isDigit) && it.isNotBlank() } ?: return null
        // A configured league wins if its sport matches and its id or name equals the team's
        // leagueId, ignoring case.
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
        // The team's leagueId is used only if it looks like a slug (starts with a letter; then
        // letters, digits, dots, hyphens). Otherwise a per-sport default is used.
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

    /**
     * This provider supplies no broadcast data; every call returns an empty list.
     */
    override suspend fun broadcasts(eventId: String): List<SportsBroadcast> = emptyList()

    /**
     * Events already from ESPN are returned unchanged. Others are matched against the same date
     * and sport by conservative home and away keys plus start time. A missing startUnix counts as
     * 0, so two missing times match but one missing time almost never does.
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

    override suspend fun events(date: String?, sport: String?, league: String?): List<SportsEvent> = withContext(Dispatchers.IO) {
        val events = mutableListOf<SportsEvent>()
        // The scoreboard dates parameter takes a compact date, so yyyy-MM-dd becomes yyyyMMdd.
        val targetDate = date?.replace("-", "")
        // A null or blank sport fetches every configured league.
        val leagueConfigs = knownLeagues.filter { sport.isNullOrBlank() || sportMatches(it.sport, sport) }
        for (config in leagueConfigs) {
            try {
                val url = buildString {
                    append("").append(apiBase)
                    append("/${config.espnSport}/${config.espnSlug}/scoreboard")
                    if (targetDate != null) append("?dates=$targetDate")
                }
                val responseJson = client.newCall(
                    Request.Builder()
                        .url(url)
                        .header(
                            "User-Agent",
                            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
                        )
                        .header("Accept", "application/json")
                        .build(),
                ).apply { timeout().timeout(12, java.util.concurrent.TimeUnit.SECONDS) }.execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val body = response.body ?: return@use null
                    body.byteStream().bufferedReader(Charsets.UTF_8).use {
                        // asJsonObject throws on a non-object root; the catch below then skips
                        // this league.
                        JsonParser.parseReader(it).asJsonObject
                    }
                } ?: continue
                val eventsArray = responseJson.get("events")?.asJsonArray ?: continue
                for (el in eventsArray) {
                    val evt = el.asJsonObject

                    val eventId = evt.stringOrNull("id") ?: continue
                    val eventDate = evt.stringOrNull("date")
                    // Keeps the first ten characters, the calendar part of an ISO timestamp, or
                    // null if shorter.
                    val dateStr = eventDate?.takeIf { it.length >= 10 }?.substring(0, 10)
                    val competition = evt.getAsJsonArray("competitions")?.firstOrNull()?.asJsonObject

                    val competitors = competition?.getAsJsonArray("competitors")
                    // Sides are picked by the homeAway field, not by array position. A missing
                    // side yields an empty team name and a null score.
                    val homeComp = competitors?.firstOrNull { it.asJsonObject.stringOrNull("homeAway") == "home" }?.asJsonObject
                    val awayComp = competitors?.firstOrNull { it.asJsonObject.stringOrNull("homeAway") == "away" }?.asJsonObject

                    val homeTeam = homeComp?.getAsJsonObject("team")?.get("displayName")?.asString.orEmpty()
                    val awayTeam = awayComp?.getAsJsonObject("team")?.get("displayName")?.asString.orEmpty()

                    val homeScore = homeComp?.stringOrNull("score")
                    val awayScore = awayComp?.stringOrNull("score")

                    val status = competition?.getAsJsonObject("status")
                    val statusType = status?.getAsJsonObject("type")
                    // description is preferred over detail, and an empty string stands in when
                    // both are absent.
                    val statusDetail = statusType?.stringOrNull("description")
                        ?: statusType?.stringOrNull("detail")
                        ?: ""
                    val period = status?.stringOrNull("period") ?: ""
                    val displayClock = status?.stringOrNull("displayClock") ?: ""

                    // Checks run in order: completed flag, then a case-sensitive "Final" in the
                    // detail text, then state "in". Anything else is SCHEDULED.
                    val eventStatus = when {
                        statusType?.get("completed")?.asBoolean == true -> SportsStatus.FINAL
                        statusDetail.contains("Final", ignoreCase = false) -> SportsStatus.FINAL
                        statusType?.get("state")?.asString == "in" -> SportsStatus.LIVE
                        else -> SportsStatus.SCHEDULED
                    }

                    val startUnix = if (eventDate != null) {
                        try {
                            val dtStr = eventDate!!
                            // Falls back to minute precision with a literal Z when utcStart gives
                            // null. Any parse exception leaves startUnix null.
                            SportsText.utcStart(dtStr, "", null)
                                ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.ROOT)
                                .also { it.timeZone = TimeZone.getTimeZone("UTC") }
                                .parse(dtStr)?.time?.div(1000L)
                        } catch (_: Exception) { null }
                    } else null

                    // The sport is mapped back from the endpoint segment to the display names that
                    // sportMatches and teamRoute expect; unmapped segments keep the config's
                    // sport.
                    events += SportsEvent(
                        id = "espn_${eventId}",
                        source = "ESPN",
                        sport = when (config.espnSport) {
                            "soccer" -> "Soccer"
                            "football" -> "American Football"
                            "hockey" -> "Ice Hockey"
                            "basketball" -> "Basketball"
                            "baseball" -> "Baseball"
                            "rugby" -> "Rugby Union"
                            "rugby-league" -> "Rugby League"
                            "australian-football" -> "Australian Football"
                            else -> config.sport
                        },
                        league = config.name,
                        home = homeTeam,
                        away = awayTeam,
                        homeScore = homeScore,
                        awayScore = awayScore,
                        status = eventStatus,
                        period = period.ifEmpty { statusDetail },
                        clock = displayClock.ifEmpty { null },
                        venue = competition?.stringOrNull("venue", "fullName") ?: "",
                        date = dateStr,
                        startUnix = startUnix,
                    )
                }
            } catch (_: Exception) {
                // Events already appended from this league stay; only the rest of the league is
                // abandoned.
                continue // skip failed leagues
            }
        }

        // If a specific league was requested, filter results
        val filtered = if (league.isNullOrBlank()) events else events.filter {
            // The league filter runs after all fetches and accepts a match on either league name
            // or sport name.
            it.league.equals(league, ignoreCase = true) ||
            it.sport.equals(league, ignoreCase = true)
        }
        // Events without a start time sort last, and ties are ordered by league, then home team.
        filtered.sortedWith(compareBy({ it.startUnix ?: Long.MAX_VALUE }, { it.league }, { it.home }))
    }

    override suspend fun liveScores(): List<SportsEvent> = withContext(Dispatchers.IO) {
        // "Today" is the UTC date, which can differ from the local date near midnight.
        val today = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).also { it.timeZone = TimeZone.getTimeZone("UTC") }.format(java.util.Date())
        events(today, null, null).filter { it.status == SportsStatus.LIVE }
    }

    override suspend fun leagues(sport: String?): List<SportsLeague> = withContext(Dispatchers.IO) {
        // Unlike events(), only null means all sports here; a blank string matches no league.
        knownLeagues.filter { sport == null || sportMatches(it.sport, sport) }
            .map { SportsLeague(it.id, it.name, it.sport, SportsLeagueLogos.badgeFor(it.id, it.name)) }
    }
}
