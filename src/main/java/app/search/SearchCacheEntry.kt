package app.search

import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.model.Channel

/** The finished sections of one search, kept for two minutes so a repeated query shows at once. */
class SearchCacheEntry(val createdAt: Long) {
    var groups: List<MatchedGroup>? = null
    var channels: List<Channel>? = null
    var programmes: List<Pair<Channel, EpgSearchProgramme>>? = null
    var moreProgrammes: Boolean = false
    var catchupProgrammes: List<Pair<Channel, EpgSearchProgramme>>? = null
    var moreCatchup: Boolean = false
}

/** The clock of the search cache, in milliseconds. */
object CacheClock {
    val DEFAULT: () -> Long = { System.currentTimeMillis() }
}
