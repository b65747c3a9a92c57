/*
 * Decides which broadcasters a sports event lists and whether a guide channel may be suggested for
 * it. Broadcaster lists come from the live carrier config, with bundled data as the fallback,
 * while whiparound events use their own hints. maySuggest rejects a channel for a stale date, a
 * clashing region prefix, a fixture or numbered name that doesn't match the event, or ESPN+
 * against a non-plus ESPN broadcaster.
 */
package tv.mitalin.iptv.data.sports

internal object SportsBroadcasterPolicy {
    fun leagueBroadcasters(event: SportsEvent): List<SportsBroadcast> {
        if (event.isWhiparound) return event.broadcastHints

        val leagueId = event.leagueId.lowercase().trim()
        val league = SportsText.normalise(event.league)
        val sport = event.sport.lowercase().trim()
        return try {
            // Anything thrown here, errors as well as exceptions, falls back to the bundled data.
            SportsCarrierConfig.current.leagueBroadcasters(leagueId, league, sport)
        } catch (e: Throwable) {
            SportsCarrierData.BUNDLED.leagueBroadcasters(leagueId, league, sport)
        }
    }

    fun matchesWhiparoundChannel(event: SportsEvent, channelName: String): Boolean {
        if (!event.isWhiparound) return false
        // A channel can match only if the whiparound map holds an entry under this event's id.
        val expression = SportsCarrierConfig.current.whiparound[event.id] ?: return false
        return SportsCarrierConfig.safeContains(expression, channelName)
    }

    fun maySuggest(
        event: SportsEvent,
        channel: String,
        broadcaster: String,
        country: String = "",
    ): Boolean {
        if (SportsBroadcastPolicy.hasStaleDate(channel, event)) return false
        val expectedRegion = regionFor(country)
        // Reads a leading two- or three-letter tag. For example, "[USA] ESPN" yields "USA", which
        // regionAliases turns into "US".
        val guideRegion = regionPrefix.find(channel)?.groupValues?.get(1)
            ?.uppercase()
            ?.let { alias -> regionAliases[alias] ?: alias }
        // Rejects only when both regions are known. An unrecognised country, or a tag outside
        // regions such as "XYZ", lets the channel pass.
        if (expectedRegion != null && guideRegion in regions && guideRegion != expectedRegion) return false

        val fixtureLabel = fixtureLabels.containsMatchIn(channel)
        val numberedSlot = numberedSlots.containsMatchIn(channel)
        // Named fixtures or numbered slots such as "DAZN 3" must match this event.
        if ((fixtureLabel || numberedSlot) && !SportsEventMatcher.matches(event, channel)) return false
        // For example, broadcaster "ESPN" is rejected on channel "ESPN+ 12", while broadcaster
        // "ESPN+" is not.
        if (
            !broadcaster.contains('+') &&
            espnPlus.containsMatchIn(channel) &&
            broadcaster.contains("ESPN", ignoreCase = true)
        ) return false
        return true
    }

    private val regionPrefix = Regex("""^\s*[\[(|]?([A-Za-z]{2,3})\s*[\])|:\-]""")
    private val fixtureLabels = Regex("""(?i)(?:\bvs?\.?\s|\s@\s|\bversus\b|\bcontra\b)""")
    private val numberedSlots = Regex("""(?i)(?:espn\s*\+|league\s*pass|dazn|ppv)\s*[-:#]?\s*\d+""")
    private val espnPlus = Regex("""(?i)espn\s*\+""")

    private val regions = setOf(
        "US", "UK", "AU", "CA", "DE", "FR", "ES", "IT", "NZ", "MX", "PT", "NL",
        "ZA", "IN", "IE", "AR", "BR", "CO",
    )

    private fun regionFor(label: String): String? = when (label.lowercase()) {
        "us", "usa", "united states" -> "US"
        "uk", "gb", "united kingdom", "england", "scotland" -> "UK"
        "ca", "canada" -> "CA"
        "au", "australia" -> "AU"
        "in", "india" -> "IN"
        "mx", "mexico" -> "MX"
        "br", "brazil" -> "BR"
        "fr", "france" -> "FR"
        "de", "germany" -> "DE"
        "it", "italy" -> "IT"
        "es", "spain" -> "ES"
        "nl", "netherlands" -> "NL"
        "pt", "portugal" -> "PT"
        "ar", "argentina" -> "AR"
        "co", "colombia" -> "CO"
        "nz", "new zealand" -> "NZ"
        "za", "south africa" -> "ZA"
        else -> null
    }

    private val regionAliases = mapOf(
        "USA" to "US", "GB" to "UK", "ENG" to "UK", "SCO" to "UK",
        "MEX" to "MX", "BRA" to "BR",
        "FRA" to "FR", "GER" to "DE", "ITA" to "IT", "ESP" to "ES",
        "ARG" to "AR", "COL" to "CO", "RSA" to "ZA",
    )
}
