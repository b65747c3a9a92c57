package tv.mitalin.iptv.data.sports

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * ESPN (no key): team search and league standings.
 */
class EspnSportsProvider {

    // ── Search ────────────────────────────────────────────────────────────────

    suspend fun searchTeams(query: String): List<SportsTeam> {
        // Queries shorter than two characters after trimming return empty without a request.
        if (query.trim().length < 2) return emptyList()
        return withContext(Dispatchers.IO) {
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
            // This caps the whole call, including reading the body, at 8 seconds.
            call.timeout().timeout(8, TimeUnit.SECONDS)
            call.execute().use { resp ->
                val body = resp.takeIf { it.isSuccessful }
                    ?.body?.string()
                    ?: return@use emptyList<SportsTeam>()
                val root = JsonParser.parseString(body).asJsonObject
                // Each result block holds its own "contents" array. These are merged into one
                // list.
                root.getAsJsonArray("results")
                    ?.flatMap { block -> block.asJsonObject.getAsJsonArray("contents")?.toList() ?: emptyList() }
                    ?.mapNotNull { el ->
                        val o       = el.asJsonObject
                        // Entries without a uid, a "~t:<id>" part, a mapped sport or a display
                        // name are dropped.
                        val uid     = o.optStr("uid") ?: return@mapNotNull null
                        // ESPN uids carry the numeric team id as "~t:<id>"
                        val idPart  = Pattern.compile("~t:([0-9]+)").matcher(uid)
                            .let { m -> if (m.find()) m.group(1) else return@mapNotNull null }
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
                        // Adds " Women" when only the subtitle marks a women's side, so it can be
                        // told apart from the men's team of the same name.
                        val finalName = if (sub.contains("women", ignoreCase = true) &&
                            !label.contains("women", ignoreCase = true)) "$label Women" else label
                        // Cricket with no default league slug falls back to "icc.test". Other
                        // sports fall back to an empty string.
                        SportsTeam(
                            id               = "espn_$idPart",
                            name             = finalName,
                            thumb            = o.getAsJsonObject("image").optStr("default"),
                            sport            = mapped,
                            defaultLeagueId  = o.optStr("defaultLeagueSlug")
                                ?: if (mapped == "Cricket") "icc.test" else "",
                            source           = "ESPN"
                        )
                    } ?: emptyList()
            }
        }
    }

    // ── Standings ─────────────────────────────────────────────────────────────
    // Standings use ESPN's sport and league slug; TSDB league ids are mapped to them first.

    suspend fun standings(leagueId: String): List<SportsStanding> = withContext(Dispatchers.IO) {
        if (leagueId.isBlank()) return@withContext emptyList()

        // The cache is keyed by the untrimmed id, but the TSDB lookup below trims it.
        val cachedEntry = standingsCache[leagueId]
        val now = System.currentTimeMillis()
        // Cached standings stay fresh for 30 minutes
        cachedEntry?.let { (ts, cached) ->
            if (now - ts < 1800000L) return@withContext cached
        }

        val tsdbMap = tsdbLeagueToEspn[leagueId.trim()]
        // The first match in list order wins. Because of the containment test, "Premier League
        // 2024" matches a league named "Premier League".
        val known   = knownLeagues.firstOrNull {
            it.id.equals(leagueId, ignoreCase = true) ||
            it.name.equals(leagueId, ignoreCase = true) ||
            it.espnSlug.equals(leagueId, ignoreCase = true) ||
            leagueId.contains(it.name, ignoreCase = true)
        }

        // Order of precedence: TSDB mapping, then the known league, then soccer with the
        // lowercased id as the slug.
        val sport = tsdbMap?.first ?: known?.espnSport ?: "soccer"
        val slug  = tsdbMap?.second ?: known?.espnSlug
            ?: leagueId.lowercase()

        // Don't hit ESPN if we don't have a valid slug
        if (tsdbMap == null && known == null && slug.all { it.isDigit() }) return@withContext emptyList()

        val standingsUrl = "https://site.web.api.espn.com/apis/v2/sports/$sport/$slug/standings"

        // Network or parse failures give an empty list instead of throwing.
        val result = runCatching {
            val req = Request.Builder().url(standingsUrl)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .addHeader("Accept", "application/json")
                .build()

            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful || resp.body == null) return@runCatching emptyList<SportsStanding>()
                // A JSON body that is not an object yields no standings.
                val root = JsonParser.parseString(resp.body!!.string()).let { if (it.isJsonObject) it.asJsonObject else null } ?: return@runCatching emptyList<SportsStanding>()
                val seasonName = root.getAsJsonObject("season")?.optStr("displayName").orEmpty()

                val entries = mutableListOf<JsonObject>()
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
                    entry.getAsJsonArray("stats")?.forEach { s ->
                        if (!s.isJsonObject) return@forEach
                        val so = s.asJsonObject
                        val key = so.optStr("name") ?: so.optStr("abbreviation") ?: return@forEach
                        val value = so.optStr("displayValue") ?: so.optStr("value") ?: ""
                        // Keys are lowercased so "GP" and "gp" both resolve. A later stat with the
                        // same key overwrites an earlier one.
                        sMap[key.lowercase()] = value
                    }

                    // Without a rank stat, the 1-based position in the collected order is used.
                    val rank = sMap["rank"] ?: (idx + 1).toString()
                    val pl   = sMap["gamesplayed"] ?: sMap["gp"] ?: ""
                    val w    = sMap["wins"] ?: sMap["w"] ?: ""
                    // Draws default to "0". Points fall back to wins when neither points stat is
                    // present.
                    val d    = sMap["ties"] ?: sMap["d"] ?: "0"
                    val l    = sMap["losses"] ?: sMap["l"] ?: ""
                    val pts  = sMap["points"] ?: sMap["pts"] ?: w
                    // Deductions are shown as the record only when they contain W, D or L.
                    // Otherwise the overall record is used.
                    val rec  = sMap["deductions"]?.takeIf { it.any { char -> char in "WDL" } }
                        ?: sMap["overall"]
                        ?: ""

                    SportsStanding(rank, name, pl, w, d, l, pts, seasonName, logo, rec)
                }
            }
        }.getOrDefault(emptyList())
        // Empty results are never cached, so the next call retries. The timestamp is taken before
        // the fetch.
        if (result.isNotEmpty()) standingsCache[leagueId] = Pair(now, result)
        result
    }

}
