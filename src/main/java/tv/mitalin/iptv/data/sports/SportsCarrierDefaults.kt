package tv.mitalin.iptv.data.sports

/**
 * Carrier rules the app carries before any carrier document is read. The league rules and the
 * per-sport and whiparound network patterns come from the carrier document (the bundled
 * `remote_config/sports-carriers.json` or the carrier host); until one supplies them, channels are
 * classified by the generic sports-network pattern alone.
 */
internal object SportsCarrierDefaults {
    val leagues: List<SportsLeagueRule> = emptyList()

    /** Network pattern per lower-case sport key. */
    val specificNetworks: Map<String, String> = emptyMap()

    /** Guide keywords of other sports, per lower-case sport key. */
    val unrelatedSportKeywords: Map<String, String> = emptyMap()

    /** Channel pattern per whiparound event id. */
    val whiparound: Map<String, String> = emptyMap()
}
