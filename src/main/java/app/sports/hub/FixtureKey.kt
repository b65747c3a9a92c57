package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent

/** Fixture row keyed by its event; [result] marks a result rather than an upcoming fixture. */
internal data class FixtureKey(val event: SportsEvent, val result: Boolean) : LabeledItem(if (result) "result:${event.key}" else "next:${event.key}") {
    /**
     * The label prefix gives the same event different labels as a result row and as an upcoming
     * row.
     */
    override fun toString(): String = "Fixture(event=$event, result=$result)"
}
