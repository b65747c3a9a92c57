/*
 * Immutable result of one search: tab, query and result sections. Every list and map defaults to
 * empty, so callers pass only the sections they have.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam

internal class SearchState(
    val tab: String,
    val query: String,
    val sports: List<Pair<String, Int>> = emptyList(),
    val upcomingEvents: List<Pair<SportsTeam, SportsEvent>> = emptyList(),
    val finishedEvents: List<SportsLeague> = emptyList(),
    val filters: Map<String, List<SportsTeam>> = emptyMap(),

    val teams: List<SportsTeam> = emptyList(),
    val leagues: List<SportsLeague> = emptyList()
)
