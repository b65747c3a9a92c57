package app.sports.hub

/**
 * Hub row for a titled rail of one day's events and highlights.
 */
data class SportsRail(
    val id: String,
    val title: String,
    val count: Int,
    val events: List<EventDay>,
    val day: String,
    val highlights: List<EventDay>,
) : HubItem() {
    override fun toString(): String =
        "Rail(id=$id, title=$title, count=$count, events=$events, day=$day, highlights=$highlights)"
}
