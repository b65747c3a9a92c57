package app.sports.hub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Starts one loading coroutine per team name in parallel and waits for all of their results.
 */
class TeamSportsLoader(
    private val teamNames: List<String>,
    private val activity: SportsHubActivity,
) {
    /**
     * Results keep the order of teamNames; awaitAll throws on the first loadEvents failure.
     */
    suspend fun CoroutineScope.load() = teamNames
        .map { name -> async { activity.loadEvents(name) } }
        .awaitAll()
}
