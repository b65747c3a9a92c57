package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam

/**
 * Every list and map defaults to empty, so a state needs only tab and query.
 */
internal class SearchState(
    val tab: String,
    val query: String,
    val liveEvents: List<SportsEvent> = emptyList(),
    val upcomingEvents: List<SportsEvent> = emptyList(),
    val finishedEvents: List<SportsEvent> = emptyList(),
    val filters: Map<String, String> = emptyMap(),
    val teams: List<SportsTeam> = emptyList(),
    val leagues: List<SportsLeague> = emptyList()
)
