package tv.mitalin.iptv.data.sports

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object SportsCricketDates {
    /**
     * Reads the end of a date range such as "Mar 3 - 7" or "Mar 30 - Apr 2 2024" from
     * [description] and returns it as `yyyy-MM-dd`, but only when it is neither earlier
     * than [start] nor more than 13 days after it.
     */
    fun publishedEnd(description: String, start: String): String? {
        val match = Regex(
            "([A-Za-z]{3})\\s+(\\d{1,2})\\s*[-–]\\s*(?:([A-Za-z]{3})\\s+)?(\\d{1,2})(?:\\s+(\\d{4}))?",
        ).find(description) ?: return null
        // Without a second month the range stays within the first month: "Mar 3 - 7" parses as "7
        // Mar <year>".
        val endMonth = match.groups[3]?.value?.takeIf { it.isNotBlank() } ?: match.groupValues[1]
        val year = match.groups[5]?.value?.takeIf { it.isNotBlank() } ?: start.take(4)
        val format: DateFormat = SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).apply {
            // Strict parsing rejects impossible dates such as "31 Feb" instead of rolling them
            // over.
            isLenient = false
            timeZone = TimeZone.getTimeZone("UTC")
        }
        val endDate: Date = runCatching {
            format.parse("${match.groupValues[4]} $endMonth $year")
        }.getOrNull() ?: return null
        val end = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            // Parsing and formatting share UTC, so the calendar day never shifts across a zone
            // boundary.
            timeZone = format.timeZone
        }.format(endDate)
        // String comparison is chronological only because both values are zero-padded yyyy-MM-dd.
        // For example, start 2024-03-03 accepts ends from 2024-03-03 up to 13 days later.
        if (end < start || end > SportsText.addDays(start, 13)) return null
        return end
    }
}
