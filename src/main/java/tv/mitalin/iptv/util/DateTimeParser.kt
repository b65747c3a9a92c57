/*
 * Parses loosely formatted date strings into epoch milliseconds or local dates. parseEpochMillis
 * tries ISO and custom patterns in turn and reads zone-less date-times as UTC. parseLocalDate adds
 * a fallback to a bare date prefix. toEpochMillis and isDateAfter build on both, so a string with
 * a time is compared as an instant and a plain date is compared by calendar day.
 */
package tv.mitalin.iptv.util

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object DateTimeParser {
    val dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm[:ss]")

    fun isDateAfter(date: String?, timeMillis: Long = System.currentTimeMillis(), default: Boolean): Boolean {
        val zone = ZoneId.systemDefault()
        // Null, empty or blank input returns default without any parsing.
        val value = date?.trim()?.ifEmpty { null } ?: return default
        parseEpochMillis(value)?.let { return it > timeMillis }
        // A plain date counts as after only when it is later than the calendar day of timeMillis
        // in the system zone, so today's date is not after now.
        parseLocalDate(value, zone)?.let { return it.isAfter(Instant.ofEpochMilli(timeMillis).atZone(zone).toLocalDate()) }
        return default
    }

    fun parseEpochMillis(value: String?): Long? {
        val trimmed = value?.trim()?.ifEmpty { null } ?: return null
        // Strings with neither a 'T' nor both a space and a colon are treated as plain dates and
        // rejected here, which leaves them to parseLocalDate.
        if (!(trimmed.contains('T') || (trimmed.contains(' ') && trimmed.contains(':')))) return null
        return runCatching { Instant.parse(trimmed).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(trimmed).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching {
                // The space is swapped for 'T' so that both separator forms reach the ISO parser.
                LocalDateTime.parse(trimmed.replace(' ', 'T'), DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .atOffset(ZoneOffset.UTC)
                    .toInstant()
                    .toEpochMilli()
            }.getOrNull()
            ?: runCatching {
                LocalDateTime.parse(trimmed, dateTimeFormatter).atOffset(ZoneOffset.UTC).toInstant().toEpochMilli()
            }.getOrNull()
    }

    fun parseLocalDate(value: String?, zone: ZoneId): LocalDate? {
        val trimmed = value?.trim()?.ifEmpty { null } ?: return null
        parseEpochMillis(trimmed)?.let { return Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
        // Drops any time part at the first 'T' or space and parses only the date.
        return runCatching { LocalDate.parse(trimmed.substringBefore('T').substringBefore(' ')) }.getOrNull()
    }

    fun toEpochMillis(value: String?, zone: ZoneId): Long? {
        parseEpochMillis(value)?.let { return it }
        // A plain date maps to midnight at the start of that day in zone.
        return parseLocalDate(value, zone)?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()
    }

    fun toEpochMillisDefaultZone(value: String?): Long? = toEpochMillis(value, ZoneId.systemDefault())
}
