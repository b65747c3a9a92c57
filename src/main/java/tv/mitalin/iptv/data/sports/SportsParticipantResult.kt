/*
 * Holds a participant's name, plus rank and score text that callers may omit.
 */
package tv.mitalin.iptv.data.sports

data class SportsParticipantResult(
    val name: String,
    val rank: String = "",
    val score: String = ""
)
