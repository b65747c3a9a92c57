/*
 * Immutable record for one highlight video card, optionally linked to its SportsEvent.
 */
package tv.mitalin.iptv.data.sports

data class SportsHighlightCard(
    val id: String,
    val videoId: String,
    val title: String,
    val league: String,
    val sport: String,
    val date: String,
    val thumbnailUrl: String,
    val event: SportsEvent? = null,
)
