package tv.mitalin.iptv.data.sports

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Public [SportsProvider] backed by ESPN's JSON endpoints.
 */
class EspnSportsProvider : SportsProvider {

    private val knownLeagues: List<LeagueSpec>

    override suspend fun teamDetails(team: SportsTeam): SportsTeamDetails {
        val route = teamRoute(team) ?: return SportsTeamDetails(team)
        return withContext(Dispatchers.IO) {
            // Walks nested "items"/"athletes" containers, bounded in depth and size.
            fun collect(out: MutableList<SportsLineupPlayer>, element: JsonElement?, depth: Int = 0) {
                // The depth limit stops runaway nesting. Each call adds at most one player, so the
                // list never grows past 300.
                if (element == null || depth > 4 || out.size >= 300) return
                if (element.isJsonArray) {
                    for (child in element.asJsonArray) {
                        collect(out, child, depth + 1)
                    }
                } else if (element.isJsonObject) {
                    val obj = element.asJsonObject
                    // An object holding "items" or "athletes" is treated only as a container,
                    // never as a player. "items" wins when both keys are present.
                    val nested = obj.get("items") ?: obj.get("athletes")
                    if (nested != null) {
                        collect(out, nested, depth + 1)
                        return
                    }
                    // Entries with neither "displayName" nor "fullName" are skipped, so containers
                    // without names add nothing.
                    val name = optStr(obj, "displayName") ?: optStr(obj, "fullName") ?: return
                    out.add(
                        SportsLineupPlayer(
                            name,
                            optStr(obj, "jersey") ?: "",
                            optStr(obj.getAsJsonObject("position"), "displayName") ?: "",
                            substitute = false,
                            photo = optStr(obj.getAsJsonObject("headshot"), "href"),
                        )
                    )
                }
            }

            val json = teamJson("${route.first}/teams/${route.second}?enable=roster")
                ?.let { it.getAsJsonObject("team") ?: it }
            val venue = json?.getAsJsonObject("franchise")?.getAsJsonObject("venue")
                ?: json?.getAsJsonObject("venue")

            val players = ArrayList<SportsLineupPlayer>()
            collect(players, json?.get("athletes"))
            // The roster endpoint is only queried when the embedded roster produced no players at
            // all.
            if (players.isEmpty()) {
                // Roster not embedded: fall back to the dedicated roster endpoint.
                val roster = teamJson("${route.first}/teams/${route.second}/roster")
                collect(players, roster?.get("athletes"))
            }

            val logo = (pickPreferredEspnLogo(json?.let { optArr(it, "logos") }) ?: optStr(json, "logo"))
                ?.let { SportsLogoUrls.preferDarkVariant(it) }
            // A badge already on the team is kept. The fetched logo only fills a missing one.
            val detailedTeam = team.copy(badge = team.badge ?: logo)

            // route.first has the form "sport/slug". A route that matches no known league leaves
            // the name empty.
            val leagueName = knownLeagues
                .firstOrNull { "${it.espnSport}/${it.espnSlug}" == route.first }
                ?.name ?: ""

            SportsTeamDetails(
                detailedTeam,
                league = leagueName,
                country = team.country,
                stadium = optStr(venue, "fullName") ?: "",
                players = players.distinctBy { it.name },
            )
        }
    }

    override suspend fun teamResults(team: SportsTeam): List<SportsEvent> =
        teamSchedule(team).filter { it.status == SportsStatus.FINISHED }

    override suspend fun teamSchedule(team: SportsTeam): List<SportsEvent> = withContext(Dispatchers.IO) {
        val route = teamRoute(team) ?: return@withContext emptyList()
        // Any failure while fetching gives an empty schedule. teamResults inherits this.
        val json = runCatching { teamJson("${route.first}/teams/${route.second}/schedule") }.getOrNull()
        val events = json?.let { optArr(it, "events") } ?: return@withContext emptyList()
        events.mapNotNull { if (it.isJsonObject) parseEspnEvent(it.asJsonObject) else null }
            .distinctBy { it.id }
            .sortedBy { it.epochSec ?: Long.MAX_VALUE }
    }

    override suspend fun teams(league: SportsLeague): List<SportsTeam> = withContext(Dispatchers.IO) {
        // Team entries may sit directly under "teams" or nested inside "sports"/"leagues".
        fun collectTeams(out: MutableList<SportsTeam>, spec: LeagueSpec?, league: SportsLeague, json: JsonObject) {
            val teamsArr = optArr(json, "teams")
            if (teamsArr != null) {
                for (element in teamsArr) {
                    val entry = (if (element.isJsonObject) element else null)?.asJsonObject ?: continue
                    // An entry may wrap its data under "team" or hold the fields directly.
                    val obj = optObj(entry, "team") ?: entry
                    val id = optStr(obj, "id") ?: continue
                    val name = optStr(obj, "displayName")
                        ?: optStr(obj, "shortDisplayName")
                        ?: optStr(obj, "name")
                        ?: continue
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
        // The league id is only used as a slug when it starts with a letter and contains just
        // letters, digits, dots and hyphens.
        val espnSlug = spec?.espnSlug
            ?: league.id.takeIf { Regex("[a-zA-Z][a-zA-Z0-9.-]*").matches(it) }
            ?: return@withContext emptyList()
        // An "all" slug is rejected rather than fetched.
        if (espnSlug.equals("all", ignoreCase = true)) return@withContext emptyList()

        val json = runCatching { teamJson("$espnSport/$espnSlug/teams?limit=100") }.getOrNull()
            ?: return@withContext emptyList()
        val found = ArrayList<SportsTeam>()
        collectTeams(found, spec, league, json)
        // Teams can appear at several nesting levels. The first entry per id is kept.
        found.distinctBy { it.id }
    }
}
