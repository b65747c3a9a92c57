/*
 * Passes the wrapped event list and the cards list to groupEventsByTeam and returns its result.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

private fun SportsHubActivity.mergeCards(events: Ref.ObjectRef<*>, cards: ArrayList<*>) =
    groupEventsByTeam(events.element as List<SportsEvent>, cards)
