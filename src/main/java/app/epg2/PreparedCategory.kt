/*
 * Pairs a category's channels with their built guide rows, and EMPTY gives a shared instance
 * holding two empty lists.
 */
package app.epg2

import tv.mitalin.iptv.data.model.Channel

data class PreparedCategory(
    val channels: List<Channel>,
    val rows: List<EpgRowData>,
) {
    companion object {
        val EMPTY: PreparedCategory = PreparedCategory(channels = emptyList(), rows = emptyList())
    }
}
