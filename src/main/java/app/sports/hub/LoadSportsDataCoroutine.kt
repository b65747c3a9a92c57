/*
 * Loads fixture rows and league events for the sports hub, stores them on the activity, and
 * rebuilds its event list and league map from them. A `SportsDataLoader` does the loading inside a
 * coroutine scope, and the fixture rows are saved before the derived data is computed. Events are
 * built first and then grouped into the league map, with the heavy work on the default dispatcher.
 * The My Teams cards are refreshed afterwards, even when no new events arrived.
 */
package app.sports.hub

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class LoadSportsDataCoroutine(
    private val initialEvents: ArrayList<String>,
    private val teamIds: Set<String>,
    private val activity: SportsHubActivity,
) {

    suspend fun run() {
        // `coroutineScope` suspends until every child the loader starts in this scope has
        // finished, so both results are complete before they are used.
        val (fixtureRows, leagueEvents) = coroutineScope {
            SportsDataLoader(
                eventKeys = initialEvents,
                teamKeys = teamIds,
                activity = activity,
            ).load(this)
        }
        // Each fixture row replaces the activity's entry for that id; rows for other ids are left
        // as they were.
        fixtureRows.forEach { (id, events) -> activity.fixtureRows[id] = events }

        val newEvents = fixtureRows.flatMap { it.second } + leagueEvents

        // With nothing loaded, `events`, `leagueMap`, `cachedEvents` and `expandedIds` keep their
        // previous values.
        if (newEvents.isNotEmpty()) {
            // Team state is built from the new events before they are processed, since the
            // following coroutines read from the same activity.
            SportsHubActivity.buildTeamState(activity, newEvents)
            @Suppress("UNCHECKED_CAST")
            val events = withContext(Dispatchers.Default) { SportsEventsCoroutine(null, newEvents, activity).invokeSuspend(Unit) as List<SportsEvent> }
            activity.events = events
            // Followed ids are resolved from the team cache first; a remembered team found instead
            // is written back into the cache, and ids with neither are dropped by `mapNotNull`.
            val followedTeamsForMap = activity.preferences.followedTeamIds()
                .mapNotNull { id -> activity.teamCache[id] ?: activity.preferences.rememberedTeam(id)?.also { activity.teamCache[id] = it } }
            @Suppress("UNCHECKED_CAST")
            activity.leagueMap = withContext(
                Dispatchers.Default,
            ) { SportsHubLoaderCoroutine(activity, events, ArrayList(followedTeamsForMap), null).invokeSuspend(Unit) as Map<String, List<SportsEvent>> }
            activity.cachedEvents = events
            activity.expandedIds = followedTeamsForMap.mapTo(HashSet()) { it.id }
        }

        if (activity.currentTab == "My Teams") {
            // Refresh the card of every team that got fixture rows
            for ((teamId) in fixtureRows) activity.refreshMyTeamCard(teamId)
            // Re-render the displayed team if it is among the loaded rows
            val displayed = activity.displayedMyTeamId
            // The displayed team is re-rendered only when it received fixture rows and no team
            // load is running.
            if (displayed != null && fixtureRows.any { it.first == displayed } && !activity.isTeamLoading()) {
                val team = activity.teamCache[displayed]
                    ?: activity.preferences.rememberedTeam(displayed)
                if (team != null) activity.renderMyTeamCard(team)
            }
        }
    }
}
