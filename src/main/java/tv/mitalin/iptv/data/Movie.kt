/*
 * Bundles a VodStream and its display fields with the playlist id, server URL, username and
 * password.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.VodStream

data class Movie(
    override val title: String,
    override val posterUrl: String?,
    override val sourceLabel: String,
    val vod: VodStream,
    val playlistId: Long,
    val serverUrl: String,
    val username: String,
    val password: String
) : DataSourceBase()
