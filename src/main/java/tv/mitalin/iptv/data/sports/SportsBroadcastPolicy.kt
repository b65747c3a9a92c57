/*
 * Decides when a sports event is on air, and whether a guide programme or a channel name refers to
 * it. window() fixes a playing day, a start and an end in Unix seconds, a 1-based day number and a
 * multi-day cricket flag. belongs() and named() both test against that Window, so it must first be
 * built from the same event and zone. named() reads day labels, dates and zoned kick-off times
 * from a channel name and calls hasStaleDate() when the name carries no date.
 */
package tv.mitalin.iptv.data.sports

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

/**
 * Holds no state; the regexes below are shared by belongs(), named() and hasStaleDate().
 */
internal object SportsBroadcastPolicy {
    /**
     * day is compared directly with the %04d-%02d-%02d dates parsed in named(); start and end are
     * Unix seconds with end exclusive; dayNumber is the 1-based position of day among the playing
     * days.
     */
    data class Window(
        val day: String,
        val start: Long,
        val end: Long,
        val dayNumber: Int,
        val cricket: Boolean,
    )

    fun window(
        event: SportsEvent,
        selectedDay: String?,
        zone: TimeZone,
        nowUnix: Long,
    ): Window {
        val days = SportsText.playingDays(event, zone)
        val currentDay = SportsText.localDay(nowUnix, zone)
        /**
         * A requested day is used only if playDays lists it; otherwise today if it is a playing
         * day, else the first playing day, so days must not be empty or first() throws.
         */
        var day = when {
            selectedDay != null && selectedDay in SportsText.playDays(event, zone, nowUnix) -> selectedDay
            currentDay in days -> currentDay
            else -> days.first()
        }
        /**
         * The chosen day's parsed timestamp in seconds also serves as kick-off when startUnix is
         * null.
         */
        val dayUnix = SportsText.safeParseDay(day, zone).time / 1_000L
        val kickoff = event.startUnix ?: dayUnix
        val cricket = event.sport.equals("Cricket", ignoreCase = true) && SportsText.isMultiDay(event, zone)
        /**
         * For multi-day cricket, the kick-off clock time is moved onto the chosen day, so a 10:30
         * kick-off on day one gives 10:30 on day three; other multi-day events start at the chosen
         * day itself, and single-day events at kick-off.
         */
        val timedKickoff = if (cricket) {
            Calendar.getInstance(zone).apply { timeInMillis = kickoff * 1_000L }.let { kickoffTime ->
                Calendar.getInstance(zone).apply {
                    timeInMillis = dayUnix * 1_000L
                    set(Calendar.HOUR_OF_DAY, kickoffTime.get(Calendar.HOUR_OF_DAY))
                    set(Calendar.MINUTE, kickoffTime.get(Calendar.MINUTE))
                    set(Calendar.SECOND, kickoffTime.get(Calendar.SECOND))
                }.timeInMillis / 1_000L
            }
        } else if (SportsText.isMultiDay(event, zone)) {
            val selectedDay = dayUnix
            selectedDay
        } else {
            kickoff
        }
        var start = timedKickoff
        /**
         * This applies only to live multi-day cricket shown for today and not at stumps, whose
         * session may have started the evening before and run past midnight.
         */
        val startsFromPlayedDay = cricket && day == currentDay &&
            event.status == SportsStatus.LIVE && event.cricketIntervalBadge() != "STUMPS"
        if (startsFromPlayedDay) {
            // Example: a 20:00 kick-off checked at 02:00 moves back to yesterday 20:00; since
            // 02:00 is inside that 12-hour session, day and start switch to yesterday.
            val commencedDay = Calendar.getInstance(zone).apply {
                timeInMillis = timedKickoff * 1_000L
                add(Calendar.DAY_OF_MONTH, -1)
            }.timeInMillis / 1_000L
            val playedDay = SportsText.localDay(commencedDay, zone)
            // A live session that began on the previous playing day still belongs to that day.
            if (playedDay in days && nowUnix in commencedDay until commencedDay + 43_200L) {
                day = playedDay
                start = commencedDay
            }
        }
        /**
         * 43,200 s is 12 hours. Multi-day non-cricket events end one calendar day after the chosen
         * day's start, which Calendar makes 23 or 25 hours across a daylight-saving change.
         */
        val end = if (cricket) {
            start + 43_200L
        } else if (SportsText.isMultiDay(event, zone)) {
            Calendar.getInstance(zone).apply {
                timeInMillis = timedKickoff * 1_000L
                add(Calendar.DAY_OF_MONTH, 1)
            }.timeInMillis / 1_000L
        } else {
            start + 43_200L
        }
        /**
         * indexOf returns -1 when day is not among the playing days, and that is raised to day
         * number 1.
         */
        return Window(
            day = day,
            start = start,
            end = end,
            dayNumber = (days.indexOf(day) + 1).coerceAtLeast(1),
            cricket = cricket,
        )
    }

    // For multi-day cricket, a programme that names a different day number
    // than the window's is rejected even when its times overlap.
    fun belongs(
        programme: EpgTimelineProgramme,
        event: SportsEvent,
        window: Window,
        description: String = "",
    ): Boolean {
        // This is an overlap test with three hours of lead-in. For a 14:00–02:00 window, a
        // 10:00–11:00 programme is rejected and a 10:30–11:30 one is kept.
        if (programme.endUnix <= window.start - 3L * 60L * 60L ||
            programme.startUnix >= window.end
        ) return false
        // Only single-digit labels Day 1 to Day 9 match. The description is searched only when the
        // title has no label.
        val dayNumber = dayNumber.find(programme.title)
            ?: dayNumber.find(description)
        // The programme is accepted when the window is not multi-day cricket or no label is found;
        // "Day 2" against day number 3 is rejected.
        return !window.cricket || dayNumber?.groupValues?.get(1)?.toIntOrNull() == null ||
            dayNumber.groupValues[1].toInt() == window.dayNumber
    }

    // Builds a watch option from a channel whose name announces the fixture,
    // using any day number, date and kick-off time found in that name.
    fun named(
        event: SportsEvent,
        channel: Channel,
        window: Window,
        zone: TimeZone,
        nowUnix: Long,
    ): SportsWatchOption? {
        // Cancelled or postponed events, and replay, repeat, highlights or classic channels,
        // produce no option.
        if (event.status in listOf(SportsStatus.CANCELLED, SportsStatus.POSTPONED) ||
            replay.containsMatchIn(channel.name)
        ) return null
        val namedDayNumber = dayNumber.find(channel.name)
            ?.groupValues?.get(1)?.toIntOrNull()
        // A day label in the name that disagrees with the window's day number discards the
        // channel.
        if (namedDayNumber != null && namedDayNumber != window.dayNumber) return null
        // The first date form that matches wins, in the order ISO, day-month, month-day, numeric;
        // a missing year is taken from the first four characters of window.day.
        val namedDay = isoDate.find(channel.name)
            ?.let { "%04d-%02d-%02d".format(Locale.ROOT, it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt()) }
            ?: monthDate.find(channel.name)?.let { match ->
            val year = match.groupValues[3].toIntOrNull()
                ?: window.day.take(4).toInt()
            // The captured month group is always three letters from the listed names, so indexOf
            // gives 0..11 and month 1..12.
            val month = months.indexOf(match.groupValues[2].lowercase(Locale.ROOT)) + 1
            "%04d-%02d-%02d".format(Locale.ROOT, year, month, match.groupValues[1].toInt())
        } ?: reverseMonthDate.find(channel.name)?.let { match ->
            val year = match.groupValues[3].toIntOrNull()
                ?: window.day.take(4).toInt()
            val month = months.indexOf(match.groupValues[1].lowercase(Locale.ROOT)) + 1
            "%04d-%02d-%02d".format(Locale.ROOT, year, month, match.groupValues[2].toInt())
        } ?: numericDate.find(channel.name)?.let { match ->
            val first = match.groupValues[1].toInt()
            // Examples: "14/05" and "05/14" both give 14 May, while "03/04" gives 3 April.
            val second = match.groupValues[2].toInt()
            val year = match.groupValues[3].toIntOrNull()
                ?: window.day.take(4).toInt()
            // Read as DD/MM unless the second number exceeds 12, which makes it MM/DD.
            "%04d-%02d-%02d".format(
                Locale.ROOT,
                year,
                if (second > 12) first else second,
                if (second > 12) second else first,
            )
        }
        // namedDay is null only when none of the four date forms matched, so this call can judge
        // only by a standalone year.
        if (namedDay == null && hasStaleDate(channel.name, event, zone)) return null
        val namedStart = namedDay?.let { day ->
            val kickoff = clock.find(channel.name) ?: return@let null
            // Only the first h:mm in the name is read, and it pins the start only when it carries
            // a zone abbreviation.
            if (kickoff.groupValues[4].isBlank()) return@let null
            var hour = kickoff.groupValues[1].toInt()
            val meridiem = kickoff.groupValues[3].uppercase(Locale.ROOT)
            // On a 12-hour clock, 7 PM gives 19, 12 PM gives 12 and 12 AM gives 0; without AM/PM
            // the hour is taken as written.
            if (meridiem.isNotEmpty()) hour = (hour % 12) + if (meridiem == "PM") 12 else 0
            // Abbreviations map to regional zones, so that zone's daylight rule for the date
            // applies rather than the abbreviation's literal offset; EST on a summer date is
            // therefore read as New York summer time.
            val eventZone = when (kickoff.groupValues[4].uppercase(Locale.ROOT)) {
                "UTC", "GMT" -> TimeZone.getTimeZone("UTC")
                "BST" -> TimeZone.getTimeZone("Europe/London")
                "ET", "EST", "EDT" -> TimeZone.getTimeZone("America/New_York")
                "PT", "PST", "PDT" -> TimeZone.getTimeZone("America/Los_Angeles")
                "AEST", "AEDT" -> TimeZone.getTimeZone("Australia/Sydney")
                else -> zone
            }
            // The date is parsed in the announced zone, the clock time is set on it, and the
            // result is converted to Unix seconds.
            Calendar.getInstance(eventZone).apply {
                timeInMillis = SportsText.safeParseDay(day, eventZone).time
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, kickoff.groupValues[2].toInt())
                set(Calendar.SECOND, 0)
            }.timeInMillis / 1_000L
        }
        // A date with no usable time must equal the window's day or the UTC date of its start;
        // otherwise the channel is taken to be for another day.
        if (namedStart == null && namedDay != null && namedDay != window.day &&
            namedDay != SportsText.localDay(window.start, TimeZone.getTimeZone("UTC"))
        ) return null
        val start = namedStart ?: window.start
        // A pinned start must lie no more than three hours before the window start and before its
        // end.
        if (namedStart != null && (
                start < window.start - 3L * 60L * 60L ||
                    start >= window.end
                )
        ) return null
        // An option is verified when the name gave a zoned time or a day label. Only verified
        // options are dropped once ended, and unverified ones are always reported as
        // POSSIBLE_BROADCASTER.
        val verified = namedStart != null || namedDayNumber != null
        // Example: a 19:00 start in a window ending 05:00 gives end 05:00 rather than 07:00.
        val end = minOf(start + 43_200L, window.end)
        if (verified && nowUnix >= end) return null
        val state = when {
            !verified -> SportsWatchKind.POSSIBLE_BROADCASTER
            nowUnix < start -> SportsWatchKind.UPCOMING
            else -> SportsWatchKind.LIVE
        }
        val confidence = if (verified) 90 else 85
        val reason = if (verified) "Channel name match (verified time)"
        else "Fixture channel name"
        // The programme is built from the negated stream id, the tvg id or an empty string, the
        // channel name and the computed times.
        return SportsWatchOption(
            channel = channel,
            programme = EpgTimelineProgramme(
                -channel.streamId.toLong(), channel.tvgId.orEmpty(), channel.name,
                start, end,
            ),
            kind = state,
            confidence = confidence,
            why = reason,
        )
    }

    // A date in the channel name must be one of the event's playing days or a
    // UTC day around kick-off. Without a date, a standalone year that differs
    // from the event's year and is not part of its league, title or season
    // marks the channel as stale.
    fun hasStaleDate(
        channelName: String,
        event: SportsEvent,
        zone: TimeZone = TimeZone.getTimeZone("UTC"),
    ): Boolean {
        // Allowed days are the event's playing days in zone plus the UTC dates one day before, on
        // and after kick-off, so names dated in another zone still pass.
        val playableDays = SportsText.playingDays(event, zone).toMutableSet()
        event.startUnix?.let { start ->
            val day = 86_400L
            playableDays.add(SportsText.localDay(start - day, TimeZone.getTimeZone("UTC")))
            playableDays.add(SportsText.localDay(start, TimeZone.getTimeZone("UTC")))
            playableDays.add(SportsText.localDay(start + day, TimeZone.getTimeZone("UTC")))
        }
        // Without a year at the start of event.date (yyyy-MM-dd), nothing is judged stale.
        val expectedYear = event.date.take(4).toIntOrNull() ?: return false
        // Each date form is range-checked. An out-of-range match yields null, and the elvis chain
        // then tries the next form.
        val namedDay = isoDate.find(channelName)?.let { match ->
            val year = match.groupValues[1].toInt()
            val month = match.groupValues[2].toInt()
            val dayOfMonth = match.groupValues[3].toInt()
            if (month in 1..12 && dayOfMonth in 1..31) {
                "%04d-%02d-%02d".format(Locale.ROOT, year, month, dayOfMonth)
            } else {
                null
            }
        } ?: monthDate.find(channelName)?.let { match ->
            val month = months.indexOf(match.groupValues[2].lowercase(Locale.ROOT)) + 1
            val dayOfMonth = match.groupValues[1].toInt()
            val year = match.groupValues[3].toIntOrNull() ?: expectedYear
            if (month in 1..12 && dayOfMonth in 1..31) {
                "%04d-%02d-%02d".format(Locale.ROOT, year, month, dayOfMonth)
            } else {
                null
            }
        } ?: reverseMonthDate.find(channelName)?.let { match ->
            val month = months.indexOf(match.groupValues[1].lowercase(Locale.ROOT)) + 1
            val dayOfMonth = match.groupValues[2].toInt()
            val year = match.groupValues[3].toIntOrNull() ?: expectedYear
            if (month in 1..12 && dayOfMonth in 1..31) {
                "%04d-%02d-%02d".format(Locale.ROOT, year, month, dayOfMonth)
            } else {
                null
            }
        } ?: numericDate.find(channelName)?.let { match ->
            val first = match.groupValues[1].toInt()
            val second = match.groupValues[2].toInt()
            val year = match.groupValues[3].toIntOrNull() ?: expectedYear
            // Both numbers must be 1..31 and at least one must be a valid month, so "25/13" is
            // rejected and "25/12" gives 25 December.
            if (first in 1..31 && second in 1..31 && (first <= 12 || second <= 12)) {
                "%04d-%02d-%02d".format(
                    Locale.ROOT,
                    year,
                    if (second > 12) first else second,
                    if (second > 12) second else first,
                )
            } else {
                null
            }
        }
        // A valid date decides on its own: the name is stale exactly when that date is not an
        // allowed day.
        if (namedDay != null) return namedDay !in playableDays
        // Example: with expected year 2024, a name containing 2023 is stale unless "2023" appears
        // in league, title or season, while 2019 or 2036 are ignored; abs(...) >= 1 just means a
        // different year.
        return standaloneYear.findAll(channelName).any { match ->
            val year = match.groupValues[1].toIntOrNull() ?: return@any false
            year in 2020..2035 && abs(year - expectedYear) >= 1 &&
                !"${event.league} ${event.title} ${event.season.orEmpty()}"
                    .contains(year.toString())
        }
    }

    // Matches a "Day N" label of a multi-day fixture.
    private val dayNumber = Regex("(?i)\\bday\\s*([1-9])\\b")

    // Date forms accepted in channel names: ISO, "25 Jun [2024]",
    // "Jun 25[, 2024]" and numeric DD/MM or MM/DD with an optional year.
    private val isoDate = Regex("\\b(20\\d{2})[-/.](\\d{1,2})[-/.](\\d{1,2})\\b")
    private val monthDate = Regex("(?i)\\b(\\d{1,2})\\s+(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*(?:\\s+(20\\d{2}))?\\b")
    private val reverseMonthDate = Regex("(?i)\\b(jan|feb|mar|apr|may|jun|jul|aug|sep|oct|nov|dec)[a-z]*\\s+(\\d{1,2})(?:,?\\s+(20\\d{2}))?\\b")
    /**
     * Numeric dates use only "/"; dashes and dots are matched only by the ISO form, which needs a
     * four-digit year first.
     */
    private val numericDate = Regex("\\b(\\d{1,2})[/](\\d{1,2})(?:/(20\\d{2}))?\\b")
    /**
     * This matches any 20xx token, and it is consulted only when no date form matched.
     */
    private val standaloneYear = Regex("\\b(20\\d{2})\\b")
    /**
     * A month's index plus one is its month number.
     */
    private val months = listOf("jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec")

    // A kick-off time with optional AM/PM and time-zone abbreviation; only a
    // time with a zone is used to pin the broadcast start.
    private val clock = Regex(
        "(?i)\\b(\\d{1,2}):(\\d{2})\\s*(AM|PM)?\\s*" +
            "(ET|EST|EDT|PT|PST|PDT|UTC|GMT|BST|AEST|AEDT)?\\b",
    )

    // Channel labels that mark a broadcast as not live.
    private val replay =
        Regex("(?i)\\b(replay|repeat|highlights?|classic)\\b")
}
