/*
 * Holds fixed lambdas: two read rawTvgId, one tests tvArchive == 1, and the rest ignore their
 * input, returning Unit or false.
 */
package app.epg2

import tv.mitalin.iptv.data.model.Channel

object ChannelProjections {
    val TVG_ID: (Channel) -> String? = { it -> it.rawTvgId }
    val RAW_TVG_ID: (Channel) -> String? = { it -> it.rawTvgId }
    val HAS_ARCHIVE: (Channel) -> Boolean = { it -> it.tvArchive == 1 }
    val IGNORE_LONG: (Long) -> Unit = { it -> Unit }
    val IGNORE_INT: (Int) -> Boolean = { it -> false }
    val UNIT_RESULT: (Channel) -> Unit = { it -> Unit }
}
