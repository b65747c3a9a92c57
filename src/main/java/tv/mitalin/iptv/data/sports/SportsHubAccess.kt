package tv.mitalin.iptv.data.sports

/**
 * What the hub shows without full access (discovery mode): the fixtures themselves, but not the
 * broadcasters the feed names for them, which only full access turns into watch options.
 */
object SportsHubAccess {
    fun discovery(events: List<SportsEvent>): List<SportsEvent> =
        events.map { if (it.broadcastHints.isEmpty()) it else it.copy(broadcastHints = emptyList()) }
}
