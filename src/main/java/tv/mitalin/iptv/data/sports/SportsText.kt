/*
 * Turns raw team, sport and league text into comparable keys, and works out which calendar days a
 * sports event occupies. Nearly every key starts from normalise, which lowercases the text, strips
 * accents and collapses punctuation into single spaces; team, event and alias keys are built on
 * top of it. The day logic works on "yyyy-MM-dd" strings, which sort in date order as plain
 * strings. It converts between epoch seconds and zones through per-thread SimpleDateFormat caches
 * held by dayFormatter and utcStartFormatter. Status text, cricket break labels and whiparound
 * feeds that combine several live games are derived from the same event fields.
 */
package tv.mitalin.iptv.data.sports

import java.text.Normalizer
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object SportsText {
    /**
     * Matches runs of combining marks left after NFD decomposition, so an accented letter reduces
     * to its base letter, as "é" becomes "e".
     */
    private val combiningMarks = Regex("\\p{M}+")
    /**
     * Matches any run of characters that is neither a letter nor a digit; replacing each run with
     * one space is how punctuation and repeated spaces collapse.
     */
    private val nameSeparators = Regex("[^\\p{L}\\p{N}]+")
    /**
     * Club-form tokens that conservativeTeamKey strips as whole words, so "Rovers FC" and "Rovers"
     * produce the same key.
     */
    private val legalClubAffixes =
        Regex("(?i)\\b(fc|cf|sc|afc|ac|bk|sk|fk|ssc|sv|cd|ca|ud|rcd|sd|ad|cs|ec|se|cr|sad|club|deportivo|deportiva)\\b")

    // Per-thread formatter caches: `SimpleDateFormat` is not thread-safe.
    private val utcZone: TimeZone = TimeZone.getTimeZone("UTC")
    /**
     * Maps the key strings built in dayFormatter to formatters set up for one zone and leniency;
     * each thread gets its own map, so no formatter instance is used by two threads.
     */
    private val dayFormatCache = ThreadLocal.withInitial {
        HashMap<String, SimpleDateFormat>(8)
    }

    /**
     * Treats "football" and "soccer" as one sport in identity keys, comparing after normalising,
     * so "Football" and "Soccer" both give "soccer"; any other sport keeps its normalised name.
     */
    private fun canonicalSportKey(sport: String): String {
        val value = normalise(sport)
        return if (value == "football") "soccer" else value
    }

    /**
     * Shifts a "yyyy-MM-dd" day by a signed number of days on a UTC calendar, so no
     * daylight-saving change can land it on the wrong date; the first of a month with -1 gives the
     * last day of the month before. An unparsable day becomes the current time through
     * safeParseDay, so the result is then counted from today.
     */
    fun addDays(day: String, days: Int): String {
        val format = dayFormatter(utcZone)
        val calendar = java.util.Calendar.getInstance(utcZone)
        calendar.time = safeParseDay(day)
        calendar.add(java.util.Calendar.DAY_OF_MONTH, days)
        return format.format(calendar.time)
    }

    /**
     * Builds a key for matching one fixture across feeds: sport, competition scope, both team keys
     * and a time bucket, joined by colons. The bucket is startUnix divided by 21,600, a six-hour
     * window counted from the epoch, so kick-offs at 13:00 and 14:30 UTC share a bucket while
     * 05:59 and 06:00 UTC do not. Without a start time, the first ten characters of date are used.
     * Home and away keep their order, so swapped sides give different keys.
     */
    fun canonicalEventIdentity(event: SportsEvent): String {
        val context = canonicalSportKey(event.sport)
        // The scope is read from the league, both team names and the title together, so a women's
        // or youth marker in any of them changes it.
        val scope = competitionScope("${event.league} ${event.home} ${event.away} ${event.title}")
        val home = conservativeTeamKey(event.home, event.sport)
        val away = conservativeTeamKey(event.away, event.sport)
        val bucket = event.startUnix?.let { it / 21_600 }?.toString()
            ?: event.date.take(10)
        return "$context:$scope:$home:$away:$bucket"
    }

    /**
     * Scopes a team key by sport and, when the country normalises to something non-blank, by that
     * country as well; ("Rovers FC", "Football", "England") gives "soccer:england:rovers", and
     * with no country it gives "soccer:rovers".
     */
    fun canonicalTeamIdentity(name: String, sport: String, country: String = ""): String {
        val context = canonicalSportKey(sport)
        val team = conservativeTeamKey(name, sport)
        val normalisedCountry = normalise(country)
        return when {
            normalisedCountry.isNotBlank() -> "$context:$normalisedCountry:$team"
            else -> "$context:$team"
        }
    }

    /**
     * Sorts text into one competition scope. The checks run in a fixed order and the first hit
     * wins, so "U21 Women" is "women" and text with no marker is "senior_men". Normalising first
     * turns "U-21" into "u 21", which the age patterns accept because they allow spaces between
     * "u" and the number.
     */
    fun competitionScope(text: String): String {
        val value = normalise(text)
        return when {
            value.contains(scopeWomenRegex) -> "women"
            value.contains(scopeU23Regex) -> "u23"
            value.contains(scopeU21Regex) -> "u21"
            value.contains(scopeU20Regex) -> "u20"
            value.contains(scopeU19Regex) -> "u19"
            value.contains(scopeU18Regex) -> "u18"
            value.contains(scopeU17Regex) -> "u17"
            value.contains(scopeDevRegex) -> "dev"
            else -> "senior_men"
        }
    }

    /**
     * Reduces a team name to a matching key: normalise it, drop whole-word club affixes, then
     * collapse the gaps they leave, so "FC Rovers" becomes "rovers". For cricket it also removes a
     * trailing "cricket" or "cricket team", folds "w", "women" and "womens" into one " women"
     * suffix, and expands a leading short code from cricketTeamAliases. Both "IND W" and "India
     * Women Cricket Team" therefore give "india women".
     */
    fun conservativeTeamKey(name: String, sport: String = ""): String {
        val simplified = normalise(name)
            .replace(legalClubAffixes, "")
            .trim()
            .replace(nameSeparators, " ")
            .trim()
        // The sport must equal "cricket" ignoring case; every other sport keeps the plain
        // simplified key.
        if (sport.equals("Cricket", ignoreCase = true)) {
            val teamName = simplified
                .replace(cricketTeamSuffixRegex, "")
                .trim()
            val suffix = when {
                teamName.endsWith(" w") ||
                    teamName.endsWith(" women") ||
                    teamName.endsWith(" womens") -> " women"
                else -> ""
            }
            val base = teamName
                .removeSuffix(" women")
                .removeSuffix(" womens")
                .removeSuffix(" w")
                .trim()
            // An alias key matches only the whole base name or its first word, so "sa a" expands
            // to "south africa a" while "sandown" is left alone.
            val alias = cricketTeamAliases.keys.firstOrNull { key ->
                base == key || base.startsWith("$key ")
            }
            val canonical = alias
                ?.let { key -> "${cricketTeamAliases[key]}${base.removePrefix(key)}" }
                ?: base
            return "$canonical$suffix"
        }
        // If stripping affixes left nothing, as for a name that is only "FC", the plain normalised
        // name "fc" is returned; the cricket branch above returns before it reaches this fallback.
        return simplified.ifBlank { normalise(name) }
    }

    /**
     * True when the normalised name appears in the normalised text as whole words, checked by
     * padding both with spaces; "spurs" matches "Town v Spurs" but "us" does not match inside it.
     * A name shorter than two characters after normalising never matches.
     */
    fun containsName(text: String, name: String): Boolean {
        val value = normalise(name)
        return value.length >= 2 && (" ${normalise(text)} ").contains(" $value ")
    }

    /**
     * Maps a cricket status line to a short break label, or to null when the input is blank or
     * names no known break. The checks are ordered. "stumps" counts only when "final" does not
     * follow it, so "Stumps - Day 2" gives STUMPS while "Stumps Final" passes every later check
     * and ends as null. Innings-break wording is tested before lunch, tea, dinner and drinks, and
     * weather or delay wording comes last, giving DELAYED.
     */
    fun cricketBreakLabel(label: String?): String? {
        val value = normalise(label ?: "")
        if (value.isBlank()) return null
        return when {
            value.contains(breakStumpsRegex) &&
                !value.contains(breakStumpsFinalRegex) -> "STUMPS"
            value.contains(breakEndOfDayRegex) -> "STUMPS"
            value.contains(breakInningsBreakRegex) ||
                value.contains(breakChangeOfInningsRegex) -> "INNINGS BREAK"
            value.contains(breakLunchRegex) -> "LUNCH"
            value.contains(breakTeaRegex) -> "TEA"
            value.contains(breakDinnerRegex) -> "DINNER"
            value.contains(breakDrinksRegex) -> "DRINKS"
            value.contains(breakWeatherRegex) ||
                value.contains(breakDelayedRegex) -> "DELAYED"
            else -> null
        }
    }

    /**
     * Returns the 1-based play day that a calendar day represents within a multi-day match. For a
     * live match today, a "Day N" published in the status fields wins when N lies within the
     * scheduled days. Otherwise, while today's local clock is still before the match's local start
     * time, a live match counts as being on the previous date. That date is looked up in
     * playingDays; a date outside the list maps to the last play day if it is on or after the
     * first, and to 1 otherwise.
     */
    fun cricketPlayDay(
        event: SportsEvent,
        day: String,
        zone: TimeZone,
        nowSeconds: Long = System.currentTimeMillis() / 1000,
    ): Int {
        val days = playingDays(event, zone)
        // A single-day event is always day 1; this covers all cricket that endDay finds no
        // multi-day marker for.
        if (days.size <= 1) return 1
        val today = localDay(nowSeconds, zone)
        if (day == today && event.status == SportsStatus.LIVE) {
            // All status fields are joined into one string, so a "Day 3" in any of them is found;
            // the first match in the joined text wins.
            val clue = "${event.subStatusDetail} ${event.statusText} ${event.progress} ${event.displayClock ?: ""}"
            cricketPublishedDay.find(clue)?.groupValues?.get(1)?.toIntOrNull()
                ?.takeIf { it in 1..days.size }?.let { return it }
        }
        // Before its local start time on the current day, a live match is still
        // on the previous play day.
        val eventCalendar = event.startUnix?.let { epoch ->
            java.util.Calendar.getInstance(zone).apply { timeInMillis = epoch * 1000 }
        }
        // Compares minutes since local midnight for now and for the start time. Only the time of
        // day counts, and a missing startUnix gives false. Example: with a 10:30 start and now
        // 09:45 on the third date of a live five-day match, the date moves back to the second and
        // the result is 2.
        val eventHasNotStartedLocally = day == today && eventCalendar?.let { calendar ->
            val nowCalendar = java.util.Calendar.getInstance(zone).apply {
                timeInMillis = nowSeconds * 1000
            }
            (nowCalendar.get(java.util.Calendar.HOUR_OF_DAY) * 60 +
                nowCalendar.get(java.util.Calendar.MINUTE)) <
                (calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60 +
                    calendar.get(java.util.Calendar.MINUTE))
        } == true
        val calendarDay = if (day <= today && event.status == SportsStatus.LIVE && eventHasNotStartedLocally) {
            addDays(day, -1)
        } else {
            day
        }
        // Because "yyyy-MM-dd" strings sort in date order, ">= days.first()" is a date comparison.
        return days.indexOf(calendarDay).takeIf { it >= 0 }?.plus(1)
            ?: if (calendarDay >= days.first()) days.size else 1
    }

    /**
     * Captures the number after "day", with or without a space, as in "Day 3" or "day3"; case is
     * ignored.
     */
    private val cricketPublishedDay = Regex(
        """\bday\s*(\d+)\b""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Returns the team's key plus curated alternative names for the same side, always including
     * the key itself. The sport is matched by substring on its normalised form, so any sport
     * containing "cricket", "soccer" or "football" selects a table. Lookups use the key from
     * conservativeTeamKey, not the raw name, so "Athletic Club" arrives as "athletic" once "club"
     * is stripped, and "Club America" arrives as "america". The result is a set, so repeated
     * entries collapse.
     */
    fun curatedAliases(name: String, sport: String): Set<String> {
        val key = conservativeTeamKey(name, sport)
        val name1 = normalise(sport)
        val aliases = mutableSetOf(key)
        if (name1.contains("cricket")) {
            when (key) {
                "india" -> aliases.addAll(listOf("men in blue", "ind"))
                "australia" -> aliases.addAll(listOf("baggy greens", "aus"))
                "baggy greens" -> aliases.addAll(listOf("australia", "aus"))
                "new zealand" -> aliases.addAll(listOf("blackcaps", "nz"))
                "blackcaps" -> aliases.addAll(listOf("new zealand", "nz"))
                "england" -> aliases.addAll(listOf("three lions", "eng"))
                "pakistan" -> aliases.addAll(listOf("shaheens", "pak"))
                "south africa" -> aliases.addAll(listOf("proteas", "sa", "rsa"))
                "sa", "rsa" -> aliases.addAll(listOf("south africa", "proteas", "sa", "rsa"))
                "west indies" -> aliases.addAll(listOf("windies", "wi"))
                "windies" -> aliases.addAll(listOf("west indies", "wi"))
                "sri lanka" -> aliases.addAll(listOf("lions", "sl"))
                "proteas" -> aliases.addAll(listOf("south africa", "sa", "rsa"))
            }
        } else if (name1.contains("soccer") || name1.contains("football")) {
            when (key) {
                "manchester united" -> aliases.addAll(listOf("man utd", "manchester utd"))
                "man utd", "manchester utd" -> aliases.add("manchester united")
                "manchester city" -> aliases.addAll(listOf("man city", "manchester c"))
                "man city" -> aliases.add("manchester city")
                "west ham united" -> aliases.add("west ham")
                "wolverhampton wanderers" -> aliases.add("wolves")
                "wolverhampton" -> aliases.add("wolves")
                "wolves" -> aliases.addAll(listOf("wolverhampton wanderers", "wolverhampton"))
                "brighton and hove albion" -> aliases.add("brighton")
                "tottenham hotspur" -> aliases.addAll(listOf("tottenham", "spurs"))
                "spurs" -> aliases.addAll(listOf("tottenham hotspur", "tottenham"))
                "real sociedad" -> aliases.add("sociedad")
                "real betis" -> aliases.addAll(listOf("real betis", "betis"))
                "betis" -> aliases.addAll(listOf("real betis", "betis"))
                "athletic bilbao" -> aliases.addAll(listOf("athletic bilbao", "athletic club"))
                "athletic club", "athletic" -> aliases.addAll(listOf("athletic bilbao", "athletic club"))
                "celta vigo" -> aliases.addAll(listOf("celta vigo", "celta de vigo", "celta"))
                "celta de vigo" -> aliases.addAll(listOf("celta vigo", "celta de vigo", "celta"))
                "paris saint germain" -> aliases.addAll(listOf("psg", "paris sg"))
                "psg" -> aliases.add("paris saint germain")
                "inter milan" -> aliases.addAll(listOf("internazionale", "inter milan", "inter"))
                "inter" -> aliases.addAll(listOf("internazionale", "inter milan", "inter"))
                "internazionale" -> aliases.addAll(listOf("internazionale", "inter milan", "inter"))
                "atletico madrid" -> aliases.addAll(listOf("atletico madrid", "atletico de madrid", "atleti"))
                "atletico de madrid" -> aliases.addAll(listOf("atletico madrid", "atletico de madrid", "atleti"))
                "atleti" -> aliases.addAll(listOf("atletico madrid", "atletico de madrid", "atleti"))
                // Liga MX clubs and their short forms.
                "america" -> aliases.addAll(listOf("america", "club america", "aguilas"))
                "club america" -> aliases.addAll(listOf("america", "club america", "aguilas"))
                "chivas guadalajara" -> aliases.addAll(listOf("guadalajara", "chivas", "chivas guadalajara"))
                "guadalajara" -> aliases.addAll(listOf("guadalajara", "chivas", "chivas guadalajara"))
                "chivas" -> aliases.addAll(listOf("guadalajara", "chivas", "chivas guadalajara"))
                "tigres uanl" -> aliases.addAll(listOf("tigres uanl", "tigres", "uanl"))
                "tigres" -> aliases.addAll(listOf("tigres uanl", "tigres", "uanl"))
                "uanl" -> aliases.addAll(listOf("tigres uanl", "tigres", "uanl"))
                "monterrey" -> aliases.addAll(listOf("monterrey", "rayados"))
                "rayados" -> aliases.addAll(listOf("monterrey", "rayados"))
                "pumas unam" -> aliases.addAll(listOf("pumas unam", "pumas", "unam"))
                "pumas" -> aliases.addAll(listOf("pumas unam", "pumas", "unam"))
                "unam" -> aliases.addAll(listOf("pumas unam", "pumas", "unam"))
                "tijuana" -> aliases.addAll(listOf("tijuana", "xolos", "xolos de tijuana"))
                "xolos" -> aliases.addAll(listOf("tijuana", "xolos", "xolos de tijuana"))
                "xolos de tijuana" -> aliases.addAll(listOf("tijuana", "xolos", "xolos de tijuana"))
                "fc juarez" -> aliases.addAll(listOf("juarez", "bravos", "bravos de juarez"))
                "juarez" -> aliases.addAll(listOf("juarez", "bravos", "bravos de juarez"))
                "bravos" -> aliases.addAll(listOf("juarez", "bravos", "bravos de juarez"))
                "bravos de juarez" -> aliases.addAll(listOf("juarez", "bravos", "bravos de juarez"))
                "atletico san luis" -> aliases.addAll(listOf("atletico san luis", "atletico de san luis"))
                "atletico de san luis" -> aliases.addAll(listOf("atletico san luis", "atletico de san luis"))
                "river plate" -> aliases.add("river")
                "boca juniors" -> aliases.add("boca")
                "san lorenzo" -> aliases.addAll(listOf("san lorenzo", "san lorenzo de almagro"))
                "san lorenzo de almagro" -> aliases.addAll(listOf("san lorenzo", "san lorenzo de almagro"))
                "atletico mineiro" -> aliases.add("atletico mg")
            }
        }
        return aliases
    }

    /**
     * Returns the last calendar day of an event as "yyyy-MM-dd". The start day is the startUnix
     * date in zone, else the first ten characters of date, else today in zone. Cricket returns the
     * start day unless its match type, title or league carries a multi-day marker such as "test"
     * or "first class"; a multi-day marker wins even when a one-day marker is also present. In
     * every other case endDate is used when it is not before the start day.
     */
    fun endDay(event: SportsEvent, zone: TimeZone): String {
        val start = event.startUnix?.let { localDay(it, zone) } ?: event.date.take(10)
            .ifBlank { localDay(System.currentTimeMillis() / 1000, zone) }
        if (event.sport.equals("Cricket", ignoreCase = true)) {
            val marker = normalise("${event.matchType} ${event.title} ${event.league}")
            val oneDay = cricketSingleDayRegex.containsMatchIn(marker)
            val multiDay = cricketMultiDayRegex.containsMatchIn(marker)
            // Cricket without a multi-day marker stays on its start day.
            if (oneDay && !multiDay || !multiDay) return start
        }
        // endDate is cut to its date part; a missing or earlier endDate falls back to the start
        // day, so the result is never before the start.
        return event.endDate?.take(10)?.takeIf { it >= start } ?: start
    }

    /**
     * True when endDay falls after the start day, which is computed the same way, so the event
     * spans two or more calendar days in zone.
     */
    fun isMultiDay(event: SportsEvent, zone: TimeZone): Boolean {
        val start = event.startUnix?.let { localDay(it, zone) } ?: event.date.take(10)
            .ifBlank { localDay(System.currentTimeMillis() / 1000, zone) }
        return endDay(event, zone) > start
    }

    /**
     * FINISHED is always past and LIVE never is; any other status, postponed or scheduled alike,
     * counts as past once its end day is strictly before today in zone.
     */
    fun isPast(event: SportsEvent, nowSeconds: Long, zone: TimeZone): Boolean = event.status == SportsStatus.FINISHED ||
        (event.status != SportsStatus.LIVE && endDay(event, zone) < localDay(nowSeconds, zone))

    /**
     * Formats epoch seconds as the calendar day in zone; 23:30 UTC is already the next day in a
     * zone ten hours ahead.
     */
    fun localDay(epochSeconds: Long, zone: TimeZone): String {
        val format = dayFormatter(zone)
        return format.format(Date(epochSeconds * 1000))
    }

    /**
     * Lowercases the text, strips accents, turns "&" into "and", and collapses every run of other
     * non-letter, non-digit characters into one space, with none left at either end. The ASCII
     * fast path produces the same shape without regex or Normalizer: "Man. Utd & Co" becomes "man
     * utd and co".
     */
    fun normalise(value: String): String {
        // Fast path for strings without non-ASCII letters, digits or marks;
        // everything else goes through the Unicode pipeline below.
        if (!hasNonAsciiWordChar(value)) {
            val out = StringBuilder(value.length)
            var pendingSpace = false
            for (i in value.indices) {
                val ch = value[i]
                val code = ch.code
                // Only ASCII A to Z is shifted by 0x20 to lowercase; every other character keeps
                // its code for the test below.
                val lc = if (code in 0x41..0x5A) code + 0x20 else code
                if ((lc in 0x61..0x7A) || (lc in 0x30..0x39)) {
                    // A pending gap is written only before the next kept character and only after
                    // something has been written, so leading and trailing separators vanish and
                    // runs of them become one space.
                    if (pendingSpace && out.isNotEmpty()) out.append(' ')
                    out.append(lc.toChar())
                    pendingSpace = false
                } else {
                    // "&" writes its own leading space and leaves pendingSpace set, so "and" is
                    // always followed by a space before the next word; "A&B" gives "a and b".
                    if (ch == '&') {
                        if (out.isNotEmpty()) out.append(' ')
                        out.append("and")
                    }
                    pendingSpace = true
                }
            }
            return out.toString()
        }
        // On the Unicode path, NFD splits accented letters into a base letter plus marks and the
        // marks are removed; the remaining steps give the same result as the fast path.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(combiningMarks, "")
            .lowercase(Locale.ROOT)
            .replace("&", " and ")
            .replace(nameSeparators, " ")
            .trim()
    }

    /**
     * Decides whether normalise needs the Unicode path: it returns true at the first non-ASCII
     * letter, digit or combining mark. Non-ASCII punctuation and symbols such as "·" return false,
     * which works because the fast path treats them as separators like any other non-alphanumeric
     * character.
     */
    internal fun hasNonAsciiWordChar(value: String): Boolean {
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c.code >= 0x80) {
                // Surrogate pair (non-BMP): test the whole code point.
                if (Character.isHighSurrogate(c) && i + 1 < value.length && Character.isLowSurrogate(value[i + 1])) {
                    val cp = Character.codePointAt(value, i)
                    if (Character.isLetterOrDigit(cp)) return true
                    i += 2
                    continue
                }
                // Letters, digits and combining marks need the Unicode pipeline.
                if (Character.isLetterOrDigit(c)) return true
                val type = Character.getType(c)
                if (type == Character.NON_SPACING_MARK.toInt() ||
                    type == Character.ENCLOSING_MARK.toInt() ||
                    type == Character.COMBINING_SPACING_MARK.toInt()
                ) return true
            }
            i++
        }
        return false
    }

    /**
     * Like playingDays, but a live match still running on the day after its last scheduled day
     * gets today appended. playingDays always returns at least one day, so days.last() cannot
     * throw.
     */
    fun playDays(
        event: SportsEvent,
        zone: TimeZone,
        nowSeconds: Long = System.currentTimeMillis() / 1000,
    ): List<String> {
        val days = playingDays(event, zone)
        val today = localDay(nowSeconds, zone)
        // A live match still running the day after its last scheduled day gets
        // that day appended.
        return if (
            event.status == SportsStatus.LIVE &&
            today == addDays(days.last(), 1)
        ) days + today else days
    }

    /**
     * Lists every calendar day from the start day to endDay inclusive, as "yyyy-MM-dd"; an end on
     * or before the start gives just the start day. Days are stepped on a UTC calendar from the
     * start string, so zone only affects which start and end days are chosen. The loop adds at
     * most 13 days, so the list holds at most 14 entries.
     */
    fun playingDays(event: SportsEvent, zone: TimeZone): List<String> {
        val start = event.startUnix?.let { localDay(it, zone) }
            ?: event.date.take(10).ifBlank { localDay(System.currentTimeMillis() / 1000, zone) }
        val end = endDay(event, zone)
        if (end <= start) return listOf(start)
        val format = dayFormatter(utcZone)
        val calendar = java.util.Calendar.getInstance(utcZone)
        calendar.time = safeParseDay(start)
        val days = mutableListOf(start)
        for (step in 0 until 13) {
            calendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
            val nextDay = format.format(calendar.time)
            // Stops at the first day past the end; string comparison works here because the format
            // is fixed-width with the year first.
            if (nextDay > end) break
            days += nextDay
        }
        return days
    }

    /**
     * Parses the first ten characters after trimming. The formatter is lenient, so out-of-range
     * fields roll over instead of failing. Any failure returns the current time instead of
     * throwing, which makes callers fall back to today.
     */
    fun safeParseDay(day: String, zone: TimeZone = utcZone): Date {
        val value = day.trim().take(10)
        val format = dayFormatter(zone)
        return runCatching { format.parse(value) }.getOrNull() ?: Date()
    }

    /**
     * Compares sport names ignoring case and surrounding spaces, with "soccer" and "football"
     * treated as equal; two nulls are equal, and a single null never matches.
     */
    fun sameSport(sport: String?, other: String?): Boolean {
        if (sport == null || other == null) return sport == other
        val left = sport.trim().lowercase(Locale.ROOT)
        val right = other.trim().lowercase(Locale.ROOT)
        return left == right || left in soccerAliases && right in soccerAliases
    }

    /**
     * Only "soccer", in any case and with spaces trimmed, is renamed; every other name is returned
     * as given, untrimmed.
     */
    fun sportDisplayName(sport: String): String = if (sport.trim().equals("Soccer", ignoreCase = true)) "Football" else sport

    /** Sort tier of [sport]: its place among the [followed] sports, which come first; others after them. */
    fun sportTier(sport: String, followed: Set<String>): Int =
        followed.indexOfFirst { sameSport(it, sport) }.takeIf { it >= 0 } ?: followed.size

    /** Sort tier of [league]: its place in [leagueOrder] (followed leagues first); others after them. */
    fun leagueTier(league: SportsLeague, leagueOrder: Set<String>): Int =
        leagueOrder.indexOf(league.id).takeIf { it >= 0 } ?: leagueOrder.size


    /**
     * Maps a feed's status string to SportsStatus after lowercasing and trimming it; null or
     * unlisted text gives UNKNOWN. Cricket intervals such as "lunch" or "stumps" count as LIVE,
     * while "stumps final" is FINISHED.
     */
    fun status(value: String?): SportsStatus = when (value?.lowercase(Locale.ROOT)?.trim()) {
        "live", "in progress", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th",
        "ht", "int", "innings break", "lunch", "tea", "dinner", "drinks", "stumps", "q1", "q2", "q3", "q4",
        "ot", "bt", "et", "p", "1h", "2h", "1q", "2q", "3q", "4q", "in1", "in2" -> SportsStatus.LIVE
        "scheduled", "tbd", "ns", "not started", "time to be defined" -> SportsStatus.SCHEDULED
        "finished", "final", "ft", "aet", "match ended", "complete", "completed", "f",
        "stumps final", "aot", "result", "match finished", "ap", "final/ot", "full time" -> SportsStatus.FINISHED
        "postponed", "pst" -> SportsStatus.POSTPONED
        "canceled", "cancelled", "abandoned", "abd", "canc" -> SportsStatus.CANCELLED
        else -> SportsStatus.UNKNOWN
    }

    /**
     * Builds one synthetic live event for each whiparound spec that has at least two matching live
     * games at once. Games already marked isWhiparound are left out, so synthetic events passed
     * back in are not counted as games. A game matches when sameSport agrees and the spec's league
     * pattern is found in its league name or league id. The event takes the date, sport and league
     * of the first matching game and the earliest known start time, and its progress text lists
     * every matching fixture.
     */
    fun synthesizeWhiparoundEvents(events: List<SportsEvent>): List<SportsEvent> {
        val liveGames = events.filter { it.status == SportsStatus.LIVE && !it.isWhiparound }
        // With fewer than two live games overall no spec can qualify, so the work is skipped.
        if (liveGames.size < 2) return emptyList()
        return whiparoundSpecs.mapNotNull { spec ->
            val games = liveGames.filter {
                sameSport(it.sport, spec.sport) &&
                    (spec.leagueKey.containsMatchIn(it.league) || spec.leagueKey.containsMatchIn(it.leagueId))
            }
            if (games.size < 2) return@mapNotNull null
            val first = games.first()
            // Takes the earliest start among the games; when no game has a startUnix, the first
            // game's value is used, and that is then null as well.
            val start = games.mapNotNull { it.startUnix }.minOrNull() ?: first.startUnix
            SportsEvent(
                id = spec.id,
                title = spec.title,
                date = first.date,
                startUnix = start,
                sport = first.sport,
                league = first.league,
                leagueId = first.leagueId,
                home = spec.title,
                away = "${games.size} live games",
                homeId = "",
                awayId = "",
                homeScore = null,
                awayScore = null,
                homeBadge = "",
                awayBadge = "",
                status = SportsStatus.LIVE,
                venue = "WHIPAROUND",
                venueCity = spec.subtitle,
                statusText = "${games.size} games live",
                matchType = "Whiparound",
                isWhiparound = true,
                homeColor = spec.primaryColor,
                awayColor = spec.secondaryColor,
                displayClock = "${games.size} LIVE",
                broadcastHints = spec.channelHints,
                progress = "${spec.subtitle} · ${games.joinToString(", ") { "${it.home} v ${it.away}" }}",
            )
        }
    }

    /**
     * Lists, in order, the UTC calendar days that one local day in zone overlaps. Local midnight
     * gives the first UTC day and one millisecond before the next local midnight gives the last,
     * with any days between filled in, up to three in all. For a zone ten hours ahead of UTC,
     * local day D runs from 14:00 UTC on the day before to 13:59:59.999 UTC on D, giving two
     * entries. An unparsable day gives an empty list.
     */
    fun utcDays(localDay: String, zone: TimeZone = TimeZone.getDefault()): List<String> {
        // Uses a strict formatter, unlike safeParseDay, so impossible dates are rejected instead
        // of rolled over.
        val format = dayFormatter(zone, lenient = false)
        val date = runCatching { format.parse(localDay.trim().take(10)) }.getOrNull() ?: return emptyList()
        val calendar = Calendar.getInstance(zone)
        calendar.time = date
        // Adding a calendar day in zone, rather than 24 hours, keeps the next midnight right
        // across daylight-saving changes, when the local day lasts 23 or 25 hours.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        val utcFormat = dayFormatter(utcZone)
        val firstDay = utcFormat.format(date)
        // Last UTC day touched by the local day: one millisecond before the next local midnight.
        val lastDay = utcFormat.format(Date(calendar.timeInMillis - 1L))
        val utcCalendar = Calendar.getInstance(utcZone)
        utcCalendar.time = safeParseDay(firstDay, utcZone)
        val days = mutableListOf(firstDay)
        // The three-entry cap also ends the loop if lastDay is not reached.
        while (days.last() != lastDay && days.size < 3) {
            utcCalendar.add(Calendar.DAY_OF_MONTH, 1)
            days.add(utcFormat.format(utcCalendar.time))
        }
        return days
    }

    /**
     * Converts a start time to epoch seconds. value is used when it is non-blank and not the text
     * "null"; otherwise a fallbackTime of HH:mm or HH:mm:ss is joined to date with "T"; with
     * neither, the result is null. Each pattern must consume the whole string, and text without an
     * offset is read as UTC because every formatter's zone is UTC. Example: "…T19:45+01:00"
     * becomes "…T19:45+0100", which the minute pattern with an offset matches, giving 18:45 UTC.
     */
    fun utcStart(value: String?, date: String, fallbackTime: String?): Long? {
        val raw = value?.takeIf { it.isNotBlank() && it != "null" } ?: fallbackTime
            ?.takeIf { timeOnlyRegex.matches(it) }?.let { "${date}T$it" }
            ?: return null
        // Normalise `+01:00` to `+0100`, which the `Z` patterns parse.
        val normalised = raw.replace(tzColonOffsetRegex, "$1$2")
        for (pattern in utcStartPatterns) {
            val format = utcStartFormatter(pattern)
            try {
                val position = ParsePosition(0)
                val parsed = format.parse(normalised, position)
                // Checking the end index stops a shorter pattern from accepting the start of a
                // longer timestamp and ignoring the rest.
                if (parsed != null && position.index == normalised.length) {
                    return parsed.time / 1000
                }
            } catch (e: IllegalArgumentException) {
                // Try the next pattern.
            }
        }
        return null
    }

    // Per-thread cache of the `utcStart` pattern formatters, keyed by pattern.
    private val utcStartFormatCache = ThreadLocal.withInitial {
        HashMap<String, java.text.SimpleDateFormat>(16)
    }

    /**
     * Formatters are strict and set to UTC; the map grows only by the patterns in
     * utcStartPatterns.
     */
    private fun utcStartFormatter(pattern: String): java.text.SimpleDateFormat = utcStartFormatCache.get()!!.getOrPut(pattern) {
            java.text.SimpleDateFormat(pattern, Locale.ROOT).apply {
                timeZone = utcZone
                isLenient = false
            }
        }

    /**
     * Tried in order: milliseconds, then seconds, then minutes, each first with a numeric offset
     * and then with a literal "Z"; the two forms without any zone come last.
     */
    private val utcStartPatterns = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss'Z'",
        "yyyy-MM-dd'T'HH:mmZ",
        "yyyy-MM-dd'T'HH:mm'Z'",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
    )

    private val soccerAliases = setOf("soccer", "football")
    /**
     * Both cricket format patterns run on normalised text, so "T20I" and "First-Class" arrive as
     * "t20i" and "first class".
     */
    private val cricketSingleDayRegex =
        Regex("\\b(odi|t20i?|twenty20|one day|the hundred|list a)\\b")
    private val cricketMultiDayRegex =
        Regex("\\b(test|first class|firstclass|fc|manual multi day|county championship|sheffield shield|ranji|duleep|plunket)\\b")
    /**
     * Includes the single letter "w", so any standalone "w" token in the league, team or title
     * text marks a women's scope.
     */
    private val scopeWomenRegex =
        Regex("\\b(women|womens|fem|femenino|dames|frauen|donne|w)\\b")
    private val scopeU23Regex = Regex("\\b(u\\s*23|under\\s*23)\\b")
    private val scopeU21Regex = Regex("\\b(u\\s*21|under\\s*21)\\b")
    private val scopeU20Regex = Regex("\\b(u\\s*20|under\\s*20)\\b")
    private val scopeU19Regex = Regex("\\b(u\\s*19|under\\s*19)\\b")
    private val scopeU18Regex = Regex("\\b(u\\s*18|under\\s*18)\\b")
    private val scopeU17Regex = Regex("\\b(u\\s*17|under\\s*17)\\b")
    /**
     * Single-letter "b" and "ii" tokens count as a development side, as in "City B" or "United
     * II".
     */
    private val scopeDevRegex =
        Regex("\\b(youth|reserves|ii|b)\\b")
    /**
     * Anchored at the end, so only a trailing "cricket" or "cricket team" is removed.
     */
    private val cricketTeamSuffixRegex =
        Regex("\\bcricket(?: team)?$")
    /**
     * Short codes that conservativeTeamKey expands when they are the whole base name or its first
     * word.
     */
    private val cricketTeamAliases = mapOf(
        "nz" to "new zealand",
        "ind" to "india",
        "aus" to "australia",
        "sa" to "south africa",
        "rsa" to "south africa",
        "pak" to "pakistan",
        "eng" to "england",
        "sl" to "sri lanka",
        "wi" to "west indies",
        "ban" to "bangladesh",
        "zim" to "zimbabwe",
    )
    /**
     * Only a bare time of day can serve as fallbackTime in utcStart; anything else is ignored.
     */
    private val timeOnlyRegex = Regex("\\d{2}:\\d{2}(:\\d{2})?")
    /**
     * Matches an offset written with a colon only at the very end of the string.
     */
    private val tzColonOffsetRegex =
        Regex("([+-]\\d{2}):(\\d{2})$")
    private val breakStumpsRegex =
        Regex("\\bstumps\\b")
    private val breakStumpsFinalRegex =
        Regex("\\bstumps\\s+final\\b")
    private val breakEndOfDayRegex =
        Regex("\\bend\\s+of\\s+day\\b")
    private val breakInningsBreakRegex =
        Regex("\\binnings\\s+break\\b")
    private val breakChangeOfInningsRegex =
        Regex("\\bchange\\s+of\\s+innings\\b")
    private val breakLunchRegex =
        Regex("\\blunch(?:\\s+break)?\\b")
    private val breakTeaRegex =
        Regex("\\btea(?:\\s+break)?\\b")
    private val breakDinnerRegex =
        Regex("\\bdinner(?:\\s+break)?\\b")
    private val breakDrinksRegex =
        Regex("\\bdrinks(?:\\s+break)?\\b")
    /**
     * Weather wording and delay wording both map to DELAYED in cricketBreakLabel.
     */
    private val breakWeatherRegex =
        Regex("\\b(?:rain|weather|bad\\s+light|wet\\s+outfield)\\b")
    private val breakDelayedRegex =
        Regex("\\b(?:delayed|delay|suspended|play\\s+stopped)\\b")

    /**
     * Curated whiparound feeds. Each one is synthesized from the live slate
     * when at least two games of its league are on at once.
     */
    private val whiparoundSpecs = listOf(
        WhiparoundSpec(
            "whip:nfl",
            "NFL RedZone",
            "Every touchdown from every game",
            "American Football",
            Regex("(?i)\\bnfl\\b"),
            "#D50A0A",
            "#013369",
            listOf(SportsBroadcast("NFL RedZone", "US"), SportsBroadcast("Sky Sports Mix", "UK")),
        ),
        WhiparoundSpec(
            "whip:ger.1",
            "Bundesliga Konferenz",
            "Alle Spiele, alle Tore live",
            "Soccer",
            Regex("(?i)\\bbundesliga\\b"),
            "#D20515",
            "#1E293B",
            listOf(SportsBroadcast("Sky Sport Bundesliga", "DE"), SportsBroadcast("DAZN", "DE")),
        ),
        WhiparoundSpec(
            "whip:ita.1",
            "Zona DAZN / Diretta Gol",
            "Tutti i campi di Serie A in diretta",
            "Soccer",
            Regex("(?i)\\bserie\\s*a\\b"),
            "#008FD7",
            "#024494",
            listOf(SportsBroadcast("Zona DAZN", "IT"), SportsBroadcast("Sky Sport Calcio", "IT")),
        ),
        WhiparoundSpec(
            "whip:fra.1",
            "Multiplex Ligue 1",
            "Tous les matchs en simultan\u00e9",
            "Soccer",
            Regex("(?i)\\bligue\\s*1\\b"),
            "#091C3E",
            "#CEFF00",
            listOf(SportsBroadcast("DAZN", "FR"), SportsBroadcast("beIN Sports", "FR")),
        ),
        WhiparoundSpec(
            "whip:ucl",
            "Champions League Goals Show",
            "Konferenz \u00b7 Diretta Gol \u00b7 Multiplex",
            "Soccer",
            Regex("(?i)\\b(champions\\s+league|uefa\\.champions)\\b"),
            "#0E1E5B",
            "#38BDF8",
            listOf(
                SportsBroadcast("TNT Sports", "UK"),
                SportsBroadcast("CBS Sports Golazo", "US"),
                SportsBroadcast("DAZN", "DE"),
                SportsBroadcast("Sky Sport", "IT"),
                SportsBroadcast("Canal+", "FR"),
            ),
        ),
    )

    /**
     * Returns this thread's "yyyy-MM-dd" formatter for the given zone and leniency, creating it on
     * first use. Besides the zone id, the key holds the raw offset and the daylight-saving flag.
     * Once 16 keys are held, the whole map is cleared before the new one is added, so formatters
     * may be rebuilt but the map never holds more than 16 entries.
     */
    private fun dayFormatter(zone: TimeZone, lenient: Boolean = true): java.text.SimpleDateFormat {
        val key = "${zone.id}|${zone.rawOffset}|${zone.useDaylightTime()}|$lenient"
        val map = dayFormatCache.get()!!
        map[key]?.let { return it }
        // Cap the per-thread cache so a long-lived worker thread can't
        // grow its map without bound.
        if (map.size >= 16) map.clear()
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
            timeZone = zone
            isLenient = lenient
        }
        map[key] = fmt
        return fmt
    }

    /**
     * Describes one whiparound feed. id and title become the synthetic event's id, title and home
     * side; subtitle fills venueCity and starts progress; sport and leagueKey select the live
     * games; the two colours become the home and away colours; channelHints becomes
     * broadcastHints.
     */
    data class WhiparoundSpec(
        val id: String,
        val title: String,
        val subtitle: String,
        val sport: String,
        val leagueKey: Regex,
        val primaryColor: String,
        val secondaryColor: String,
        val channelHints: List<SportsBroadcast>,
    )
}
