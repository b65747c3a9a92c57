package app.sports.hub

data class SportsDay(
    val date: String,
    val title: String,
    val leagueId: String,
    val count: Int,
    val matchday: String?,
) : HubItem() {
    /**
     * Prints with a Day prefix instead of the class name.
     */
    override fun toString(): String =
        "Day(date=$date, title=$title, count=$count, leagueId=$leagueId, matchday=$matchday)"
}

/** The header row under the name the rails builder gives it. */
typealias SectionHeader = SportsDay
