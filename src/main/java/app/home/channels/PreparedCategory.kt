/*
 * Holds a category's channels, their EPG rows and the deferredMissingTvgIds strings as three
 * independent lists.
 */
package app.home.channels

import app.epg2.EpgRowData
import tv.mitalin.iptv.data.model.Channel

/**
 * Prepared channel rows for a category.
 */
data class PreparedCategory(
    val channels: List<Channel>,
    val rows: List<EpgRowData>,
    val deferredMissingTvgIds: List<String>
) {
    companion object {
        /**
         * EMPTY is one shared instance whose three lists are all empty.
         */
        val EMPTY = PreparedCategory(emptyList(), emptyList(), emptyList())
    }
}
