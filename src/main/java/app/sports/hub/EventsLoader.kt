/*
 * Fetches events for a sport using the activity's current sport and league selection.
 */
package app.sports.hub

import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class EventsLoader(val sport: String, val activity: SportsHubActivity) {
    suspend fun load() = activity.sportsProvider.events(sport, activity.selectedSport, activity.selectedLeague?.id)
}
