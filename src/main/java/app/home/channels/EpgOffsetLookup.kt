package app.home.channels

import tv.mitalin.iptv.data.model.Channel

/** The guide offset, in minutes, that applies to a channel of the shown group. */
typealias EpgOffsetLookup = (Channel) -> Long
