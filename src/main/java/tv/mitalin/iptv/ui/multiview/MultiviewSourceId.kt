/*
 * Identifies a tile's source by playlist and stream, compared by value.
 */
package tv.mitalin.iptv.ui.multiview

data class MultiviewSourceId(val playlistId: Long, val streamId: Int)
