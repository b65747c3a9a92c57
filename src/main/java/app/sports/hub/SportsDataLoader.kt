/*
 * Runs schedule loads per event key and fixture loads per team key as parallel async jobs in the
 * caller's scope, returning the schedules in event-key order and all team fixtures flattened into
 * one list.
 */
package app.sports.hub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Coordinates parallel data loading for sports events and team schedules.
 */
class SportsDataLoader(
    private val eventKeys: ArrayList<String>,
    private val teamKeys: Set<String>,
    private val activity: SportsHubActivity
) {
    suspend fun load(scope: CoroutineScope): Pair<List<Pair<String, List<SportsEvent>>>, List<SportsEvent>> {
        val eventJobs = eventKeys.map {
            scope.async { activity.loadTeamSchedule(it) }
        }
        val teamJobs = teamKeys.map {
            scope.async { activity.loadUpcomingFixtures(it) }

        }
        // Both job lists are started before either is awaited, so the loads overlap; awaitAll
        // throws if any one of them fails.
        val eventResults = eventJobs.awaitAll()
        val teamResults = teamJobs.awaitAll().flatten()
        return eventResults to teamResults
    }
}
