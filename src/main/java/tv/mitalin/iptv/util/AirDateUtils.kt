package tv.mitalin.iptv.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Shared metadata date parsing and compact relative air-date formatting. */
object AirDateUtils {
    private fun fallback(): String = "Upcoming"
    /**
     * 60 days = 5_184_000_000 ms.
     */
    private const val MAX_PLAUSIBLE_AIR_LAG_MILLIS = 60 * 24 * 60 * 60 * 1000L

    /**
     * Returns the `released` epoch in seconds when [hasAirDate] is set and the value is a recent past
     * time later than [airDateSeconds]; otherwise returns [airDateSeconds].
     */
    fun resolveEpochSeconds(
        airDateSeconds: Long,
        releasedMillis: Long?,
        hasAirDate: Boolean,
        nowMillis: Long,
    ): Long {
        // A missing or future release time, or no air date, keeps the air date.
        if (!hasAirDate || releasedMillis == null || releasedMillis > nowMillis) return airDateSeconds
        val released = releasedMillis / 1000
        // The release time wins only if it is later than the air date and at most 60 days old.
        // Released 3 days ago and after the air date means the release time is used.
        return if (released <= airDateSeconds || nowMillis - releasedMillis > MAX_PLAUSIBLE_AIR_LAG_MILLIS) {
            airDateSeconds
        } else {
            released
        }
    }

    private val SHORT_DATE_FORMATTER: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
    private val LONG_DATE_FORMATTER: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    /** Formats an episode air date relative to [nowEpochMillis] in the supplied [zone]. */
    fun describeAirDate(
        airDate: String,
        nowEpochMillis: Long,
        zone: ZoneId,
    ): String {
        val target = DateTimeParser.parseLocalDate(airDate, zone) ?: return fallback()
        val today = Instant.ofEpochMilli(nowEpochMillis).atZone(zone).toLocalDate()
        val days = ChronoUnit.DAYS.between(today, target)

        return when {
            // Past dates also read "Airs Today".
            days <= 0L -> "Airs Today"
            days == 1L -> "Airs Tomorrow"
            days in 2..7 -> "Airs in $days days"
            // Dates in the current calendar year omit the year.
            target.year == today.year -> "Airs ${target.format(SHORT_DATE_FORMATTER)}"
            else -> "Airs ${target.format(LONG_DATE_FORMATTER)}"
        }
    }

    /** Formats an air date relative to the current device clock in the device zone. */
    fun describeAirDateNow(airDate: String): String =
        describeAirDate(airDate, System.currentTimeMillis(), ZoneId.systemDefault())

    fun airsWithinWeek(airDate: String, nowEpochMillis: Long): Boolean {
        val zone = ZoneId.systemDefault()
        val target = DateTimeParser.parseLocalDate(airDate, zone) ?: return false
        val today = Instant.ofEpochMilli(nowEpochMillis).atZone(zone).toLocalDate()
        val days = ChronoUnit.DAYS.between(today, target)
        // Past dates count as within the week too. The device zone decides day boundaries.
        return days <= 7L
    }
}
