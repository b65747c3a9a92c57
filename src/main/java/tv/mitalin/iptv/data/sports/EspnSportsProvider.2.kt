package tv.mitalin.iptv.data.sports

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import http.HttpClient
import http.HttpClientBuilder
import requests.HttpRequestBuilder
import sync.MutexLike
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class EspnSportsProvider(
    internal val client: HttpClient = sharedClient,
    internal val apiBase: String = "https://site.api.espn.com/apis/site/v2/sports",
    internal val searchBase: String = "https://site.web.api.espn.com/apis/common/v3/search"
) : SportsProvider {
    companion object {
        const val BROWSER_USER_AGENT = "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

        // Client shared by all providers: 10 s connect timeout, 15 s read timeout.
        private val sharedClient = HttpClient(HttpClientBuilder().apply {
            connectTimeout(10L, TimeUnit.SECONDS)
            readTimeout(15L, TimeUnit.SECONDS)
        })
    }

    /**
     * The cricket feed is built only on first use.
     */
    internal val cricket: EspnCricketFeed by lazy { EspnCricketFeed(client, apiBase, BROWSER_USER_AGENT) }
    internal val teamScheduleLocks = ConcurrentHashMap<String, MutexLike>()

    internal val cache = ConcurrentHashMap<String, Pair<Long, List<SportsEvent>>>()
    internal val standingsCache = ConcurrentHashMap<String, Pair<Long, TeamStanding?>>()
    private val detailsCache = ConcurrentHashMap<String, Pair<Long, EventDetails?>>()
    internal val knownLeagues: List<LeagueSpec>
    internal val tsdbLeagueToEspn: Map<String, Pair<String, String>>

    // Recursively gathers the standings entries of a node and all its child groups.
    internal fun collectStandingEntries(node: JsonObject, sink: MutableList<JsonObject>) {
        // Parent entries come before those of its children, depth first; non-object elements are
        // skipped.
        node.getAsJsonObject("standings")?.getAsJsonArray("entries")?.forEach { entryElement ->
            if (entryElement.isJsonObject) {
                sink.add(entryElement.asJsonObject)
            }
        }
        node.getAsJsonArray("children")?.forEach { childElement ->
            if (childElement.isJsonObject) {
                collectStandingEntries(childElement.asJsonObject, sink)
            }
        }
    }

    // Tennis and motorsport events bundle several competitions; each one becomes its own event.
    private fun expandEvents(eventObj: JsonObject, sport: String): List<JsonObject> {
        val groupings = if (sport.startsWith("Tennis", true)) {
            buildList {
                eventObj.getAsJsonArray("groupings")?.forEach { element ->
                    val dayCompetitions = element.takeIf { it.isJsonObject }
                        ?.asJsonObject
                        ?.getAsJsonArray("competitions")
                        ?.toList()
                        .orEmpty()
                    // Competitions from every grouping are flattened into one list.
                    addAll(dayCompetitions)
                }
            }
        } else if (sport.contains("racing", true) || sport.contains("motor", true)) {
            eventObj.getAsJsonArray("competitions")?.toList().orEmpty()
        } else
            emptyList()

        // Other sports, and tennis or racing events with no competitions, pass through as a single
        // unexpanded event.
        if (groupings.isEmpty()) return listOf(eventObj)

        return groupings.mapNotNull { competitionElement ->
            val comp = competitionElement.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // Competitions without an id are dropped, because the id becomes the event id.
            val id = comp.optStr("id") ?: return@mapNotNull null

            // Shared event fields are copied first, then id, date, competitions and name are
            // replaced with this competition's own values.
            JsonObject().apply {
                listOf("name", "season", "venue", "links", "status").forEach { k ->
                    eventObj.get(k)?.let { add(k, it) }
                }
                addProperty("id", id)
                add("date", comp.get("date"))
                add("competitions", JsonArray().apply { add(comp) })
                val athleteNames = comp.getAsJsonArray("competitors")
                    ?.mapNotNull { competitorElement ->
                        val competitor = competitorElement.takeIf { it.isJsonObject }?.asJsonObject
                        // The display name falls back from athlete to team to roster; competitors
                        // with none of these are left out of the name.
                        competitor?.getAsJsonObject("athlete").optStr("displayName")
                            ?: competitor?.getAsJsonObject("team").optStr("displayName")
                            ?: competitor?.getAsJsonObject("roster").optStr("displayName")
                    }.orEmpty()
                // Tennis gets "Player A v Player B"; other sports get the event name plus the
                // competition type, e.g. "Grand Prix · Race". With both missing this is just " ·
                // ".
                addProperty("name", if (sport.startsWith("Tennis", true))
                    athleteNames.joinToString(" v ")
                else
                    "${eventObj.optStr("name").orEmpty()} · ${comp.getAsJsonObject("type").optStr("abbreviation").orEmpty()}"
                )
            }
        }
    }

    /**
     * Network failures throw; a non-success status, an empty body, a non-object root or no events
     * array give an empty list instead.
     */
    @Throws(IOException::class)
    internal fun fetchScoreboardUrl(
        url: String,
        sport: String,
        defaultLeague: String,
        extraMetadata: String
    ): List<SportsEvent> {
        val requestBuilder = HttpRequestBuilder()
        requestBuilder.url(url)
        requestBuilder.header("User-Agent", BROWSER_USER_AGENT)
        requestBuilder.header("Accept", "application/json")
        val request = requestBuilder.build()

        val events = mutableListOf<SportsEvent>()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val body = response.body ?: return emptyList()
            val root = BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8), 8192).use { reader ->
                JsonParser.parseReader(reader).takeIf { it.isJsonObject }?.asJsonObject
            } ?: return emptyList()

            val leagues = root.getAsJsonArray("leagues")
            // Only the first league is used for the name and slug.
            val leagueObj = if (leagues != null && leagues.size() > 0 && leagues.get(0).isJsonObject)
                leagues.get(0).asJsonObject
            else
                null
            val leagueName = leagueObj.optStr("name") ?: defaultLeague
            // Slug falls back to id, then to the lowercased default league name.
            val leagueSlug = leagueObj.optStr("slug") ?: leagueObj.optStr("id") ?: defaultLeague.lowercase()
            val eventsArray = root.getAsJsonArray("events") ?: return emptyList()

            for (i in 0 until eventsArray.size()) {
                val element = eventsArray.get(i)
                if (element != null && element.isJsonObject) {
                    for (expanded in expandEvents(element.asJsonObject, sport)) {
                        // Each parse runs in its own runCatching, so one malformed event is
                        // dropped instead of losing the whole scoreboard.
                        runCatching {
                            parseEspnEvent(expanded, sport, leagueName, leagueSlug, extraMetadata)
                        }.getOrNull()?.let { events.add(it) }
                    }
                }
            }
        }
        return events
    }

}
