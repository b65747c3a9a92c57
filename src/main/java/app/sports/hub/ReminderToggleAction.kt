/*
 * Refreshes a single event, but only when the given sport and filter still match the hub's current
 * request. A callback that outlives a selection change therefore does nothing.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

private class ReminderToggleAction(
    private val hub: SportsHubActivity,
    private val event: SportsEvent,
    private val sport: String,
    private val filter: Triple<String, Set<String>, String>?,
) : () -> Any {
    override fun invoke() = hub.run {
        if (isCurrentRequest(sport, filter)) {
            refreshEvent(event)
        }
    }
}
