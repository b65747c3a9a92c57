/*
 * Filters, ranks and collapses resolved sports watch options for display, and relabels an event
 * shown on a day other than its live day. watchChoices is the shared ordering: kind rank, then
 * qualityRank of the channel name, then descending confidence. channelChoices applies that
 * ordering inside each channel group and again across the one survivor per channel.
 * filterForClickedDay trims options to the clicked day and hands multi-day events to
 * SportsBroadcastPolicy. The only state is four immutable quality regexes.
 */
package tv.mitalin.iptv.data.sports

import java.util.TimeZone
import kotlin.math.abs

/** Presentation/grouping policy for resolved sports playback options. */
object SportsBrowsePolicy {

    /**
     * Patterns are case-insensitive and word-bounded, so "4K" matches but "4Kids" does not.
     * qualityRank tests them in UHD, FHD, HD, SD order, so a name holding both "4K" and "HD" ranks
     * as UHD.
     */
    private val uhdRegex = Regex("(?i)\\b(4k|uhd|2160p?)\\b")
    private val fhdRegex = Regex("(?i)\\b(fhd|1080p?|1080i|raw|50fps|60fps|hevc)\\b")
    private val hdRegex = Regex("(?i)\\b(hd|720p?)\\b")
    private val sdRegex = Regex("(?i)\\b(sd|lq|480p?|360p?|low)\\b")

    /**
     * Groups by the (playlistId, streamId) pair and keeps one row per channel. The league flag is
     * passed through as watchChoices' finished flag.
     */
    fun channelChoices(
        options: List<SportsWatchOption>,
        league: Boolean,
        qualityPriority: String = "4K_FIRST",
    ): List<SportsWatchOption> = options
        .groupBy { option -> option.channel.playlistId to option.channel.streamId }
        .values
        .map { rows ->
            // Rows marked lastKnown only represent the channel when no other row exists.
            val fresh = rows.filterNot { it.lastKnown }.takeIf { it.isNotEmpty() } ?: rows
            // Prefer rows with a real programme over possible-broadcaster placeholders.
            val actionable = fresh.filter { it.programme.id > 0L && it.kind != SportsWatchKind.POSSIBLE_BROADCASTER }
                .ifEmpty { fresh }
            // Sorts the channel's rows, keeps those sharing the top kind, then takes the earliest
            // start for upcoming kinds and the latest start otherwise. For example, LIVE rows
            // starting at 1000 and 1200 yield the 1200 row. first() cannot fail here because
            // groupBy never yields empty groups and both fallbacks keep a non-empty list.
            actionable
                .let { watchChoices(it, league, qualityPriority) }
                .let { sorted -> sorted.filter { it.kind == sorted.first().kind } }
                .let { sameKind ->
                    when (sameKind.first().kind) {
                        SportsWatchKind.UPCOMING, SportsWatchKind.REPLAY_UPCOMING ->
                            sameKind.minBy { it.programme.startUnix }
                        else -> sameKind.maxBy { it.programme.startUnix }
                    }
                }
        }
        .let { watchChoices(it, league, qualityPriority) }

    fun lastMainDay(today: String): String = SportsText.addDays(today, 6)

    /**
     * Relabels [event] as shown on [day]: a live event on another day, or a multi-day
     * event on an earlier play day, becomes an upcoming or earlier-day entry.
     */
    fun occurrence(
        event: SportsEvent,
        day: String,
        today: String,
        zone: TimeZone,
    ): SportsEvent {
        // Local day of the start instant in zone. It falls back to event.date when startUnix is
        // null or localDay returns null.
        val startInstantDay = event.startUnix?.let { SportsText.localDay(it, zone) ?: event.date } ?: event.date
        val multiDay = SportsText.isMultiDay(event, zone)
        if (!multiDay && event.status == SportsStatus.LIVE && day == today) return event
        // Day strings are compared lexically, which relies on them sorting chronologically.
        val earlierPlayDay = day < today &&
            startInstantDay <= day &&
            event.status in setOf(SportsStatus.LIVE, SportsStatus.SCHEDULED, SportsStatus.UNKNOWN) &&
            multiDay
        // Only live events, and earlier play days of multi-day events, reach the relabelling
        // below; every other event passes through unchanged.
        if (event.status != SportsStatus.LIVE && !earlierPlayDay) return event
        if (day == today && startInstantDay <= today) return event
        // An event viewed on or before today that had started by today becomes UNKNOWN with
        // "Earlier day". A live event viewed tomorrow becomes SCHEDULED with "Upcoming". Scores
        // and live detail are cleared in both cases.
        val earlier = day <= today && startInstantDay <= today
        return event.copy(
            homeScore = null,
            awayScore = null,
            status = if (earlier) SportsStatus.UNKNOWN else SportsStatus.SCHEDULED,
            statusText = if (earlier) "Earlier day" else "Upcoming",
            displayClock = "",
            progress = "",
            outcome = null,
            subStatusDetail = "",
            homeInnings = emptyList(),
            awayInnings = emptyList(),
            homePeriods = emptyList(),
            awayPeriods = emptyList(),
            participants = emptyList(),
            keyMoments = emptyList(),
            liveSituation = "",
            liveFeed = false,
        )
    }

    /** Orders options by kind, then by channel quality under [qualityPriority], then by descending confidence. */
    fun watchChoices(
        options: List<SportsWatchOption>,
        finished: Boolean,
        qualityPriority: String = "4K_FIRST",
    ): List<SportsWatchOption> {
        // In finished mode LIVE and MANUAL_OVERRIDE fall to the else branch and tie with UPCOMING
        // at 3. The unfinished branch lists every kind.
        fun rank(option: SportsWatchOption): Int = if (finished) when (option.kind) {
            SportsWatchKind.CATCHUP -> 0
            SportsWatchKind.REPLAY_LIVE -> 1
            SportsWatchKind.REPLAY_UPCOMING -> 2
            SportsWatchKind.UPCOMING -> 3
            SportsWatchKind.POSSIBLE_BROADCASTER -> 4
            else -> 3
        } else when (option.kind) {
            SportsWatchKind.MANUAL_OVERRIDE -> 0
            SportsWatchKind.LIVE -> 1
            SportsWatchKind.REPLAY_LIVE -> 2
            SportsWatchKind.UPCOMING -> 3
            SportsWatchKind.REPLAY_UPCOMING -> 4
            SportsWatchKind.CATCHUP -> 5
            SportsWatchKind.POSSIBLE_BROADCASTER -> 6
        }
        // sortedWith is stable, so options that tie on all three keys keep their input order.
        return options.sortedWith(compareBy<SportsWatchOption> { rank(it) }
            .thenBy { qualityRank(it.channel.name, qualityPriority) }
            .thenByDescending { it.confidence })
    }

    /** Rank of the quality marker in a channel name under [priority]; lower sorts first. */
    fun qualityRank(channelName: String, priority: String = "4K_FIRST"): Int {
        // A name with no marker gets 3, so under the default it sorts between HD and SD.
        val intrinsic = when {
            uhdRegex.containsMatchIn(channelName) -> 0
            fhdRegex.containsMatchIn(channelName) -> 1
            hdRegex.containsMatchIn(channelName) -> 2
            sdRegex.containsMatchIn(channelName) -> 4
            else -> 3
        }
        // Any unrecognised priority string uses the intrinsic rank. For example, "Sport 1080" is
        // intrinsic 1, so it ranks 1 under HD_FIRST and 3 under SD_FIRST.
        return when (priority) {
            "FHD_FIRST" -> when (intrinsic) {
                0 -> 2        // 4K third
                1 -> 0        // FHD first
                2 -> 1        // HD second
                3 -> 3        // unknown fourth
                else -> 4     // SD last
            }
            "HD_FIRST" -> when (intrinsic) {
                0 -> 2        // 4K third
                1 -> 1        // FHD second
                2 -> 0        // HD first
                3 -> 3        // unknown fourth
                else -> 4     // SD last
            }
            "SD_FIRST" -> when (intrinsic) {
                0 -> 4        // 4K last
                1 -> 3        // FHD fourth
                2 -> 2        // HD third
                3 -> 1        // unknown second
                else -> 0     // SD first
            }
            else -> intrinsic // 4K_FIRST default
        }
    }

    /**
     * Filters options to those that fit the clicked day of [event]. Multi-day events
     * use the broadcast window of [focusDay]; other events use their occurrence day.
     */
    fun filterForClickedDay(
        options: List<SportsWatchOption>,
        event: SportsEvent,
        focusDay: String?,
        zone: TimeZone,
        league: Boolean = false,
        nowUnix: Long = System.currentTimeMillis() / 1000,
    ): List<SportsWatchOption> {
        // League views skip day filtering entirely.
        if (league) return options
        if (!SportsText.isMultiDay(event, zone)) {
            val occurrenceDay = when {
                // Finished or past events return every option straight from inside the when.
                event.status == SportsStatus.FINISHED || SportsText.isPast(event, nowUnix, zone) ->
                    return options
                else -> (event.startUnix?.let { SportsText.localDay(it, zone) } ?: event.date.take(10))
                    .ifBlank { SportsText.localDay(nowUnix, zone) }
            }
            val eventDays = SportsText.playDays(event, zone)
            // focusDay is honoured only when it is one of the event's play days.
            val activeDay = focusDay?.takeIf { it in eventDays } ?: occurrenceDay
            val multiDay = SportsText.isMultiDay(event, zone)
            // This branch handles only single-day events, so the anchor is the event start when it
            // is known.
            val startAnchor = if (multiDay) null else event.startUnix
            // Upcoming and replay markers must lie within three hours of the event start.
            return options.filter { option ->
                when (option.kind) {
                    // A live option qualifies if it starts on the active day or is airing at
                    // nowUnix.
                    SportsWatchKind.LIVE -> SportsText.localDay(option.programme.startUnix, zone) == activeDay ||
                        option.programme.startUnix <= nowUnix && option.programme.endUnix > nowUnix
                    // The limit is 10800 seconds. For an event at 18:00, a marker at 20:30 passes
                    // and one at 21:30 is dropped.
                    SportsWatchKind.UPCOMING, SportsWatchKind.REPLAY_LIVE, SportsWatchKind.REPLAY_UPCOMING ->
                        SportsText.localDay(option.programme.startUnix, zone) == activeDay &&
                            (multiDay || startAnchor == null ||
                            abs(option.programme.startUnix - startAnchor) <= 3 * 60 * 60)
                    // Catchup keeps any airing on or before the active day.
                    SportsWatchKind.CATCHUP -> SportsText.localDay(option.programme.startUnix, zone) <= activeDay
                    SportsWatchKind.MANUAL_OVERRIDE, SportsWatchKind.POSSIBLE_BROADCASTER -> true
                }
            }
        }
        // For multi-day events, manual overrides and programme-less broadcaster placeholders (id
        // 0) are always kept; every other option must fall in the broadcast window.
        val window = SportsBroadcastPolicy.window(event, focusDay, zone, nowUnix)
        return options.filter { option ->
            option.kind == SportsWatchKind.MANUAL_OVERRIDE ||
                option.kind == SportsWatchKind.POSSIBLE_BROADCASTER && option.programme.id == 0L ||
                SportsBroadcastPolicy.belongs(option.programme, event, window)
        }
    }

}
