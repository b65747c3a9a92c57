package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs every scoreboard and the cricket feed concurrently, and ESPN results keep endpoint order. A
 * rethrown cricket error fails the whole scope.
 */
internal suspend fun EspnSportsProvider.fetchScoreboards(
    endpoints: List<Triple<String, String, String>>,
    utcDay: String,
    sport: String?,
    leagueId: String?,
): Pair<List<List<SportsEvent>>, List<SportsEvent>> {
    return coroutineScope {
        // Each triple is destructured as sport category, default league, URL.
        val jobs = endpoints.map { (sportCategory, defaultLeague, url) ->
            async {
                fetchEspnJob(url, sportCategory, defaultLeague, utcDay)
            }
        }
        /* Cricket is fetched alongside the ESPN scoreboards; a requested
         * league id is handed straight to the cricket feed. */
        val cricketDeferred = async {
            cricketJob(utcDay, leagueId, sport)
        }
        Pair(jobs.awaitAll(), cricketDeferred.await())
    }
}
