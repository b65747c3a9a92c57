/*
 * Immutable value pairing a channel with its band, distance and name key.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Channel

data class Scored(
        val channel: Channel,
        val band: Int,
        val distance: Int,
        val nameKey: String
)
