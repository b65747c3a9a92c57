package tv.mitalin.iptv.data

/**
 * Limit on when playback is available. [mode] is "daily" by default, using
 * [dailyStart]/[dailyEnd]; [custom] maps keys to [TimeWindow]s.
 */
data class AllowedTimesLimit(
    val enabled: Boolean = false,
    val mode: String = "daily",
    val dailyStart: String = "08:00",
    val dailyEnd: String = "20:00",
    val custom: Map<String, TimeWindow> = emptyMap(),
)
