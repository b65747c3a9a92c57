package tv.mitalin.iptv.data

/**
 * Profile details read from a Stalker portal.
 */
data class StalkerProfileInfo(
    val epgPeriodHours: Int?,
    val defaultTimezone: String?,
    val keyCount: Int,
    val hasId: Boolean,
)
