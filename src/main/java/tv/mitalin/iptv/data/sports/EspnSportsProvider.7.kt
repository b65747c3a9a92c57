package tv.mitalin.iptv.data.sports

import com.google.gson.JsonParser
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads match details from ESPN summary endpoints and keeps each event's result for 30 seconds.
 */
class EspnSportsProvider : SportsProvider {
    private val client: OkHttpClient
    private val apiBase: String
    private val cache = ConcurrentHashMap<String, Pair<Long, Any>>()
    private val detailsCache = ConcurrentHashMap<String, Pair<Long, SportsMatchDetails>>()
    val knownLeagues: List<LeagueSpec>

    override suspend fun matchDetails(event: SportsEvent): SportsMatchDetails = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        (detailsCache[event.key])?.takeIf { now - it.first < 30000 }?.let { return@withContext it.second }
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
        // A blank league id falls back to the all-league path.
        var league = event.leagueId.ifBlank { "all" }
        // Map the league id or name to its ESPN slug when the league is known.
        val knownSlug = knownLeagues.firstOrNull { it.id.equals(league, ignoreCase = true) || (sportMatches(it.sport, event.sport) && it.name.equals(league, ignoreCase = true)) }?.espnSlug
        if (knownSlug != null) league = knownSlug
        // A purely numeric soccer league is not an ESPN slug, so query all leagues instead.
        if (sportKey == "soccer" && league.all { it.isDigit() }) league = "all"
        // For soccer when a specific league is given, fall back to the all-league endpoint
        val attemptLeagues = if (sportKey == "soccer" && league != "all") listOf(league, "all") else listOf(league)
        // If every attempt fails or yields nothing, this empty default is returned.
        var best = SportsMatchDetails()
        // For a soccer slug S the loop tries S first, then all.
        for (lg in attemptLeagues) {
            val url = "$apiBase/$sportKey/$lg/summary?event=${event.id}"
            // Network, HTTP or JSON failures become null, so the loop moves on to the next league
            // instead of throwing.
            val result = runCatching {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                    .header("Accept", "application/json")
                    .build()
                client.newCall(request).execute().use { response ->
                    val body = response.body
                    if (!response.isSuccessful || body == null) return@use null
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
                // Only results with content are cached, so an empty result is fetched again on the
                // next call.
                detailsCache[event.key] = now to details
            }
        }
        best
    }

    fun requestFeedRefresh(force: Boolean) {
        // Drop cached feed entries older than the cutoff; a forced refresh drops them all.
        val cutoff = System.currentTimeMillis() - (if (force) 0 else 30000)
        // With force the cutoff is the current time, so every entry stored before this call is
        // removed.
        cache.entries.removeAll { it.value.first < cutoff }
        cricket.requestFeedRefresh(force)
    }
}
