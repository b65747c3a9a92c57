/*
 * Bundles sports events and highlight cards with a nullable at value and a complete flag as one
 * immutable snapshot.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsHighlightCard

data class FeedSnapshot(
    val events: List<SportsEvent>,
    val highlights: List<SportsHighlightCard>,
    val at: Long?,
    val complete: Boolean,
)
