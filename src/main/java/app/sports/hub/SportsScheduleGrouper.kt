/*
 * Merges new events into the caller's per-team maps and reports what changed. Each event that
 * differs from its last stored copy is checked against every team, and each match is stored under
 * the event's canonical identity key, so a repeat overwrites the old entry instead of adding a new
 * one. It returns the changed teams' event lists together with a full map from team to events.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Groups sports events by team into fixture rows.
 */
class SportsScheduleGrouper(
    private val events: List<SportsEvent>,
    private val teamEvents: HashMap<String, LinkedHashMap<String, SportsEvent>>,
    private val latestEvents: HashMap<String, SportsEvent>,
    private val teams: Map<String, SportsTeam>,
    private val activity: SportsHubActivity
) {
    fun group(): Pair<Map<String, List<SportsEvent>>, Map<String, List<SportsEvent>>> {
        val changedTeams = HashSet<String>()
        for(event in events){
            val previousEvent = latestEvents[event.key]
            // Unchanged events are skipped entirely, so a refresh with the same data marks no team
            // as changed.
            if(previousEvent == event) continue
            latestEvents[event.key] = event
            var canonicalKey: String? = null
            for((teamKey, team) in teams){
                if(!activity.matchesTeam(event,team)) continue
                // The canonical key is computed lazily, once per event, and only when at least one
                // team matches.
                if(canonicalKey == null) canonicalKey = event.canonicalIdentityKey()
                val existing = teamEvents.getOrPut(teamKey){ LinkedHashMap() }
                // A team counts as changed only when its stored event for this identity differs
                // from the new one.
                if(existing[canonicalKey] != event){
                    existing[canonicalKey] = event
                    changedTeams += teamKey
                }
            }
        }
        val changedLeague = changedTeams.associateWith { teamKey ->
            teamEvents[teamKey]?.values?.toList() ?: emptyList()
        }
        val leagueMap = LinkedHashMap<String,List<SportsEvent>>().apply {
            teamEvents.forEach{(key, value)-> this[key] = value.values.toList()}
        }
        return changedLeague to leagueMap
    }
}
