package app.sports.hub

data class SportsDay(
    val date: String,
    val title: String,
    val count: Int,
    val leagueId: String,
    val matchday: String?,
) : HubItem() {
    /**
     * Prints with a Day prefix instead of the class name.
     */
    override fun toString(): String =
        "Day(date=$date, title=$title, count=$count, leagueId=$leagueId, matchday=$matchday)"
}
