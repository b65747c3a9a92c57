/*
 * Pairs a channel with the logo URL its tile falls back to.
 */
package app.player

import tv.mitalin.iptv.data.model.Channel

data class Tile(val channel: Channel, val logoUrl: String?)
