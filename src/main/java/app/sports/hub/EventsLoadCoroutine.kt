package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Loads the events for [sportId] with the activity's selected sport and league. */
suspend fun eventsLoadCoroutine(
    activity: SportsHubActivity,
    sportId: String,
): List<SportsEvent> = activity.sportsProvider.events(
    sportId,
    activity.selectedSport,
    activity.selectedLeague?.id,
)
