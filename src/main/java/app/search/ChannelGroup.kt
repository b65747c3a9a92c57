package app.search

/** A matched channel group of a playlist; the search screen's group rows hold one. */
typealias ChannelGroup = MatchedGroup
