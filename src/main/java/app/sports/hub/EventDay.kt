/*
 * Pairs a sports event with a day label as one hub list item.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent

data class EventDay(
    val event: SportsEvent,
    val day: String,
) : HubItem() {
    override fun toString(): String = "Event(event=$event, day=$day)"
}
