/*
 * Wraps a VOD stream and its playlist id as a grid content item whose title getter returns the
 * stream's poster URL.
 */
package app.vod

import tv.mitalin.iptv.data.model.VodStream

data class MovieItem(val vod: VodStream, val playlistId: Long) : ContentItem() {
    override fun getTitle(): String? = vod.posterUrl

    override fun toString(): String = "Movie(vod=$vod, playlistId=$playlistId)"
}
