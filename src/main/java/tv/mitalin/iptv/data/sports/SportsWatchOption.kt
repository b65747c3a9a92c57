package tv.mitalin.iptv.data.sports

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

/**
 * A place to watch the selected game.
 *
 * @property confidence how sure we are this is where the game is watched.
 * @property why        a short reason for this option.
 */
data class SportsWatchOption(
    val channel: Channel,
    val programme: EpgTimelineProgramme,
    val kind: SportsWatchKind,
    val lastKnown: Boolean = false,
    val confidence: Int = defaultConfidence(kind),
    val why: String = "",
) {
    /** Short trust badge: "YOUR CHANNEL" for manual overrides, else the confidence % or "MIGHT BE ON". */
    fun confidenceBadge(): String = when {
        kind == SportsWatchKind.MANUAL_OVERRIDE -> "YOUR CHANNEL"
        confidence >= 95 -> "$confidence% CERTAIN"
        confidence >= 88 -> "$confidence% VERY LIKELY"
        confidence >= 70 -> "$confidence% LIKELY"
        else -> "MIGHT BE ON"
    }

    companion object {
        /** A sensible default confidence per match kind when none is stated explicitly. */
        fun defaultConfidence(kind: SportsWatchKind): Int = when (kind) {
            SportsWatchKind.MANUAL_OVERRIDE -> 99
            SportsWatchKind.LIVE,
            SportsWatchKind.UPCOMING,
            SportsWatchKind.CATCHUP -> 88
            SportsWatchKind.REPLAY_LIVE,
            SportsWatchKind.REPLAY_UPCOMING -> 82
            SportsWatchKind.POSSIBLE_BROADCASTER -> 60
        }
    }
}
