package tv.mitalin.iptv.data

/**
 * Bedtime limit. Expressed as a [BedTimeLimit.mode] ("daily" by default)
 * plus [BedTimeLimit.dailyStart] / [BedTimeLimit.dailyEnd] and a
 * [BedTimeLimit.custom] map of [TimeWindow]s.
 */
data class BedTimeLimit(
    val enabled: Boolean = false,
    val mode: String = "daily",
    val dailyStart: String = "21:00",
    val dailyEnd: String = "07:00",
    val custom: Map<String, TimeWindow> = emptyMap(),
)
