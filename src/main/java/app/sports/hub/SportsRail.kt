package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsHighlightCard

/**
 * Hub row for a titled rail of one day's events and highlights.
 */
data class SportsRail(
    val id: String,
    val title: String,
    val count: Int,
    val events: List<SportsEvent>,
    val day: String,
    val highlights: List<SportsHighlightCard>,
) : HubItem() {
    override fun toString(): String =
        "Rail(id=$id, title=$title, count=$count, events=$events, day=$day, highlights=$highlights)"
}

/** The rail row under the name the rails builder gives it. */
typealias MainOptionRail = SportsRail
