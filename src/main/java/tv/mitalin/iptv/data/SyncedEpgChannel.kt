/*
 * Pairs a stream id with a tvg id, plus an optional source, an offset and a stream key.
 */
package tv.mitalin.iptv.data

data class SyncedEpgChannel(
    val streamId: Int,
    val tvgId: String,
    val sourceId: String? = null,
    val offset: Int = 0,
    val streamKey: String? = null,
)
