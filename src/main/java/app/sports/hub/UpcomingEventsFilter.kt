/*
 * Flattens a list of event lists, adds extra events, keeps the first event for each key (so nested
 * lists win over extras), and returns only events whose play days, computed from stored match
 * dates in the chosen time zone, include the current day.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class UpcomingEventsFilter(
    private val events: List<*>,
    private val extraEvents: List<SportsEvent>,
    private val activity: SportsHubActivity,
) {

    fun run(): List<SportsEvent> {
        return ((events as List<List<*>>).flatten() + extraEvents)
            .map { it as SportsEvent }
            .distinctBy(SportsEvent::key)
            .filter { event ->
                val play = SportsText.playDays(
                    activity.preferences.withMatchDates(event),
                    activity.preferences.timeZone,
                )
                activity.currentDay in play
            }
    }
}
