/*
 * Formats a time zone as its current UTC offset followed by its id.
 */
package tv.mitalin.iptv.data.sports

import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object SportsZoneLabels {
    fun label(zone: TimeZone, nowMillis: Long = System.currentTimeMillis()): String {
        // The offset is taken at nowMillis in minutes, so daylight saving applies; -210 becomes
        // "UTC-03:30".
        val offset = zone.getOffset(nowMillis) / 60_000
        val offsetLabel = String.format(
            Locale.ROOT,
            "UTC%s%02d:%02d",
            if (offset >= 0) "+" else "-",
            abs(offset) / 60,
            abs(offset) % 60,
        )
        return "$offsetLabel  ${zone.id.replace('_', ' ')}"
    }
}
