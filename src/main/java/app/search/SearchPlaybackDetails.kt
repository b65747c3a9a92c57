/*
 * Holds what playing a search result needs: channel, stream URL, user agent, headers, optional
 * portal URL, category label and nullable current and next programmes.
 */
package app.search

import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel

data class SearchPlaybackDetails(
    val channel: Channel,
    val streamUrl: String,
    val userAgent: String,
    val requestHeaders: Map<String, String>,
    val portalStreamUrl: String?,
    val categoryLabel: String,
    val nowProg: EpgProgrammeEntity?,
    val nextProg: EpgProgrammeEntity?,
)
