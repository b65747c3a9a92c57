/*
 * Turns guide programme titles of the form "A vs B" into participant pairs and merges the watch
 * options that show the same game into fixtures. assemble calls parse on each option's title and
 * looks up feed events by the order-independent identity of the two names. A feed event is
 * attached only when exactly one starts within two hours of the programme. Options with no feed
 * match become guide-only fixtures unless suppressUnmatched is set, and timing separately classes
 * a programme as live, upcoming or over.
 */
package tv.mitalin.iptv.data.sports

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import kotlin.math.abs

object SportsGuideDiscovery {
    /**
     * Matches "vs", "vs." or "v." in any case, with whitespace required on both sides.
     */
    private val versus = Regex("""\s+(?:vs\.?|v\.)\s+""", RegexOption.IGNORE_CASE)
    private val editorial = Regex(
        """\b(?:replay|highlights|recap|preview|studio|classic|encore|repeat|pre-?game|post-?game)\b""",
        RegexOption.IGNORE_CASE,
    )

    /**
     * Returns null when the title is too short or too long, is editorial, does not split into
     * exactly two names, or its names normalise to a blank or shared key; e.g. "League: Reds vs
     * Blues" gives Participants("Reds", "Blues").
     */
    fun parse(title: String): Participants? {
        if (title.length !in 5..120) return null
        if (editorial.containsMatchIn(title)) return null
        // Only text after the first ": " is split, so a leading label is dropped; a title without
        // ": " is split whole.
        val core = title.substringAfter(": ", title).let(versus::split)
            .map { it.trim() }
        if (core.size != 2 || core.any { it.length !in 2..55 || it.none(Char::isLetter) }) {
            return null
        }
        if (core.any { it.contains('@') || it.contains('/') || it.contains('|') || it.contains(" - ") }) {
            return null
        }
        return Participants(core[0], core[1]).takeIf { it.identity.all(String::isNotBlank) && it.identity.distinct().size == 2 }
    }

    fun assemble(
        options: List<SportsWatchOption>,
        feedEvents: List<SportsEvent>,
        suppressUnmatched: Boolean,
        eligibleFeed: (SportsEvent) -> Boolean,
    ): List<Fixture> {
        // Events lacking either name or a start time cannot be matched, so they are removed;
        // repeated keys keep their first event, and the rest are bucketed by participant identity.
        val keyedEvents = feedEvents
            .filter { it.home.isNotBlank() && it.away.isNotBlank() && it.startUnix != null }
            .distinctBy { it.key }
            .groupBy { Participants(it.home, it.away).identity }
        val grouped = linkedMapOf<Any, Fixture>()
        val guideOnly = mutableListOf<Fixture>()
        options.sortedBy { it.programme.startUnix }.forEach { option ->
            val participants = parse(option.programme.title) ?: return@forEach
            val candidates = keyedEvents[participants.identity].orEmpty().filter {
                // The window is 7200 seconds either way: a programme at 19:00 matches an event at
                // 20:30 but not one at 21:30.
                abs(requireNotNull(it.startUnix) - option.programme.startUnix) <= 2 * 3_600L
            }
            val feed = candidates.firstOrNull()
            when {
                // Several candidates make the match ambiguous, so the option is skipped rather
                // than attached to any of them.
                candidates.size > 1 -> Unit
                feed == null -> {
                    if (suppressUnmatched) return@forEach
                    // Guide-only options merge only when both the identity and the exact start
                    // time are equal.
                    val index = guideOnly.indexOfFirst { existing ->
                        existing.participants.identity == participants.identity &&
                            existing.startUnix == option.programme.startUnix
                    }
                    if (index < 0) guideOnly += Fixture(participants, null, listOf(option))
                    else guideOnly[index] = guideOnly[index].copy(channels = guideOnly[index].channels + option)
                }
                // A feed that fails eligibleFeed drops the option; otherwise it joins that feed's
                // fixture, taking the participants parsed from this latest option.
                eligibleFeed(feed) -> {
                    val current = grouped[feed.key]
                    val channels = current?.channels.orEmpty() + option
                    grouped[feed.key] = Fixture(participants, feed, channels)
                }
            }
        }
        // Duplicate channels, keyed by playlist and stream id, are removed after merging, and the
        // first occurrence is kept.
        return (grouped.values + guideOnly)
            .sortedBy { it.startUnix }
            .map { fixture ->
                fixture.copy(channels = fixture.channels.distinctBy { Pair(it.channel.playlistId, it.channel.streamId) })
            }
    }

    /**
     * A programme ending exactly at nowUnix is over, and one starting exactly then is live.
     */
    fun timing(programme: EpgTimelineProgramme, nowUnix: Long): SportsWatchKind? = when {
        programme.endUnix <= nowUnix -> null
        programme.startUnix <= nowUnix -> SportsWatchKind.LIVE
        else -> SportsWatchKind.UPCOMING
    }

    data class Participants(val home: String, val away: String) {
        // Order-independent key: normalised names, sorted so home/away swaps still match.
        val identity: List<String> get() = listOf(home, away).map(SportsText::normalise).sorted()
    }

    data class Fixture(
        val participants: Participants,
        val feedEvent: SportsEvent?,
        val channels: List<SportsWatchOption>,
    ) {
        val title: String get() = feedEvent?.title ?: "${participants.home} vs ${participants.away}"
        /**
         * minOf throws on an empty list, but assemble always builds each fixture with at least one
         * channel.
         */
        val startUnix: Long get() = channels.minOf { it.programme.startUnix }
    }

    data class Result(
        val fixtures: List<Fixture>,
        val rowsFetched: Int,
        val limited: Boolean,
        val scope: String,
    )

    const val FLAG_PREFS = "sports_guide_discovery"
    const val FLAG_KEY = "enabled"
}
